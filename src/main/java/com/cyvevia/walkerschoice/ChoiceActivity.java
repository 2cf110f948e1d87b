/*
 * Shows the choices that end a story section and sends the player's pick back to the calling
 * activity as the index of the next section. A pick can come from tapping a choice button, from a
 * fling that getFlingDirection turns into a direction and setSwipeDirection checks, or, when the
 * "speechReco" preference is on, from speech heard after StoryAudioManager calls
 * OnChoicesFinishedSpoken. Every one of these ends in moveToNextSection, which finds the target
 * section by name, stores it in the shared GameState singleton and finishes with a "choice" extra.
 * Choices that need more mana than the player has get a disabled button, and swipes or spoken
 * picks for them are refused. Three main-thread handlers drive timing: the walking-mode step
 * timer, the speech timeout and the swipe-image reset, and onDestroy removes the first two.
 */
package com.cyvevia.walkerschoice;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Acts as the click listener for the choice buttons and as the choice and status listener, so
 * StoryAudioManager, the fling listener and GameState all call back into this one instance.
 */
public class ChoiceActivity extends AppCompatActivity
        implements View.OnClickListener, IChoiceListener, IStatusListener, HalfStatsFragment.OnFragmentInteractionListener {

    private static final int REQ_CODE_SPEECH_INPUT = 17;
    /**
     * Milliseconds of listening allowed before onRecoTimedOut stops the recognizer and plays a
     * prompt; 7000 means seven seconds after launchSpeechToText posts the timeout.
     */
    private static final int MAX_RECO_TIME = 7000;
    /**
     * Milliseconds after the last scroll event before the swipe image resets; each scroll posts
     * the reset again, so it only fires once the finger has been still for a full second.
     */
    private static final int SWIPE_TIMEOUT = 1000;

    /**
     * Request code for the microphone permission; onRequestPermissionsResult acts only when the
     * callback carries this value.
     */
    private static final int PERMISSIONS_REQUEST_RECORD_AUDIO = 1;

    /**
     * REPEAT and NOT_RECOGNIZED are negative so they can never be taken for a choice index (0 to
     * 3); onResults treats any result of zero or more as a choice and sends negatives to its
     * switch.
     */
    private static final int REPEAT = -1;
    private static final int NOT_RECOGNIZED = -2;

    /**
     * Filled in order btnChoice1 to btnChoice4, so a button's list position is its choice index;
     * onClick relies on indexOf for that mapping.
     */
    private ArrayList<Button> buttons = new ArrayList<>();
    /**
     * The current section's choices, read once in onCreate; the swipe and speech checks read
     * GameState again rather than this list.
     */
    private ArrayList<StoryData.StoryChoice> choices;
    private StoryData storyData = StoryData.getInstance();
    private GameState gameState = GameState.getInstance();
    private StoryAudioManager audioManager = StoryAudioManager.getInstance();

    private SpeechRecognizer mSpeechRecognizer;
    private Intent mSpeechRecognizerIntent;
    /**
     * True from the moment listening is launched until results arrive or the timeout fires; it
     * stops launchSpeechToText from starting a second session and makes a late timeout do nothing.
     */
    private boolean isListening = false;
    /**
     * Once the timeout has fired, onResults drops any results that still arrive for that session.
     */
    private boolean hasRecoTimedOut = false;
    /**
     * Set by a button tap or a swipe so that, when the choices finish being spoken,
     * OnChoicesFinishedSpoken does not start listening.
     */
    private boolean buttonClicked = false;
    private boolean speechReco = false;
    private boolean isActivityRunning = false;

    /**
     * Static, so a single map serves every instance; getMapStringToInteger builds it on first use.
     */
    private static Map<String, Integer> mapStringToInteger = null;
    private Random random = new Random();

    private ProgressBar pbSteps;
    private TextView txtSteps;

    private FlingRelativeLayout flingRelativeLayout;
    private GestureDetectorCompat gestureDetector;
    private SwipeView swipeImage;
    private HalfStatsFragment frgHalfStats;

    private ImageButton btnReread;
    private ImageButton btnHomeSettings;

    /**
     * Everything below is set up only when GameState has a current section with a choices list;
     * otherwise the activity finishes and every later listener and view field stays unset.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choice);

        // If something is null that should not be, finish activity. Should never happen
        if (gameState.getCurrentSection() == null) {
            finish();
        } else {
            choices = gameState.getCurrentSection().choices;
            if (choices == null) {
                finish();
            } else {
                // Register the fact that we are processing choices
                audioManager.setChoiceListener(this);
                gameState.addListener(this);

                // addWidgetsToArray must run first, because setVisibilityAndText reads the buttons
                // by position.
                addWidgetsToArray();
                setVisibilityAndText();
                gameState.setMostRecentChoice();

                // Speech recognition is on unless the user turned it off; the default is true.
                speechReco = PreferenceManager.getDefaultSharedPreferences(this).
                        getBoolean("speechReco", true);

                // Start the walking mode timer
                if (gameState.isWalkingMode()) {
                    // The walking-mode timer reposts itself every second until onDestroy removes it.
                    timerHandler.postDelayed(timerRunnable, StoryActivity.STEPS_REFRESH_TIME);
                }

                // Update the half stats
                frgHalfStats = (HalfStatsFragment)getSupportFragmentManager().findFragmentById(R.id.halfStats);
                // Shows the current mana and life at once; onStatusUpdated repeats this whenever
                // GameState reports a change.
                frgHalfStats.setValues(gameState.getMana(), gameState.getLife());

                // Add listener for reread button
                btnReread = (ImageButton)findViewById(R.id.btnReread);
                btnReread.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The first reread (count still 0) asks for confirmation; later ones
                        // reread straight away, because rereadSection increases the count.
                        if (gameState.getNumReread() == 0) {
                            // If this is the first time the reread button is pressed display a warning
                            AlertDialog.Builder adBuilder = new AlertDialog.Builder(ChoiceActivity.this);
                            adBuilder.setMessage(getString(R.string.confirm_reread));
                            adBuilder.setPositiveButton("Reread scene", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    rereadSection();
                                }
                            });
                            adBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.cancel();
                                }
                            });
                            AlertDialog alertDialog = adBuilder.create();
                            alertDialog.show();
                        } else {
                            rereadSection();
                        }
                    }
                });

                // Add listener to home/settings button
                btnHomeSettings = (ImageButton)findViewById(R.id.btnHomeSettings);
                btnHomeSettings.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PopupMenu popup = new PopupMenu(ChoiceActivity.this, v);
                        MenuInflater inflater = popup.getMenuInflater();
                        inflater.inflate(R.menu.home_settings_menu, popup.getMenu());
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                boolean returnVal = true;
                                Intent intent;

                                // Exit and restart both return RESULT_OK with a boolean extra for
                                // the caller to act on; restart sets it only after the confirm
                                // dialog is accepted.
                                switch (item.getItemId()){
                                    case R.id.menu_exit_story:
                                        intent = new Intent();
                                        intent.putExtra("exit", true);
                                        setResult(AppCompatActivity.RESULT_OK, intent);
                                        finish();
                                        break;
                                    case R.id.menu_reco:
                                        audioManager.stopSpeaking();
                                        intent = new Intent(ChoiceActivity.this, SettingsActivity.class);
                                        if (intent != null) {
                                            startActivity(intent);
                                        }
                                        break;
                                    case R.id.menu_restart:
                                        requestRestartStory();
                                        break;
                                    default:
                                        // Returning false for an unknown item leaves it unhandled
                                        // by this listener.
                                        returnVal = false;
                                        break;

                                }
                                return returnVal;
                            }
                        });
                        popup.show();
                    }
                });

                pbSteps = (ProgressBar)findViewById(R.id.pbSteps);
                txtSteps = (TextView)findViewById(R.id.txtSteps);
                if (gameState.isWalkingMode()) {
                    // The bar fills from the steps counted so far toward
                    // GameState.STEPS_THRESHOLD.
                    pbSteps.setMax(GameState.STEPS_THRESHOLD);
                    pbSteps.setProgress(gameState.getNumStepsForBar());
                } else {
                    pbSteps.setVisibility(View.GONE);
                    txtSteps.setVisibility(View.GONE);
                }

                // Initialize the swipe image view
                flingRelativeLayout = (FlingRelativeLayout)findViewById(R.id.fling_linear_layout);
                swipeImage = (SwipeView)findViewById(R.id.swipeView);
                // The swipe hint picture matches the number of choices, 2 to 4; any other count,
                // such as a single choice, shows no picture.
                switch (gameState.getCurrentSection().choices.size())
                {
                    case 2:
                        swipeImage.setBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.swipe2));
                        break;
                    case 3:
                        swipeImage.setBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.swipe3));
                        break;
                    case 4:
                        swipeImage.setBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.swipe4));
                        break;
                    default:
                        swipeImage.setBitmap(null);
                        break;
                }

                // Show the step views in walking mode
                if (gameState.isWalkingMode()) {
                    // Walking mode ends with the step views visible, so the GONE branch above
                    // applies only outside walking mode.
                    txtSteps.setVisibility(TextView.VISIBLE);
                    pbSteps.setVisibility(ProgressBar.VISIBLE);
                }

                // With speech on, the choices are spoken only once the microphone permission is
                // confirmed: either now through initializeSpeechRecognizerAndStart, or later from
                // onRequestPermissionsResult after the user answers. Without speech they are
                // spoken at once.
                if (speechReco) {
                    // Check to see if we have permission to use speech recognition
                    int permissionCheck = ContextCompat.checkSelfPermission(getApplicationContext(),
                            Manifest.permission.RECORD_AUDIO);

                    // If the user denies the request, onRequestPermissionsResult finishes the
                    // activity, so no choice is returned.
                    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                        // Request the permission
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.RECORD_AUDIO},
                                PERMISSIONS_REQUEST_RECORD_AUDIO);
                    } else {
                        initializeSpeechRecognizerAndStart();
                    }
                } else {
                    audioManager.speakChoices();
                }

                // The fling listener is given this activity as its choice listener, so a valid
                // fling ends in OnChoiceSwiped.
                FlingGestureListener flingGestureListener = new FlingGestureListener();
                flingGestureListener.setChoiceListener(this); // Set the listener for the gesture listener
                gestureDetector = new GestureDetectorCompat(this, flingGestureListener);

                // Clear the title when touch exploration is on
                AccessibilityManager am = (AccessibilityManager)getSystemService(ACCESSIBILITY_SERVICE);
                // With touch exploration on, the empty title keeps the screen reader from
                // announcing the activity title on top of the choices.
                if (am.isTouchExplorationEnabled()) {
                    setTitle("");
                }

                // Marks the choices as on screen; onRecoTimedOut checks isShowingChoices before
                // playing any prompt.
                isActivityRunning = true;
                gameState.setShowingChoices(true);
            }
        }
    }

    /**
     * Stops the audio, rewinds the paragraph and starts reading it again, then closes this screen
     * without calling setResult, so the caller gets RESULT_CANCELED and no "choice" extra.
     */
    public void rereadSection() {
        // Stop playing the audio
        audioManager.stopSpeaking();
        // Reset the paragraph
        gameState.resetParagraph();
        // Speak/play the current paragraph
        audioManager.speakCurrentParagraph();
        // Increase the number of rereads
        gameState.increaseNumReread();
        // Exit from this activity
        finish();
    }

    /**
     * Asks for confirmation; only the positive button sets the "restart" result, logs the restart
     * and finishes, while Cancel leaves the choices on screen.
     */
    private void requestRestartStory() {
        AlertDialog.Builder adBuilder = new AlertDialog.Builder(this);
        adBuilder.setMessage(getString(R.string.confirm_restart));
        adBuilder.setPositiveButton("Restart", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent intent = new Intent();
                intent.putExtra("restart", true);
                setResult(AppCompatActivity.RESULT_OK, intent);

                gameState.logRestart();

                finish();
            }
        });
        adBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });
        AlertDialog alertDialog = adBuilder.create();
        alertDialog.show();
    }

    /**
     * Every touch on the activity goes to the gesture detector first, which drives the swipe image
     * and fling choices; the return value still comes from the default handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event){
        gestureDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    /**
     * Called from onCreate when permission is already held and from onRequestPermissionsResult
     * after a grant, so it checks the permission again before speaking. Listening does not start
     * here: it starts only when StoryAudioManager reports through OnChoicesFinishedSpoken that the
     * choices have been spoken.
     */
    private void initializeSpeechRecognizerAndStart() {
        mSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
        mSpeechRecognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // Requests free-form recognition with a US English preference; getChoiceIndex expects
        // English number words.
        mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE,"en-US");
        SpeechRecognitionListener listener = new SpeechRecognitionListener();
        mSpeechRecognizer.setRecognitionListener(listener);
        // Speak the choices
        int permissionCheck = ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.RECORD_AUDIO);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Request the permission
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    PERMISSIONS_REQUEST_RECORD_AUDIO);
        } else {
            audioManager.speakChoices();
        }
    }

    /**
     * Reads the preference again so that a change made in SettingsActivity applies when this
     * screen returns.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isActivityRunning = true;
        gameState.setShowingChoices(true);

        speechReco = PreferenceManager.getDefaultSharedPreferences(this).
                getBoolean("speechReco", true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActivityRunning = false;
    }

    /**
     * Clearing the showing-choices flag makes a speech timeout that fires while the screen is
     * hidden stop without playing a prompt.
     */
    @Override
    protected void onStop() {
        super.onStop();
        isActivityRunning = false;
        gameState.setShowingChoices(false);
    }

    @Override
    public void onBackPressed() {
        // Do nothing here, want to disable the back button and only
        // allow selecting one of the options
    }

    /**
     * destroy can throw IllegalArgumentException; it is logged so teardown continues. The pending
     * recognition timeout and the walking-mode timer are removed so they cannot fire after destroy.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mSpeechRecognizer != null) {
            try {
                mSpeechRecognizer.destroy();
            } catch (IllegalArgumentException ex) {
                Log.d("ChoiceActivity", "Unable to destroy speech recognizer: " + ex.getMessage());
            }
        }
        recoTimerHandler.removeCallbacks(recoTimerRunnable);
        timerHandler.removeCallbacks(timerRunnable);
    }

    private void addWidgetsToArray() {
        buttons.add((Button) findViewById(R.id.btnChoice1));
        buttons.add((Button) findViewById(R.id.btnChoice2));
        buttons.add((Button) findViewById(R.id.btnChoice3));
        buttons.add((Button) findViewById(R.id.btnChoice4));
    }

    /**
     * Fills up to GameState.MAX_CHOICES buttons, numbered from 1 to match the spoken numbers. For
     * example, with three choices and mana 2, where choice 2 needs 5 mana, button 2 is shown
     * greyed and disabled and button 4 is hidden. INVISIBLE rather than GONE keeps the layout the
     * same for every choice count.
     */
    private void setVisibilityAndText() {
        boolean isEnabled;
        Button button;

        for (int i = 0; i < GameState.MAX_CHOICES; i++) {
            if (i < choices.size()) {
                button = buttons.get(i);
                button.setVisibility(View.VISIBLE);
                button.setText((i + 1) + ". " + choices.get(i).text);
                button.setOnClickListener(this);
                isEnabled = choices.get(i).requiresMana <= gameState.getMana();
                button.setEnabled(isEnabled);
                if (!isEnabled) {
                    button.setTextColor(ContextCompat.getColor(this,R.color.colorButtonDisabledText));
                }
            } else {
                // Make these buttons invisible but keep them on the screen
                buttons.get(i).setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * A tap marks the choice as made, cancels the rest of the spoken choices, and then maps the
     * tapped view back to its choice index.
     */
    @Override
    public void onClick(View view) {
        // Set flag that button has been clicked
        buttonClicked = true;
        // Signal that we should skip playing the choices
        audioManager.setSkipChoices(true);
        // Stop speaking once choice button has been pressed
        audioManager.stopSpeaking();
        // indexOf gives -1 for a view not in the list; that value is still logged, then the guard
        // below rejects it.
        int choice = buttons.indexOf(view);
        gameState.logChoiceButton(choice);
        if (choice >= 0) {
            // Move to the new section associated with this option
            moveToNextSection(choice);
        } else {
            Log.d("ChoiceActivity", "Can't find button");
        }
    }

    /**
     * Turns a choice index into a section index by searching every section for the choice's name
     * and taking the first match.
     */
    private void moveToNextSection(int index) {
        try {
            String newSectionName = choices.get(index).name;
            int newSectionIndex = -1;

            // Find the index of the section with this name
            for (int i = 0; i < storyData.getSections().size(); i++) {
                // Names are compared exactly, so a case or spacing difference means no match.
                if (storyData.getSections().get(i).name.equals(newSectionName)) {
                    newSectionIndex = i;
                    break;
                }
            }

            // Move to the new section
            if (newSectionIndex > 0) {
                // Only an index above zero is accepted, so a missing name (-1) or a match on the
                // first section stops with a log and the activity stays open.
                gameState.setCurrentSceneIndex(newSectionIndex);

                // Send a result back to the main activity
                Intent intent = new Intent();
                intent.putExtra("choice", newSectionIndex);
                setResult(AppCompatActivity.RESULT_OK, intent);

                finish();
            } else {
                Log.d("ChoiceActivity", "Can't go to new section");
            }
        } catch (IndexOutOfBoundsException ex) {
            // An index past the end of the choices list lands here and is only logged.
            Log.d("ChoiceActivity", "moveToNextSection: " + ex.getMessage());
        }
    }

    /**
     * Does nothing while a session is already running, so a second call cannot start another one.
     */
    private void launchSpeechToText() {
        if (!isListening){

            // startListening is posted to the main looper because the speech recognizer must be
            // used from the main thread.
            Handler mainHandler = new Handler(this.getMainLooper());

            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        mSpeechRecognizer.startListening(mSpeechRecognizerIntent);
                    } catch (SecurityException ex) {
                        Log.d("ChoiceActivity", ex.getMessage());
                    }
                }
            };

            mainHandler.post(myRunnable);

            // The flags and the timeout are set right after posting, before the recognizer has
            // actually started; the timeout therefore covers startup time as well.
            isListening = true;
            hasRecoTimedOut = false;

            // If no results arrive within MAX_RECO_TIME, recoTimerRunnable stops listening and
            // plays a prompt.
            recoTimerHandler.postDelayed(recoTimerRunnable, MAX_RECO_TIME);
        }
    }

    /**
     * Set the direction in which the user wants to swipe
     */
    public void setSwipeDirection(int direction, IChoiceListener listener) {
        // Directions 1 to 4 (up, right, down, left) map to choices 1 to 4. A diagonal (0), a
        // direction past the number of choices, or a choice needing more mana than the player has
        // resets the swipe image instead. For example, a right fling with three choices picks
        // index 1, while a left fling (4) with three choices is refused.
        boolean isValid = false;

        if (direction > 0 &&
            direction <= gameState.getCurrentSection().choices.size() &&
            gameState.getCurrentSection().choices.get(direction - 1).requiresMana <= gameState.getMana()) {
            isValid = true;
        }
        if (listener != null && isValid) {
            audioManager.stopSpeaking();
            listener.OnChoiceSwiped(direction - 1);
        } else {
            swipeImage.reset();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Define handler methods for the various callbacks
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void OnChoicesFinishedSpoken() {
        // Listening starts only if no button or swipe has already picked a choice and speech is
        // still enabled.
        if (!buttonClicked && speechReco) {
            launchSpeechToText();
        }
    }

    /**
     * Speech is already stopped by setSwipeDirection before it calls this method, so only the
     * flags are set here.
     */
    @Override
    public void OnChoiceSwiped(int choice) {
        // Set flag that button has been clicked
        buttonClicked = true;
        // Signal that we should skip playing the choices
        audioManager.setSkipChoices(true);

        moveToNextSection(choice);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Handler for the walking mode timer
    ///////////////////////////////////////////////////////////////////////////

    Handler timerHandler = new Handler();
    /**
     * Runs on the thread that created the activity and posts itself again every STEPS_REFRESH_TIME
     * until onDestroy removes it.
     */
    Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            onTimerFired();
            timerHandler.postDelayed(this, StoryActivity.STEPS_REFRESH_TIME);
        }
    };

    private void onTimerFired() {
        if (!gameState.isWalkingMode()) {

        }
    }


    ///////////////////////////////////////////////////////////////////////////
    // Handler for speech recognition. If speech recognition is enabled in
    // the settings, we wait for the user to say a choice after the choices
    // listed. If nothing is recognized before the timeout, we stop listening
    // and play a prompt.
    ///////////////////////////////////////////////////////////////////////////
    Handler recoTimerHandler = new Handler();
    /**
     * Checks isListening again when it runs, so a timeout whose session has already ended does
     * nothing.
     */
    Runnable recoTimerRunnable = new Runnable() {
        @Override
        public void run() {
            if (isListening) {
                onRecoTimedOut();
            }
        }
    };

    /**
     * Stops the session and plays a prompt that depends on how many timeouts have happened so far.
     * Count 0 plays the first-time phrase; 1 and any count above 2 play a random phrase numbered
     * from 0 to NUM_NO_RECO_PHRASES minus 1; count 2 suggests turning speech off.
     */
    private void onRecoTimedOut() {
        if (isListening && gameState.isShowingChoices()) {
            mSpeechRecognizer.stopListening();

            switch (gameState.getNumNoReco()) {
                case 0:
                    audioManager.playPhrase(R.string.no_reco_first_asset);
                    break;
                case 1:
                    audioManager.playPhrase(R.string.no_reco_asset,
                            random.nextInt(StoryAudioManager.NUM_NO_RECO_PHRASES));
                    break;
                case 2:
                    audioManager.playPhrase(R.string.suggest_reco_off_asset);
                    break;
                default:
                    audioManager.playPhrase(R.string.no_reco_asset,
                            random.nextInt(StoryAudioManager.NUM_NO_RECO_PHRASES));
                    break;
            }

            // The count rises after the prompt is chosen, so the first timeout plays the
            // first-time phrase and the third plays the suggestion.
            gameState.increaseNumNoReco();

            isListening = false;
            hasRecoTimedOut = true;

            gameState.logRecoFailure();
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Timer to handle when user stops swiping
    ///////////////////////////////////////////////////////////////////////////
    Handler swipeTimerHandler = new Handler();
    Runnable swipeTimerRunnable = new Runnable() {
        @Override
        public void run() {
            onSwipeTimedOut();
        }
    };

    private void onSwipeTimedOut() {
        if (swipeImage != null) {
            swipeImage.reset();
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Utility function to determine which choice was picked
    ///////////////////////////////////////////////////////////////////////////
    private int getChoiceIndex(ArrayList<String> matches) {
        // A null list returns NOT_RECOGNIZED without logging. Each stage below checks every
        // alternative before the next stage starts, so "repeat" anywhere in the list beats a
        // number in an earlier alternative.
        if (matches != null) {
            // First check for exact matches of the word "repeat"
            for (String result : matches) {
                // Only the exact lowercase word "repeat" counts; a longer phrase that contains it
                // does not.
                if (result.equals("repeat")) {
                    gameState.logRecoSuccess("repeat");

                    return REPEAT;
                }
            }

            // Now look for numbers in the results
            Integer choice = null;
            for (String result : matches) {
                // Only whole alternatives are looked up. For ["tree house", "three"], the first
                // alternative is not a key, the second gives 3, and the method returns index 2.
                choice = getMapStringToInteger().get(result);
                if (choice != null) {
                    Log.d("ChoiceActivity", "Result: " + result);

                    gameState.logRecoSuccess(result);

                    return choice - 1;
                }
            }

            // Now look at the first and last letters of each result
            for (String result: matches) {
                // Fallback on letter shapes: the first alternative that passes any test decides. A
                // first letter of w (checked case-insensitively) or a last letter of n gives index
                // 0, a last o gives 1, and a last r gives 3. For example "when" gives 0, "who"
                // gives 1 and "better" gives 3; no test gives index 2, and these matches are not
                // logged as successes.
                if (result.toLowerCase().startsWith("w") || result.endsWith("n")) {
                    return 0;
                } else if (result.endsWith("o")) {
                    return 1;
                } else if (result.endsWith("r")) {
                    return 3;
                }
            }

            // A failure is logged with the first alternative only, and only when the list had at
            // least one entry.
            if (matches.size() > 0) {
                gameState.logRecoFailure(matches.get(0));
            }
        }
        return NOT_RECOGNIZED;
    }

    /**
     * Keys are lowercase digits, number words and words that sound like them; values are 1-based,
     * and getChoiceIndex subtracts one. For example "fur" gives 4, which becomes choice index 3.
     */
    private Map<String, Integer> getMapStringToInteger() {
        if (mapStringToInteger == null) {
            mapStringToInteger = new HashMap<>();

            mapStringToInteger.put("1", 1);
            mapStringToInteger.put("one", 1);
            mapStringToInteger.put("won", 1);
            mapStringToInteger.put("on", 1);

            mapStringToInteger.put("2", 2);
            mapStringToInteger.put("two", 2);
            mapStringToInteger.put("to", 2);
            mapStringToInteger.put("too", 2);

            mapStringToInteger.put("3", 3);
            mapStringToInteger.put("three", 3);
            mapStringToInteger.put("thee", 3);
            mapStringToInteger.put("tree", 3);

            mapStringToInteger.put("4", 4);
            mapStringToInteger.put("four", 4);
            mapStringToInteger.put("for", 4);
            mapStringToInteger.put("fore", 4);
            mapStringToInteger.put("fur", 4);
            mapStringToInteger.put("fir", 4);
            mapStringToInteger.put("fear", 4);
            mapStringToInteger.put("far", 4);

        }
        return mapStringToInteger;
    }


    /**
     * Update the stats in the half stats fragment
     */
    @Override
    public void onStatusUpdated() {
        // Called through IStatusListener after GameState changes, since onCreate registered this
        // activity as a listener.
        frgHalfStats.setValues(gameState.getMana(), gameState.getLife());
    }

    @Override
    public void onNewScene(boolean resetForNewSection) {

    }

    @Override
    public void onSceneComplete() {

    }

    ///////////////////////////////////////////////////////////////////////////
    // Class that inherits from the RecognitionListener class and implements
    // the various callback methods that will be called as speech recognition
    // happens
    ///////////////////////////////////////////////////////////////////////////

    protected class SpeechRecognitionListener implements RecognitionListener     {

        /**
         * Only onResults acts on recognition; the other callbacks log or do nothing.
         */
        @Override
        public void onBeginningOfSpeech() {
            Log.d("ChoiceActivity", "onBeginningOfSpeech");
        }

        @Override
        public void onBufferReceived(byte[] buffer) { }

        @Override
        public void onEndOfSpeech() {
            Log.d("ChoiceActivity", "onEndOfSpeech");
        }

        @Override
        public void onError(int error) {
            if (!hasRecoTimedOut) {
                Handler mainHandler = new Handler(ChoiceActivity.this.getMainLooper());

                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {

                    }
                };
                mainHandler.post(myRunnable);
                hasRecoTimedOut = false;
            }
        }

        @Override
        public void onEvent(int eventType, Bundle params) {
            Log.d("ChoiceActivity", "onEvent");
        }

        @Override
        public void onPartialResults(Bundle partialResults) {
            Log.d("ChoiceActivity", "onPartial");
        }

        @Override
        public void onReadyForSpeech(Bundle params) {
            Log.d("ChoiceActivity", "onReadyForSpeech");
        }

        /**
         * Stops the recognizer, clears isListening and cancels the pending timeout before anything
         * else, so the timeout cannot also fire for this session.
         */
        @Override
        public void onResults(Bundle results) {
            Log.d("ChoiceActivity", "onResults");
            mSpeechRecognizer.stopListening();
            isListening = false;
            recoTimerHandler.removeCallbacks(recoTimerRunnable);
            // Results that arrive after a timeout are dropped, because the timeout prompt has
            // already played.
            if (!hasRecoTimedOut) {
                ArrayList<String> matches = results
                        .getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

                // A choice index is checked against the live choice count and the mana
                // requirement. For example "four" with three choices gives index 3, which is not
                // below 3, so the "not valid" phrase plays and the number is logged.
                int choice = getChoiceIndex(matches);
                if (choice >= 0) {
                    // Check to see if the item is a valid one
                    if (choice < gameState.getCurrentSection().choices.size() &&
                        gameState.getCurrentSection().choices.get(choice).requiresMana <=
                                gameState.getMana()) {
                        moveToNextSection(choice);
                    } else {
                        // Say that the choice picked was not valid
                        audioManager.playPhrase(R.string.choice_not_valid_asset,
                                random.nextInt(StoryAudioManager.NUM_NOT_VALID_PHRASES));
                        gameState.logInvalidNumber(choice);
                    }
                } else {
                    // REPEAT speaks the choices again; NOT_RECOGNIZED plays a random phrase
                    // numbered from 0 to NUM_NOT_1_THROUGH_4_PHRASES minus 1. No new session is
                    // started here.
                    switch (choice) {
                        case REPEAT:
                            audioManager.speakChoices();
                            break;
                        case NOT_RECOGNIZED:
                            audioManager.playPhrase(R.string.not_recognized_asset,
                                    random.nextInt(StoryAudioManager.NUM_NOT_1_THROUGH_4_PHRASES));
                            break;
                    }
                }
            }
        }

        @Override
        public void onRmsChanged(float rmsdB) { }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Request User Permission to access the Microphone
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                                       int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The request is cancelled when grantResults is empty; that case and a denial both finish
        // the activity, and a grant continues into speaking the choices.
        switch (requestCode) {
            case PERMISSIONS_REQUEST_RECORD_AUDIO: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initializeSpeechRecognizerAndStart();

                } else {
                    finish();
                }
                return;
            }
        }
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }





    ///////////////////////////////////////////////////////////////////////////
    // Add Support for Fling Gestures
    ///////////////////////////////////////////////////////////////////////////
    class FlingGestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Every callback in this class acts on swipeImage, so it can only run after onCreate has
         * found that view.
         */
        private static final String DEBUG_TAG = "Gestures";
        private IChoiceListener choiceListener;

        public void setChoiceListener(IChoiceListener listener) {
            choiceListener = listener;
        }

        @Override
        public boolean onDown(MotionEvent event) {
            Log.d(DEBUG_TAG,"onDown: " + event.toString());
            swipeImage.reset();
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
            // Reset the swipe image view with new coordinates
            if (event1!=null && event2!=null)
            {
                swipeImage.setSwipeLeft((int)(event2.getX()-event1.getX()));
                swipeImage.setSwipeTop((int)(event2.getY()-event1.getY()));
                swipeImage.invalidate();
                // Removing the pending reset before posting it again means the image resets
                // SWIPE_TIMEOUT after the last scroll, not the first.
                swipeTimerHandler.removeCallbacks(swipeTimerRunnable);
                swipeTimerHandler.postDelayed(swipeTimerRunnable,SWIPE_TIMEOUT);
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent event) {
            Log.d(DEBUG_TAG, "onLongPress: " + event.toString());
            swipeImage.reset();
        }

        /**
         * The direction is logged even when setSwipeDirection refuses it, including diagonals (0).
         */
        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
            Log.d(DEBUG_TAG, "onFling: " + event1.toString() + event2.toString());
            int direction = getFlingDirection(event1.getX(), event1.getY(), event2.getX(), event2.getY());
            Log.d(DEBUG_TAG, "direction: " + direction);
            setSwipeDirection(direction,choiceListener);
            // Write out the swipe direction
            GameState.getInstance().logSwipe(direction);
            return true;
        }
    }

    /**
     * Get the fling direction
     */
    public static int getFlingDirection(float x1, float y1, float x2, float y2) {
        // 0: Diagonal
        // 1: Up
        // 2: Right
        // 3: Bottom
        // 4: Left
        float dx, dy, ratio = 0;
        // Screen y grows downward, so a positive dy is a move toward the bottom.
        int direction = 0;
        dx = x2 - x1;
        dy = y2 - y1;
        // Handle the obvious degenerate case
        if (dx == 0) {
            // With no horizontal movement, any dy that is not positive, including a tap with dy
            // equal to 0, counts as up.
            if (dy > 0) {
                direction = 3;
            } else {
                direction = 1;
            }
        } else {
            // The slope sorts the gesture. A slope strictly between 0.5 and 2 in size (roughly 27
            // to 63 degrees) is diagonal; anything else goes to the axis that moved more. For
            // example (0,0) to (100,100) has slope 1 and gives 0; (0,0) to (100,30) has slope 0.3
            // and gives 2; (0,0) to (10,-100) has slope -10 and gives 1.
            ratio = dy / dx;
            if (Math.abs(ratio) < 2.0F && Math.abs(ratio) > 0.5F) {
                direction = 0;
            } else if (Math.abs(dx) > Math.abs(dy)) {
                // A slope of exactly 0.5 falls outside the diagonal band and lands here because
                // |dx| is larger.
                if (dx > 0) { direction = 2; }
                else { direction = 4; }
            } else {
                // A slope of exactly 2 also falls outside the diagonal band and lands here, so it
                // is read as vertical.
                if (dy > 0) { direction = 3; }
                else { direction = 1; }
            }
        }
        return direction;
    }
}
