/*
 * Shows the results of a finished game from the shared GameState singleton: rank, score, a
 * death-count message and a stats breakdown. It also offers buttons to rate this app, open another
 * app's store listing, or close the screen. Both store buttons stop narration and try a market:
 * URI first, falling back to a web listing URL if no app handles that scheme. The OK button resets
 * and saves the game state, clears its listeners, then stops and shuts down the audio manager
 * before finishing.
 */
package com.cyvevia.walkerschoice;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class EndScreenActivity extends AppCompatActivity
        implements IStoryAudioListener {

    /**
     * Both singletons are shared with the rest of the app, so every value shown here is whatever
     * the game left in GameState.
     */
    StoryAudioManager audioManager = StoryAudioManager.getInstance();
    GameState gameState = GameState.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_end_screen);

        TextView txtRank = (TextView) findViewById(R.id.txtRank);
        TextView txtScore = (TextView) findViewById(R.id.txtScore);
        TextView txtDied = (TextView) findViewById(R.id.txtDied);
        TextView txtSurveyLink = (TextView) findViewById(R.id.txtSurveyLink);
        Button btnOk = (Button) findViewById(R.id.btnOk);
        Button btnRate = (Button) findViewById(R.id.btnRate);
        Button btnWC2 = (Button) findViewById(R.id.btnWizardsChoice2);

        txtRank.setText(gameState.getRank());

        String msgDie;
        // Picks the wording by count: 0 gives "never", 1 gives "once", and any other count is
        // spelled out, e.g. 3 gives "You died 3 times."
        switch (gameState.getNDied()){
            case 0: msgDie = "You never died!"; break;
            case 1: msgDie = "You only died once.";break;
            default: msgDie = "You died " + gameState.getNDied() + " times.";break;
        }

        txtScore.setText("Score: " + gameState.getPoints());
        txtDied.setText(msgDie);

        btnRate.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                audioManager.stopSpeaking();
                // The market: scheme asks an installed store app to open this app's own listing,
                // keyed by the package name.
                final Uri uri = Uri.parse("market://details?id=" + getPackageName());
                final Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                // NO_HISTORY keeps the store screen out of the back stack; MULTIPLE_TASK with
                // NEW_DOCUMENT opens it as a separate task.
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    // Reached when no installed activity handles market: URIs, so the same listing
                    // is opened in whatever handles web URLs.
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                }
            }
        });

        btnWC2 = (Button) findViewById(R.id.btnWizardsChoice2);
        btnWC2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                audioManager.stopSpeaking();
                // A hard-coded package id for another app's listing, used in both the market: and
                // web URIs below.
                String wizChoice2 = "com.delightgamesllc.wizardschoice2audio";

                final Uri uri = Uri.parse("market://details?id=" + wizChoice2);
                final Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + wizChoice2)));
                }
            }
        });


        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Order matters: resetting before store means the saved copy is the fresh state.
                // Audio is stopped before it is shut down, and all of this happens before
                // finish().
                gameState.reset();
                gameState.store(EndScreenActivity.this, "Wizard's Choice");
                gameState.clearListeners();
                audioManager.stopSpeaking();
                audioManager.shutDown();
                finish();
            }
        });

        // Without LinkMovementMethod the anchor in the HTML text would render but not respond to
        // taps.
        txtSurveyLink.setMovementMethod(LinkMovementMethod.getInstance());

        // API 24+ needs the flags argument; older releases only have the single-argument fromHtml.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            txtSurveyLink.setText(Html.fromHtml("Get Promo Code by filling out: " +
                    "<a href='" +
                    "https://www.surveymonkey.com/r/THLTQ2P" +
                    "'> 6-Question Survey </a>", Html.FROM_HTML_MODE_LEGACY));
        } else {
            txtSurveyLink.setText(Html.fromHtml("Get Promo Code by filling out: " +
                    "<a href='" +
                    "https://www.surveymonkey.com/r/THLTQ2P" +
                    "'> 6-Question Survey </a>"));
        }

        loadTables();
    }

    /**
     * Fills the score table. The morale row shows morale times GameState.MORALE_POINTS, and the
     * gold row shows gold at x1. The "x30" and "x1" labels are literal strings, so they must be
     * edited by hand if the multipliers change. The total row uses getPoints() rather than adding
     * the two rows together.
     */
    private void loadTables(){

        TextView txtStats = (TextView) findViewById(R.id.txtStats);
        txtStats.setText(String.format("Life: %d  Mana: %d  Gold: %d  Morale: %d",
                gameState.getLife(),
                gameState.getMana(),
                gameState.getGold(),
                gameState.getMorale()));

        TextView txtMoraleScore = (TextView) findViewById(R.id.txtMoraleScore);
        txtMoraleScore.setText(Integer.toString(gameState.getMorale()));

        TextView txtMoraleMult = (TextView) findViewById(R.id.txtMoraleMult);
        txtMoraleMult.setText("x30");

        TextView txtMoraleTotal = (TextView) findViewById(R.id.txtMoraleTotal);
        txtMoraleTotal.setText(Integer.toString(gameState.getMorale() * GameState.MORALE_POINTS));

        TextView txtGoldScore = (TextView) findViewById(R.id.txtGoldScore);
        txtGoldScore.setText(Integer.toString(gameState.getGold()));

        TextView txtGoldMult = (TextView) findViewById(R.id.txtGoldMult);
        txtGoldMult.setText("x1");

        TextView txtGoldTotal = (TextView) findViewById(R.id.txtGoldTotal);
        txtGoldTotal.setText(Integer.toString(gameState.getGold()));

        TextView txtTotal = (TextView) findViewById(R.id.txtTotal);
        txtTotal.setText(Integer.toString(gameState.getPoints()));
    }

    @Override
    public void onInitializationComplete(boolean success) {
        audioManager.continueReadingEnding();
    }

    @Override
    public void onStoryEnded() {
    }
}
