/*
 * Serves as the app's home screen. onCreate wires buttons to open the story, this app's store page
 * or another app's store page, and shows the version, the speech-recognition setting and a
 * tappable survey link. It also passes the analytics setup and the step-counter availability to
 * the GameState singleton. The story is started for a result, and onActivityResult opens the end
 * screen only when the returned intent has a true "finished" extra. A small private file holds a
 * serialized Boolean so that later launches can tell the first run apart.
 */
package com.cyvevia.walkerschoice;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    // texts
    public static final String SURVEY_HTML = "Get Promo Code by filling out: <a href='https://www.surveymonkey.com/r/SURVEY_ID'> 6-Question Survey </a>";

    // General
    private static final int FINISHED = 1;
    /**
     * Shown as "Version: 1.12" in txtVersion; it is a literal, so it must be edited by hand to
     * match a release.
     */
    private static final String VERSION_CODE = "1.12";
    /**
     * Name of a file in app-private storage that holds one serialized Boolean.
     */
    private static final String FIRST_TIME_DATA = "FirstTime";
    /**
     * Package id of another app, used only to build the store links opened by btnWC2.
     */
    public static final String WIZARDS_CHOICE_2_ID = "com.example.wizardschoice2audio";

    // Views
    private Button btnWC1;
    private Button btnWC2;
    private Button btnRate;
    private TextView txtVersion;
    private TextView txtVoiceInfo;
    private TextView txtSurveyLink;
    private ImageButton imgButtonIllustration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // start creating activity and view
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // find views
        btnWC1 = (Button) findViewById(R.id.btnWC1);
        txtVersion = (TextView) findViewById(R.id.txtVersion);
        txtVoiceInfo = (TextView) findViewById(R.id.txtVoiceInstructions);
        txtSurveyLink = (TextView) findViewById(R.id.txtSurveyLink);
        imgButtonIllustration = (ImageButton) findViewById(R.id.imgButtonIllustration);
        btnRate = (Button) findViewById(R.id.btnRate);

        btnRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The market: scheme needs an installed store app; when no activity handles it,
                // startActivity throws ActivityNotFoundException and the catch opens the web store
                // page instead.
                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                // NO_HISTORY keeps the store screen out of the back stack once the user leaves it,
                // and NEW_DOCUMENT with MULTIPLE_TASK opens it in its own task rather than on top
                // of this activity.
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                }
            }
        });

        // add listener to Audio Book button
        btnWC1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // go to Story Activity
                goToStoryActivity();
            }
        });

        imgButtonIllustration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // go to Story Activity
                goToStoryActivity();
            }
        });

        // find button
        btnWC2 = (Button) findViewById(R.id.btnWizardsChoice2);
        // Same market-then-web fallback as the rate button, but it targets WIZARDS_CHOICE_2_ID
        // instead of this app's own package.
        btnWC2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // open google store
                Uri uri = Uri.parse("market://details?id="+WIZARDS_CHOICE_2_ID);
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id="+WIZARDS_CHOICE_2_ID)));
                }
            }
        });

        // get version text
        txtVersion.setText("Version: " + VERSION_CODE);

        // set the current option for voice recognition
        String sVoiceText;
        // Defaults to true when the "speechReco" key has never been written, so a fresh install
        // shows the voice-on text.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("speechReco", true))
            sVoiceText = getString(R.string.voice_on);
        else
            sVoiceText = getString(R.string.voice_off);
        // display current voice setting
        txtVoiceInfo.setText(sVoiceText);

        // set title
        setTitle("Wizard's Choice 1: Audio Version");

        // set the text for the survey link
        txtSurveyLink.setMovementMethod(LinkMovementMethod.getInstance()); // make it clickable
        // Html.fromHtml(String) is deprecated from API 24 (N), so newer devices pass
        // FROM_HTML_MODE_LEGACY. Both paths give a Spanned whose link span is made tappable by the
        // LinkMovementMethod set above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            txtSurveyLink.setText(Html.fromHtml(SURVEY_HTML, Html.FROM_HTML_MODE_LEGACY));
        } else {
            txtSurveyLink.setText(Html.fromHtml(SURVEY_HTML));
        }

        // initialize analytics
        GameState.getInstance().initializeAnalytics(this);
        // Sensor availability is checked again on each onCreate, not cached across launches.
        GameState.getInstance().setHasStepSensor(checkForStepCounter());

        // check if it is the first time the user runs the app
        boolean isFirstTime = checkIfFirstTime();
        // The read must come before the write. The first launch finds no file, gets true and
        // stores false, and later launches read false and skip the write.
        if (isFirstTime) {
            storeNotFirstTime();
        }
    }

    /**
     * Shared by the audio-book button and the illustration. Starting the story for a result with
     * FINISHED is what lets onActivityResult decide whether to show the end screen.
     */
    private void goToStoryActivity() {
        Intent storyIntent = new Intent(this, StoryActivity.class);
        if (storyIntent != null) {
            startActivityForResult(storyIntent, FINISHED);
        }
    }

    /**
     * Queries only Sensor.TYPE_STEP_COUNTER; an empty sensor list gives false.
     */
    private boolean checkForStepCounter() {
        boolean stepDetectionAvailable = false;

        // test whether device has step counter
        SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        List<Sensor> stepDetectorSensors = sensorManager.getSensorList(Sensor.TYPE_STEP_COUNTER);
        if(stepDetectorSensors.size() > 0){
            stepDetectionAvailable = true;
        }

        return stepDetectionAvailable;
    }

    // Checks if the app runs for the first time
    private boolean checkIfFirstTime()
    {
        boolean isFirstTime;
        try {
            // open current data, if data not found -> it's first time
            FileInputStream fis = openFileInput(FIRST_TIME_DATA);
            ObjectInputStream ois = new ObjectInputStream(fis);
            // read the stored flag
            isFirstTime = (Boolean) ois.readObject();
            ois.close();
            fis.close();
        } catch (IOException | ClassNotFoundException e) {
            // stored flag not found
            isFirstTime = true;
        }
        return isFirstTime;
    }

    private void storeNotFirstTime() {
        FileOutputStream fos;
        try {
            // MODE_PRIVATE replaces any existing file. false is autoboxed to a Boolean, which
            // checkIfFirstTime casts back. A failed write is only logged, so the next launch is
            // again treated as a first run.
            fos = openFileOutput(FIRST_TIME_DATA, Context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(false); // no longer first time
            os.close();
            fos.close();
        } catch (IOException ex) {
            Log.d("MainActivity", "Can't store isFirstTime: "+ex.getMessage());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // data is null when the story returns without setting a result intent, for example after
        // Back, and then nothing opens. requestCode and resultCode are not checked.
        if (data != null) {
            // if finished story go to EndScreen Activity
            if (data.getBooleanExtra("finished", false) == true) {
                Intent endIntent = new Intent(this, EndScreenActivity.class);
                if (endIntent != null) {
                    startActivity(endIntent);
                }
            }
        }
    }
}
