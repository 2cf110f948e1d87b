/*
 * Plays the story aloud as a queue of bundled audio clips on one MediaPlayer, one clip after
 * another. speakCurrentParagraph, speakChoices, speakDeath and the ending methods fill audioQueue
 * with paragraph, choice, phrase and earcon clips and start the head; onCompletion then looks at
 * the id of the clip that just ended to decide whether to advance the game's paragraph, play the
 * next clip, hand over to the choice listener, or run the death and ending steps. Game progress
 * lives in the shared GameState, and story structure comes from StoryData. Initialize must supply
 * a Context before anything is queued, because asset lookup and string resources go through it.
 * The final score is spoken by text-to-speech, and its completion starts the rank announcement.
 */
package com.cyvevia.walkerschoice;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 *
 * MediaPlayer.OnCompletionListener listens for end of playing an audio file.
 * The next body of audio is determined at this point. Either:
 * 1. Continue playing section paragraph audio,
 * 2. Notify the listener that the choices have been spoken,
 * 3. Handle a death or the end of the story.
 *
 */
public class StoryAudioManager implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Created eagerly and reachable only through getInstance, so every caller shares one queue,
     * one player and one text-to-speech engine.
     */
    private static StoryAudioManager theStoryAudioManager = new StoryAudioManager();
    private static final Locale LOCALE = Locale.US;
    private GameState gameState =  GameState.getInstance();
    private StoryData storyData = StoryData.getInstance();
    private IChoiceListener choiceListener;
    private IStoryAudioListener storyAudioListener;
    private MediaPlayer mediaPlayer = null;
    /**
     * Set by Initialize and cleared by shutDown; while it is null, addEarconToQueue and the
     * one-argument addAssetPhraseToQueue add nothing.
     */
    private Context context = null;
    private static final String AUDIO_ASSET_FOLDER = "audio";
    public static final int SCENE_DELAY = 500;
    /**
     * Each count is the number of numbered recordings of a phrase; where used,
     * random.nextInt(count) picks a suffix from 0 to count-1, so a count of 3 yields -0, -1 or -2.
     */
    public static final int NUM_YOU_DIED_PHRASES = 3;
    public static final int NUM_NO_RECO_PHRASES = 5;
    public static final int NUM_NOT_VALID_PHRASES = 4;
    public static final int NUM_NOT_ENOUGH_PHRASES = 5;
    public static final int NUM_NOT_1_THROUGH_4_PHRASES = 3;
    public static final int NUM_SUGGEST_RESTART_PHRASES = 2;
    private boolean skipToEndOfScene = false;
    private boolean skipChoices = false;
    private Map<String,String> adjustments = new HashMap<>();
    /**
     * Starts empty rather than null so isCurrentAudioId can be called before the first clip plays.
     */
    private String currentAudioId = "";
    /**
     * Choice clips are named "<section>-choice-<n>" with n starting at 1; isSpeakingChoice
     * recognises them by this substring.
     */
    private static final String CHOICE_SUFFIX = "-choice-";
    private static final int NUM_SCENES_WITH_INSTRUCTIONS = 2; // Hard-coded to just make it easy
    private Map<String, String> mapPhraseToAssets = new HashMap<>();
    private ArrayList<AudioClip> audioQueue = new ArrayList<>(); // Queue, so Paragraphs and Choices can play in order

    /**
     * Created lazily when the last section is reached; only the final score is spoken through it.
     */
    private TextToSpeech textToSpeech = null;
    Handler ttsHandler;
    private Random random = new Random();

    /**
     * asset is the file base name (or a full ".wav" name) used to find the audio; assetId is what
     * onCompletion compares after playback, so several files can share one id.
     */
    private class AudioClip {
        private String asset;
        private String assetId;
        public AudioClip(String asset, String assetId, Integer index) {
            this.asset = asset;
            this.assetId = assetId;
        }
        public AudioClip(String asset, String assetId) {
            this.asset = asset;
            this.assetId = assetId;
        }
        public AudioClip (String asset) {
            this.asset = asset;
            this.assetId = asset;
        }
    }

    private StoryAudioManager() {
    }

    public static StoryAudioManager getInstance() {
        return theStoryAudioManager;
    }

    public void setChoiceListener(IChoiceListener choiceListener) {
        this.choiceListener = choiceListener;
    }

    public boolean isSkipChoices() {
        return skipChoices;
    }

    public void setSkipChoices(boolean skipChoices) {
        this.skipChoices = skipChoices;
    }

    /**
     * Store the context and listener, then start speaking the current paragraph.
     */
    public void Initialize(Context activity, IStoryAudioListener storyAudioListener) {

        // Both fields must be set before speakCurrentParagraph runs, since playing and queuing
        // look up assets and strings through the context.
        this.storyAudioListener = storyAudioListener;
        this.context = activity;
        speakCurrentParagraph();
    }

    /**
     * Navigate through the Story file and check if audio for every needed audio file exists.
     */
    private void checkForAllAudioFiles() {

        // Expects "<section>-<p>.mp3" for every paragraph and "<section>-choice-<n>.mp3" for each
        // choice; it only logs gaps and re-lists the asset folder for each file checked.
        for (StoryData.StorySection section : storyData.getSections()) {
            for (int p=0; p < section.paragraphs.size(); p++) {
                String source = null;
                try {
                    source = section.name + "-" + p + ".mp3";
                    if (!Arrays.asList(context.getAssets().list(AUDIO_ASSET_FOLDER)).contains(source)) {
                        Log.d("StoryAudioManager", "Check - missing file: " + source);
                    }
                } catch (IOException e) {
                    if (source != null) {
                        Log.d("StoryAudioManager", "Can't play_default " + source);
                    }
                }
            }
            // Sections with a single choice get no choice recordings, so none are checked for
            // them.
            if (section.choices.size() > 1) {
                for (int iChoice=0; iChoice < section.choices.size(); iChoice++) {
                    String source = null;
                    try {
                        source = section.name + CHOICE_SUFFIX +  (iChoice+1) + ".mp3";

                        if (!Arrays.asList(context.getAssets().list(AUDIO_ASSET_FOLDER)).contains(source)) {
                            Log.d("StoryAudioManager", "Check - missing file: " + source);
                        }
                    } catch (IOException e) {
                        if (source != null) {
                            Log.d("StoryAudioManager", "Can't play_default " + source);
                        }
                    }
                }
            }
        }
    }

    /**
     * Stops playback, releases the player only while a context is held, empties the queue, then
     * drops the context; an IllegalStateException from the player is logged and the context is
     * still cleared.
     */
    public void shutDown() {

        try {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                if (context != null) {  // The MP3s may play longer than the Activity
                    mediaPlayer.release();
                }
                audioQueue.clear();
            }
        }
        catch (IllegalStateException ex) {
            Log.d("StoryAudioManager", ex.getMessage());
        }

        context = null;
    }

    /**
     * Queues every paragraph from the game's current paragraph index to the end of the section,
     * each followed by its stat announcements, then starts the head. For example, at index 1 of a
     * three-paragraph section "cave", the queue begins cave-1 and ends with cave-2 and its
     * announcements.
     */
    public void speakCurrentParagraph() {
        StoryData.StorySection currentSection = gameState.getCurrentSection();

        // Create a Text-to-Speech object and make sure it is initialized if about to reach end.
        if (textToSpeech == null && currentSection == storyData.getSections().get(storyData.getSections().size() - 1)) {
            initializeTTS();
        }
        // Clearing first keeps clips left over from an earlier flow from playing after this
        // section.
        audioQueue.clear();

        for (int i = gameState.getParagraphIndex(); i < currentSection.paragraphs.size(); i++) {

            // First queue the paragraph with the current section name followed by the paragraph index
            String asset = currentSection.name + "-" + i;
            audioQueue.add(new AudioClip(asset));
            StoryData.Paragraph currentParagraph = gameState.getCurrentSection().paragraphs.get(i);

            // Queue up any adjustments that were made in this paragraph (e.g. gaining strength)
            if (currentParagraph.sayLife && currentSection.lifeDown > 0) {
                // Life loss plays a pain earcon, the amount lost, then the remaining life; the
                // latter's id ends in "-asset", and onCompletion checks for "life-asset" to start
                // the death sequence.
                addEarconToQueue(R.string.pain_earcon);
                addAssetPhraseToQueue(R.string.life_down_asset, currentSection.lifeDown);
                addAssetPhraseToQueue(R.string.life_asset, gameState.getLife());
            }
            // Do not announce life and mana gains when playing Walking Mode
            if (!gameState.isWalkingMode() && currentParagraph.sayLife && currentSection.lifeUp > 0 && currentSection.manaUp > 0) {
                addEarconToQueue(R.string.ding_earcon);
                addPhraseToQueue(R.string.life_and_mana_up_asset);
            }
            if (currentParagraph.sayGold && currentSection.goldUp > 0) {
                addEarconToQueue(R.string.coins_earcon);
                addAssetPhraseToQueue(R.string.gold_up_asset, currentSection.goldUp);
            }
            if (currentParagraph.sayMorale && currentSection.moraleUp > 0) {
                addEarconToQueue(R.string.ding_earcon);
                addAssetPhraseToQueue(R.string.morale_up_asset, currentSection.moraleUp);
            }

            // Do not announce morale loss when playing Walking Mode
            if (!gameState.isWalkingMode() && currentParagraph.sayMorale && currentSection.moraleDown > 0) {
                addEarconToQueue(R.string.sadwhistle_earcon);
                addAssetPhraseToQueue(R.string.morale_down_asset, currentSection.moraleDown);
            }
        }

        playFirstInQueue();
    }

    /**
     * Returns true only when a clip actually started. A missing or failing clip is dropped and the
     * next clip is tried.
     */
    private boolean playFirstInQueue() {

        if (audioQueue.size() == 0) {
            return false;
        }
        String source = null;
        try {
            // Names without ".wav" get ".mp3" appended, so earcons (queued with ".wav") and
            // recorded speech map to different file types.
            String	assetName = audioQueue.get(0).asset;
            if (assetName != null) {
                if (!assetName.contains(".wav")) {
                    source = assetName + ".mp3";
                }
                else {
                    source = assetName;
                }

                // Skip clips whose audio file is missing
                if (!Arrays.asList(context.getAssets().list(AUDIO_ASSET_FOLDER)).contains(source)) {
                    Toast.makeText(context, "Can't find file: " + source, Toast.LENGTH_SHORT).show();
                    Log.d("StoryAudioManager", "Can't find file: " + source);
                    // The missing clip is dropped and the next one tried recursively; the
                    // recursion ends once a clip starts or the queue is empty.
                    audioQueue.remove(0);
                    playFirstInQueue();
                    return false;
                }
                // The old player is stopped and released before a new one is built, so only one
                // clip sounds at a time.
                if (mediaPlayer != null) {
                    try {
                        mediaPlayer.stop();
                    } catch (IllegalStateException ex) {
                        // Ignore a player that is in an invalid state
                    }
                    mediaPlayer.release();
                }
                AssetFileDescriptor afd = context.getAssets().openFd(AUDIO_ASSET_FOLDER + "/" + source);
                mediaPlayer = new MediaPlayer();
                // Offset and length are passed because the descriptor points into the packaged
                // file, not at a standalone audio file.
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The descriptor may be closed once setDataSource returns.
                afd.close();
                // Synchronous prepare blocks the calling thread until the clip is ready to start.
                mediaPlayer.prepare();
                // The completion callback is what advances the queue; without it playback stops
                // after one clip.
                mediaPlayer.setOnCompletionListener(this);
                mediaPlayer.start();
                // The id is captured before the clip leaves the queue so onCompletion can tell
                // what just finished.
                currentAudioId = audioQueue.get(0).assetId;
                audioQueue.remove(0);
                return true;
            }
        }
        catch (Exception ex) {
            if (source != null) {
                Log.d("StoryAudioManager", "Can't play_default " + source);
            }
            else {
                Log.d("StoryAudioManager", "source is null");
            }
            audioQueue.remove(0);
            playFirstInQueue();
        }
        return false;
    }

    /**
     * Queues each choice clip, followed by a randomly chosen "not enough" phrase when that choice
     * needs more mana than the player has, then one prompt. With speech recognition on, the first
     * choice point gets the speech prompt and the second and third get the swipe prompt; later
     * ones, or any with recognition off, get a mana reminder only if some choice needs mana.
     */
    public void speakChoices() {
        skipChoices = false;

        ArrayList<StoryData.StoryChoice> choices = gameState.getCurrentSection().choices;
        audioQueue.clear();

        for (int i = 0; i < choices.size(); i++) {
            audioQueue.add(new AudioClip(gameState.getCurrentSection().name + CHOICE_SUFFIX + (i + 1)));
            if (choices.get(i).requiresMana > gameState.getMana()) {
                addAssetPhraseToQueue(R.string.not_enough_asset, random.nextInt(NUM_NOT_ENOUGH_PHRASES));
            }
        }

        // Handle the case of speech recognition being turned off at startup
        boolean speechReco = true;
        // Without a context, reading preferences throws a NullPointerException and recognition is
        // treated as on.
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            speechReco = prefs.getBoolean("speechReco", true);
        }
        catch (NullPointerException e) {
        }

        if (speechReco && gameState.getNumberChoicesEncountered() == 0) {
            addPhraseToQueue(R.string.speech_prompt_asset);
        }
        else if (speechReco && gameState.getNumberChoicesEncountered() <= 2){
            addPhraseToQueue(R.string.swipe_prompt_asset);
        }
        else {
            // If there is an attribute associated with at least one of the choices, remind user
            if (gameState.getCurrentSection().hasManaChoice()) {
                addAssetPhraseToQueue(R.string.you_have_mana_asset, gameState.getMana());
            }
        }
        playFirstInQueue();
        // Incremented after the check above, so the very first choice point sees a count of 0.
        gameState.increaseNumberChoicesEncountered();
    }

    /**
     * The string resource value is used as both the file base name and the id.
     */
    public void addPhraseToQueue(int phraseId) {
        audioQueue.add(new AudioClip(context.getString(phraseId)));
    }

    /**
     * The quantity selects the recording, e.g. quantity 5 plays "<phrase>-5.mp3", while the id
     * "<phrase>-asset" is shared by all quantities so isCurrentAudioId matches any of them.
     */
    public void addAssetPhraseToQueue(int phraseId, int quantity) {

        String phrase = context.getString(phraseId);
        audioQueue.add( new AudioClip(phrase + "-" + quantity, phrase + "-asset"));
    }

    /**
     * Queues a phrase whose audio id ends in -asset.
     */
    public void addAssetPhraseToQueue(int phraseId) {

        if (context != null) {
            String phrase = context.getString(phraseId);
            audioQueue.add(new AudioClip(phrase, phrase + "-asset"));
        }
    }

    /**
     * Appends to whatever is queued and restarts from the head, which may be an older clip,
     * cutting off the clip now playing.
     */
    public void playPhrase(int phraseId) {
        addPhraseToQueue(phraseId);
        playFirstInQueue();
    }
    public void playPhrase(int phraseId, int quantity) {
        addAssetPhraseToQueue(phraseId, quantity);
        playFirstInQueue();
    }

    /**
     * The ".wav" name keeps playFirstInQueue from adding ".mp3", and the "-earcon" id keeps
     * isParagraph from counting it.
     */
    public void addEarconToQueue(int earconId) {
        if (context != null) {
            audioQueue.add(new AudioClip(context.getString(earconId) + ".wav", context.getString(earconId) + "-earcon"));
        }
    }

    /**
     * Accepts either the bare phrase name or its "-asset" form, so "life" matches a clip whose id
     * is "life" or "life-asset".
     */
    public boolean isCurrentAudioId(String id) {
        return (currentAudioId.equals(id) || currentAudioId.equals(id + "-asset"));
    }

    /**
     * Replaces the queue with a random death phrase, a restart suggestion for a repeated death at
     * this spot, a ding and the death-silence clip; the latter's completion triggers the death
     * bookkeeping in onCompletion.
     */
    public void speakDeath() {
        audioQueue.clear();
        addAssetPhraseToQueue(R.string.you_died_asset, random.nextInt(NUM_YOU_DIED_PHRASES));
        if (gameState.hasDiedHereBefore()) {
            addAssetPhraseToQueue(R.string.suggest_restart_asset, random.nextInt(NUM_SUGGEST_RESTART_PHRASES));
        }
        gameState.logEvent("death");
        addEarconToQueue(R.string.ding_earcon);
        addAssetPhraseToQueue(R.string.death_silence_asset);
        playFirstInQueue();
    }

    /**
     * The queue is cleared only when stop succeeds; if the player throws, queued clips remain.
     */
    public void stopSpeaking() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
                // Quit any current audio
                audioQueue.clear();

            } catch (IllegalStateException ex) {
            }
        }
    }

    /**
     * Start reading the Ending of the story. First play the ending earcon followed by made it to end and final score.
     */
    public void startReadingEnding() {
        // When the final-score clip ends, onCompletion speaks the points through text-to-speech,
        // and its onDone callback calls continueReadingEnding.
        audioQueue.clear();
        addEarconToQueue(R.string.ding_earcon);
        addPhraseToQueue(R.string.made_it_to_end_asset);
        addPhraseToQueue(R.string.final_score_asset);
        playFirstInQueue();
    }

    /**
     * Announce that the user earned a rank with a fanfare, then speak the rank and its description.
     */
    public void continueReadingEnding() {
        // Appends to the queue rather than clearing it. Comparisons are strict, so 901 earns rank
        // 1, 850 rank 2 and exactly 600 falls to rank 5.
        addAssetPhraseToQueue(R.string.earned_rank_asset);
        addEarconToQueue(R.string.fanfare_earcon);
        int score = gameState.getPoints();
        if (score > 900) {
            addAssetPhraseToQueue(R.string.rank1_asset);
            addAssetPhraseToQueue(R.string.rank_desc1_asset);
        }
        else if (score > 800) {
            addAssetPhraseToQueue(R.string.rank2_asset);
            addAssetPhraseToQueue(R.string.rank_desc2_asset);
        }
        else if (score > 700) {
            addAssetPhraseToQueue(R.string.rank3_asset);
            addAssetPhraseToQueue(R.string.rank_desc3_asset);
        }
        else if (score > 600){
            addAssetPhraseToQueue(R.string.rank4_asset);
            addAssetPhraseToQueue(R.string.rank_desc4_asset);
        }
        else {
            addAssetPhraseToQueue(R.string.rank5_asset);
            addAssetPhraseToQueue(R.string.rank_desc5_asset);
        }
        playFirstInQueue();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {

        // If user said something not valid for a choice, immediately make visible and restart speech reco.
        if (isNotValidChoice()) {
            // After invalid-choice feedback the listener is told choices are done, so the choices
            // are shown again and recognition restarts.
            if (choiceListener != null) {
                choiceListener.OnChoicesFinishedSpoken();
            }
        }
        else if (isCurrentAudioId(context.getString(R.string.no_reco_asset)) ||
                isCurrentAudioId(context.getString(R.string.no_reco_first)) ||
                isCurrentAudioId(context.getString(R.string.suggest_reco_off_asset))
                ) {
            ; // Do nothing in these cases
        }
        else {
            if (isCurrentAudioId(context.getString(R.string.final_score_asset)) && textToSpeech != null) {
                speakUsingTTS(Integer.toString(gameState.getPoints()), "final_score");
            }

            // If life has run out, announce the death
            if (isCurrentAudioId("life-asset") && gameState.getLife() <= 0) {

                speakDeath();
            }
            else if (isCurrentAudioId("death_silence-asset")) {

                // Add the current event to list of deaths in this location
                gameState.noteThatYouDied();
                // Back choices up one level so user will get a choice after reading death paragraphs.
                gameState.backUpOneChoice(); // Take back death turn
            }
            else if (isCurrentAudioId("made_it_to_end")){

                // If just finished Made It To End, continue with the final score and notify the listener.
                playFirstInQueue();
                storyAudioListener.onStoryEnded();
            }
            else if (audioQueue.size() > 0) {
                // Advancing only after a paragraph clip keeps the game's paragraph index in step
                // with audio, so a later speakCurrentParagraph resumes at the next unspoken
                // paragraph.
                if (isParagraph()) {
                    gameState.nextParagraph();
                }
                playFirstInQueue();
            }


            else if (isSpeakingChoice()) {
                // The queue has run dry on a choice clip or prompt, so the listener can start
                // taking the player's choice.
                if (choiceListener != null) {
                    choiceListener.OnChoicesFinishedSpoken();
                }
            }

            // Finished speaking a paragraph.
            else {
                gameState.nextParagraph();
            }
        }
    }

    /**
     * True for choice clips and every phrase speakChoices can queue after them.
     */
    private boolean isSpeakingChoice() {
        return (currentAudioId.contains(CHOICE_SUFFIX) ||
                isCurrentAudioId(context.getString(R.string.not_enough_asset)) ||
                isCurrentAudioId(context.getString(R.string.speech_prompt_asset)) ||
                isCurrentAudioId(context.getString(R.string.swipe_prompt_asset)) ||
                isCurrentAudioId(context.getString(R.string.you_have_mana_asset))

        );
    }

    /**
     * These are the feedback phrases played when the player's answer could not be used.
     */
    private boolean isNotValidChoice() {
        return (isCurrentAudioId(context.getString(R.string.not_recognized_asset)) ||
                isCurrentAudioId(context.getString(R.string.choice_not_valid_asset))
        );
    }

    private boolean isParagraph() {

        // Paragraph clips carry no suffix; phrases queued through addPhraseToQueue also carry
        // none, so they count here unless isSpeakingChoice matches them.
        return(!isSpeakingChoice() && !currentAudioId.contains("-earcon") && !currentAudioId.contains("-asset"));
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.d("StoryAudioManager", "Media Player Error: " + what + ", " + extra);
        // Returning false reports the error as unhandled, which under the MediaPlayer contract
        // leads to the completion callback.
        return false;
    }

    private void initializeTTS (){
        if (textToSpeech == null) {
            // The handler is bound to the main looper so text-to-speech callbacks can hand work
            // back to the thread that drives the player.
            ttsHandler = new Handler(Looper.getMainLooper());
            // The application context keeps the engine usable after the activity that started it
            // is gone.
            textToSpeech = new TextToSpeech(context.getApplicationContext(), new TextToSpeech.OnInitListener()
            {
                // Once the Text-to-Speech Engine initializes a value will be assigned to status
                @Override
                public void onInit(int status) {
                    Log.d("StoryAudioManager", "TTS initialized");
                }
            });

            textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {
                    Log.d("StoryAudioManager", "TTS started");
                }

                @Override
                public void onDone(String utteranceId) {

                    try {
                        // Runs on the engine's own thread; the pause spaces the score from the
                        // rank announcement, then the rank audio is started on the main thread.
                        Thread.sleep(500);
                    }
                    catch (InterruptedException ex) {
                        Log.d("StoryAudioManager", "Unable to sleep");
                    }
                    // The queue and player are used from the main thread, so the rank announcement
                    // is posted there rather than run on the engine's thread.
                    ttsHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            continueReadingEnding();
                        }
                    });
                }

                @Override
                public void onError(String utteranceId) {
                    Log.d("StoryAudioManager", "TTS error with ID: " + utteranceId);
                }
            });
        }
    }


    // Speak the given text using text-to-speech
    private void speakUsingTTS(String textToSpeak, String TTSID) {

        // API 21 added the speak form that takes the utterance id directly; older versions pass it
        // in a parameter map.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            speakAPI21AndHigher(textToSpeak, TTSID);
        }
        else {
            speakAPI20AndLower(textToSpeak, TTSID);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void speakAPI21AndHigher(String textToSpeak, String TTSID) {

        // QUEUE_ADD appends the text behind anything the engine is already saying instead of
        // cutting it off.
        textToSpeech.speak(textToSpeak, TextToSpeech.QUEUE_ADD, null, TTSID);
    }

    @SuppressWarnings("deprecation")
    private void speakAPI20AndLower(String textToSpeak, String TTSID) {

        HashMap<String, String> hash = new HashMap<String,String>();
        // The utterance id is what lets the progress listener's onDone fire for this text.
        hash.put("utteranceId", TTSID);
        textToSpeech.speak(textToSpeak, TextToSpeech.QUEUE_ADD, hash);
    }

}
