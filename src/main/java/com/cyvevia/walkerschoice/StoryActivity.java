/*
 * Runs the audio story screen. On creation it parses the story from a raw XML resource, restores
 * the saved game under STORY_TITLE, registers itself for game-state callbacks and starts the
 * text-to-speech manager, which begins reading once initialization reports success. Scene flow
 * runs through onSceneComplete: with fewer than two choices it advances or reads the ending,
 * otherwise it opens ChoiceActivity for a result. When a new scene arrives, onNewScene applies
 * that section's stat changes and speaks the scene. onStatusUpdated redraws the stats fragment and
 * saves state on the main thread. Walking mode binds GameService and runs a repeating timer.
 */
package com.cyvevia.walkerschoice;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

public class StoryActivity extends AppCompatActivity implements IStoryAudioListener, IStatusListener, FullStatsFragment.OnFragmentInteractionListener {

    /**
     * Key passed to gameState.retrieve and gameState.store, so it selects which saved game is
     * loaded and overwritten.
     */
    public static final String STORY_TITLE = "Wizard's Choice";
    private GameState gameState;
    private StoryData storyData;
    private boolean isActivityRunning = false;
    /**
     * Interval in milliseconds between timer ticks; timerRunnable reposts itself at this delay.
     */
    public static final int STEPS_REFRESH_TIME = 1000;
    /**
     * True while the pause button has stopped speech; restart, reread, scene completion and a
     * restart from the choice screen all set it back to false and restore the pause icon.
     */
    private boolean isPaused = false;

    // UI
    private FullStatsFragment frgFullStats;
    private TextView txtSteps;
    private TextView txtJumpToSection;
    private Button btnSkip;
    private ImageButton btnReread;
    private ImageButton btnPauseResume;
    private ImageButton btnHomeSettings;
    private Spinner spnSkipToScene;
    private StoryAudioManager audioManager;

    // Debug
    private Button btnFakeSteps;
    private Button btnSetLifeTo1;
    private Button btnAddMorale;
    private TextView txtStepsBar;
    private ProgressBar  pbSteps;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gameState = GameState.getInstance();
        storyData = StoryData.getInstance();
        audioManager = StoryAudioManager.getInstance();
        setContentView(R.layout.activity_story);
        frgFullStats = (FullStatsFragment)getSupportFragmentManager().findFragmentById(R.id.fullStats);
        txtSteps = (TextView) findViewById(R.id.txtSteps);
        txtJumpToSection = (TextView) findViewById(R.id.txtJumpToSection);
        btnSkip = (Button) findViewById(R.id.btnSkip);
        btnReread = (ImageButton) findViewById(R.id.btnReread);
        spnSkipToScene = (Spinner) findViewById(R.id.spnSkipToScene);
        btnFakeSteps = (Button) findViewById(R.id.btnFakeSteps);
        btnPauseResume = (ImageButton)findViewById(R.id.btnPauseResume);
        btnHomeSettings = (ImageButton)findViewById(R.id.btnHomeSettings);
        btnSetLifeTo1 = (Button)findViewById(R.id.btnSetLifeTo1);
        btnAddMorale = (Button)findViewById(R.id.btnAddMorale);
        pbSteps = (ProgressBar)findViewById(R.id.pbSteps);
        txtStepsBar = (TextView)findViewById(R.id.txtStepsBar);

        // Parsing comes before the spinner is filled from storyData.getSectionNames() and before
        // any callback reads the current section.
        storyData.parseXml(this, R.raw.wcv1);
        gameState.retrieve(this, StoryActivity.STORY_TITLE);  // Load current game state.
        // onDestroy calls clearListeners, which undoes this registration.
        gameState.addListener(this);

        btnSkip.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Speech is stopped before the skip is logged. A living player rewinds the
                // paragraph and completes the scene, which either advances or opens the choices.
                // With life at zero or below, the death message is spoken instead.
                StoryAudioManager.getInstance().stopSpeaking();
                gameState.logSkip();
                if (gameState.getLife() > 0) {
                    gameState.resetParagraph();
                    onSceneComplete();
                } else {
                    audioManager.speakDeath();
                }
            }
        });

        // Debug: adds fake steps
        btnFakeSteps.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                gameState.addFakeSteps(200);
            }
        });

        btnHomeSettings.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // The popup offers restart, settings and exit. Settings stops speech before
                // launching SettingsActivity so reading does not continue behind it.
                PopupMenu popup = new PopupMenu(StoryActivity.this, v);
                popup.getMenuInflater().inflate(R.menu.home_settings_menu,popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        boolean handled = true;
                        switch (item.getItemId()) {

                            case R.id.menu_restart:
                                requestRestartStory();
                                break;

                            case R.id.menu_reco:
                                audioManager.stopSpeaking();
                                Intent intent = new Intent(StoryActivity.this, SettingsActivity.class);
                                if (intent != null) {
                                    startActivity(intent);
                                }
                                break;

                            case R.id.menu_exit_story:
                                finish();
                                break;

                            default:
                                // Returning false for unknown ids reports the menu click as not
                                // consumed.
                                handled = false;
                                break;
                        }
                        return handled;
                    }
                });

                popup.show();
            }
        });

        btnPauseResume.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // isPaused true means speech is stopped, so this press resumes from the current
                // paragraph and shows the pause icon. Otherwise speech stops and the play icon
                // shows. The flag is flipped only after either branch.
                if (isPaused) {
                    btnPauseResume.setImageResource(R.drawable.pause);
                    audioManager.speakCurrentParagraph();
                    gameState.logEvent("play");
                } else {
                    btnPauseResume.setImageResource(R.drawable.play);
                    audioManager.stopSpeaking();
                    gameState.logEvent("pause");
                }
                isPaused = !isPaused;
            }
        });

        btnReread.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The confirmation appears only while the reread count is zero; rereadSection
                // increments that count, so later presses reread at once. Only the dialog path
                // logs reread_section.
                if (gameState.getNumReread() == 0) {
                    AlertDialog.Builder adBuilder = new AlertDialog.Builder(StoryActivity.this);
                    adBuilder.setMessage(getString(R.string.confirm_reread));
                    adBuilder.setPositiveButton("Reread scene", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            rereadSection();
                            gameState.logEvent("reread_section");
                        }
                    });
                    adBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog alertDialog = adBuilder.create();
                    alertDialog.show();
                }
                else
                {
                    rereadSection();
                }
            }
        });

        // The bar's maximum equals the steps threshold, so it fills as getNumStepsForBar
        // approaches STEPS_THRESHOLD.
        pbSteps.setMax(GameState.STEPS_THRESHOLD);
        pbSteps.setProgress(gameState.getNumStepsForBar());

        // Fill spinner to jump to different scenes
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item , storyData.getSectionNames());
        spnSkipToScene.setAdapter(adapter);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spnSkipToScene.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Setting an adapter makes a Spinner report an initial selection at position 0.
                // Ignoring position 0 keeps that event from changing the scene.
                if (position > 0) {
                    StoryAudioManager.getInstance().stopSpeaking();
                    gameState.setCurrentSceneIndex(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        btnSetLifeTo1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lowers life by one less than its current value, leaving exactly 1; for example,
                // life 5 decreases by 4 to 1.
                gameState.decreaseLife(gameState.getLife() - 1 );
            }
        });
        btnAddMorale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gameState.increaseMorale(3);
            }
        });

        // The threshold is initialized only when the stored value is negative, so a restored game
        // keeps its existing threshold.
        if (gameState.getNextStepsThreshold() < 0) {
            gameState.initializeNextStepsThreshold(this);
        }

        setSkipButtonText();
        isActivityRunning = true;

        // Mana is reset only when play starts at scene index 0.
        if (gameState.getCurrentSceneIndex() == 0)
            gameState.resetMana();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        gameState.setWalkingMode(false);
        if (gameState.isWalkingMode()) {
            bindService();
            startService(getIntent());
            timerHandler.postDelayed(timerRunnable, STEPS_REFRESH_TIME);
            txtStepsBar.setText(String.format(getString(R.string.steps_label), GameState.STEPS_THRESHOLD));

        }

        hideDebugging();
        btnFakeSteps.setVisibility(View.GONE);
        // An unset speechReco preference counts as true. Any exception from the permission check
        // is only logged, and setup continues below. On the early-return path, onStatusUpdated
        // still runs so the stats fragment is filled, but the title handling and audio
        // initialization below are skipped.
        if(sharedPref.getBoolean("speechReco", true) == true) {
            try {
                int permissionCheck = ContextCompat.checkSelfPermission(getApplicationContext(),
                        android.Manifest.permission.RECORD_AUDIO);
                Log.d("StoryActivity", "Trace 0 ");
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    Log.d("StoryActivity", "Trace 1 ");
                    // request permission
                    ActivityCompat.requestPermissions(this,
                            new String[]{android.Manifest.permission.RECORD_AUDIO},
                            PERMISSIONS_REQUEST_RECORD_AUDIO);
                    Log.d("StoryActivity", "Trace 2 ");
                    // Returning here skips TTS initialization; onRequestPermissionsResult does the
                    // initialization once the user answers.
                    onStatusUpdated();
                    return;

                }
            } catch (Exception ex) {
                Log.d("StoryActivity", "Trace 3 " + ex.getMessage() + "\n" + ex.getStackTrace());
            }
        }
        // Reached only when no microphone permission request was made above.
        AccessibilityManager am = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);
        if(am.isTouchExplorationEnabled())
        {
            setTitle("");
        }

        // Completion arrives in onInitializationComplete, which speaks the current paragraph on
        // success or shows a toast on failure.
        audioManager.Initialize(this, this);
        onStatusUpdated();
    }

    private void hideDebugging() {
        btnFakeSteps.setVisibility(View.GONE);
        txtJumpToSection.setVisibility(View.GONE);
        spnSkipToScene.setVisibility(View.GONE);
        btnAddMorale.setVisibility(View.GONE);
        btnSetLifeTo1.setVisibility(View.GONE);
    }

    /**
     * On confirm, steps, game state and the bar counter are reset and speech stops.
     * onSceneComplete then moves on from the reset scene, and onStatusUpdated redraws the stats
     * and saves them. Cancel only closes the dialog.
     */
    private void requestRestartStory()
    {
        AlertDialog.Builder adBuilder = new AlertDialog.Builder(this);
        adBuilder.setMessage(getString(R.string.confirm_restart));
        adBuilder.setPositiveButton("Restart", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                gameState.resetSteps();
                gameState.reset();
                audioManager.stopSpeaking();
                gameState.resetNumStepsForBar();
                isPaused = false;
                btnPauseResume.setImageResource(R.drawable.pause);
                onSceneComplete();
                onStatusUpdated();
                gameState.logRestart();
            }
        });
        adBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alertDialog = adBuilder.create();
        alertDialog.show();
    }

    /**
     * Stopping first keeps the new reading from overlapping the old one. The paragraph is rewound
     * before speaking so the scene restarts from its beginning, and the reread count is
     * incremented last.
     */
    private void rereadSection()
    {
        audioManager.stopSpeaking();
        gameState.resetParagraph();
        audioManager.speakCurrentParagraph();
        isPaused = false;
        btnPauseResume.setImageResource(R.drawable.pause);
        gameState.increaseNumReread();
    }


    /* SPEECH RECOGNITION / MICROPHONE PERMISSION HANDLING */
    private static final int PERMISSIONS_REQUEST_RECORD_AUDIO = 1;

    /**
     * Only request code 1, the microphone request from onCreate, is handled. A grant repeats the
     * audio initialization that onCreate skipped. Without walking mode the step text is hidden. A
     * denial or cancelled request shows a message instead.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case PERMISSIONS_REQUEST_RECORD_AUDIO:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted. Initialize the text to speech engine again.
                    audioManager.Initialize(this, this);

                    if (gameState.isWalkingMode()) {
                        bindService();
                        startService(getIntent());
                        timerHandler.postDelayed(timerRunnable, STEPS_REFRESH_TIME);
                    }
                    else
                    {
                        if (txtSteps != null)
                            txtSteps.setVisibility(View.GONE);
                    }
                    hideDebugging();

                } else {
                    // permission denied. Disable the functionality that depends on this permission.

                    AlertDialog.Builder adBuilder = new AlertDialog.Builder(this);
                    adBuilder.setMessage(getString(R.string.voice_input_off));
                    adBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(StoryActivity.this);
                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.putBoolean("speechReco", false);
                            // commit writes the preference synchronously; with speechReco false,
                            // later onCreate calls skip the permission check entirely.
                            editor.commit();
                            audioManager.Initialize(StoryActivity.this, StoryActivity.this);
                        }
                    });
                    // Dismissing the message with Back still starts the story audio.
                    adBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            // Back-dismissal and OK both end in audio initialization, so the story
                            // starts reading either way.
                            audioManager.Initialize(StoryActivity.this, StoryActivity.this);
                        }
                    });
                    AlertDialog alertDialog = adBuilder.create();
                    alertDialog.show();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActivityRunning = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActivityRunning = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        isActivityRunning = false;
    }


    /**
     * The service is stopped with the same launch intent that startService received. Unbinding
     * happens only if a bind succeeded, and the timer is removed so it stops reposting. Clearing
     * listeners stops gameState from calling into this destroyed activity. Speech is shut down
     * only while the story is not at its end.
     */
    @Override
    protected void  onDestroy()
    {
        super.onDestroy();
        stopService(getIntent());
        unbindService();
        timerHandler.removeCallbacks(timerRunnable);

        gameState.clearListeners();
        if (!gameState.isAtEnd()) {
            audioManager.stopSpeaking();
            audioManager.shutDown();
        }
    }

    @Override
    public void onInitializationComplete(boolean success) {
        if (success) {
            audioManager.speakCurrentParagraph();
        } else {
            Toast.makeText(this, "Can't initialize text to speech", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onStatusUpdated() {
        // Posting to the main looper keeps the fragment update and the save on the UI thread,
        // whichever thread calls this.
        Handler mainHandler = new Handler(getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                frgFullStats.setValues(gameState.getMana(), gameState.getLife(), gameState.getMorale(), gameState.getGold());
                gameState.store(StoryActivity.this, StoryActivity.STORY_TITLE);  // Save current game state.
            }
        };
        mainHandler.post(myRunnable);
    }


    @Override
    public void onStoryEnded() {
        // Immediate end of story
        Intent intent = new Intent();
        // The finished extra tells the launching activity that the story reached its end.
        intent.putExtra("finished", true);
        setResult(RESULT_OK, intent);
        gameState.logStoryEnded();
        finish();
    }


    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    @Override
    public void onSceneComplete() {
        // Fewer than two choices means the scene continues linearly. If nextScene returns false
        // there is no following scene, so the ending is read. Two or more choices launch
        // ChoiceActivity with request code 1, whose result onActivityResult handles.
        if (gameState.getCurrentSection().choices.size() < 2) {
            if (!gameState.nextScene()) {
                audioManager.startReadingEnding();
            }
        } else {
            Intent intent = new Intent(this, ChoiceActivity.class);
            if (intent != null) {
                startActivityForResult(intent, 1);
            }
        }
        isPaused = false;
        btnPauseResume.setImageResource(R.drawable.pause);
        // State is saved after every scene completion, including the case that opens the choice
        // screen.
        gameState.store(StoryActivity.this, StoryActivity.STORY_TITLE);  // Save current game state.
    }

    @Override
    public void onNewScene(boolean updateStats) {
            StoryData.StorySection currentSection = gameState.getCurrentSection();
            if (updateStats) {
                if (currentSection.manaDown > 0) {
                    gameState.decreaseMana(currentSection.manaDown);
                }
                if (currentSection.manaUp > 0 && !gameState.isWalkingMode()) {
                    gameState.increaseMana(currentSection.manaUp);
                }
                if (currentSection.lifeDown > 0) {
                    gameState.decreaseLife(currentSection.lifeDown);
                }
                if (currentSection.lifeUp > 0  && !gameState.isWalkingMode()) {
                    gameState.increaseLife(currentSection.lifeUp);
                }
                if (currentSection.moraleUp > 0) {
                    gameState.increaseMorale(currentSection.moraleUp);
                }
                if (currentSection.moraleDown > 0 && !gameState.isWalkingMode()) {
                    gameState.decreaseMorale(currentSection.moraleDown);
                }
                if (currentSection.goldUp > 0) {
                    gameState.increaseGold(currentSection.goldUp);
                }
            }
            setSkipButtonText();
            gameState.logNewSection(currentSection.name);
        try {
            Thread.sleep(StoryAudioManager.SCENE_DELAY);
            audioManager.speakCurrentParagraph();
        }
        catch (InterruptedException e) {
                Log.d("StoryActivity", e.getMessage());
            }
        }

    /**
     * The label depends on the section's choice count, matching the test in onSceneComplete. It is
     * posted to the main looper because onNewScene may call it.
     */
    private void setSkipButtonText() {
        Handler mainHandler = new Handler(getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                if (gameState.getCurrentSection().choices.size() < 2) {
                    btnSkip.setText(getString(R.string.skip_to_next_scene));
                } else {
                    btnSkip.setText(getString(R.string.skip_to_choices));
                }
            }
        };
        mainHandler.post(myRunnable);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 1 comes from onSceneComplete. The restart extra resets game state as the
        // restart dialog does, but sets the skip label and speaks directly rather than completing
        // a scene. The exit extra finishes the activity; both extras can apply to one result.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                if (data.getBooleanExtra("restart", false)) {
                    gameState.resetSteps();
                    gameState.reset();
                    audioManager.stopSpeaking();
                    gameState.resetNumStepsForBar();
                    isPaused = false;
                    btnPauseResume.setImageResource(R.drawable.pause);
                    btnSkip.setText(getString(R.string.skip_to_next_scene));
                    audioManager.speakCurrentParagraph();
                }
                if (data.getBooleanExtra("exit", false)) {
                    finish();
                }
            }
        }
    }

    /****** Walking mode stuff */
    private ServiceConnection gameServiceConnection = new ServiceConnection() {

        // The binder yields the service, which is then initialized with the application context
        // rather than the activity.
        public void onServiceConnected(ComponentName className, IBinder service) {
            gameService = ((GameService.GameServiceBinder) service).getService();
            gameService.Initialize(getApplicationContext());
        }

        public void onServiceDisconnected(ComponentName className) {
            // gameService stays null until the connection succeeds and again after a disconnect.
            gameService = null;
        }
    };

    private GameService gameService;
    Handler timerHandler = new Handler();
    /**
     * Reposts itself every STEPS_REFRESH_TIME milliseconds until onDestroy removes the callbacks.
     * The handler uses the looper of the thread that constructs the activity.
     */
    Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            onTimerFired();
            timerHandler.postDelayed(this, STEPS_REFRESH_TIME);
        }
    };

    void onTimerFired() {
    }
    /**
     * Set only from the result of bindService. Unbinding a connection that was never bound throws
     * IllegalArgumentException, so unbindService checks this first.
     */
    private boolean isBoundToService;

    void bindService() {
        // BIND_AUTO_CREATE creates the service if it is not running; a false result leaves
        // isBoundToService false.
        boolean success = bindService(new Intent(this, GameService.class), gameServiceConnection, Context.BIND_AUTO_CREATE);
        Log.d("ServiceConnection","success:" + Boolean.toString(success));
        isBoundToService = success;
    }

    void unbindService() {
        if(isBoundToService) {
            unbindService(gameServiceConnection);
            isBoundToService = false;
        }
    }
}
