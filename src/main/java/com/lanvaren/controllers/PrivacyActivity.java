/*
 * Shows the privacy policy in a WebView under a custom toolbar whose navigation button closes the
 * screen. onCreate starts crash reporting and records an analytics view before setting the layout,
 * then picks the page language from the device locale. onPause and onResume set the
 * MainActivity.active flag and report app deactivation and activation to the app events logger;
 * any exception from the logger is logged, not thrown.
 */
package com.lanvaren.controllers;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.lanvaren.R;
import com.lanvaren.manager.AnalyticsLanvaren;
import com.lanvaren.manager.CrashlyticsLanvaren;
import com.facebook.AppEventsLogger;

import java.util.Locale;

public class PrivacyActivity extends AppCompatActivity{
    private Toolbar toolbar;
    private TextView toolbarTitle;
    private ActionBar supportActionBar;
    private WebView webView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shared static flag set to true here and cleared in onPause.
        MainActivity.active = true;
        CrashlyticsLanvaren crashlyticsLanvaren = new CrashlyticsLanvaren();
        crashlyticsLanvaren.startFabric(getApplicationContext());
        AnalyticsLanvaren analyticsLanvaren = new AnalyticsLanvaren();
        analyticsLanvaren.trakerView(this.getApplication(), getResources().getString(R.string.privacy_police_analytics));
        setContentView(R.layout.activity_privacy);
        setToolbar();
        webView = (WebView) findViewById(R.id.webView);
        // Locale.getLanguage gives a lowercase code: "it" loads the Italian page, and every other
        // language loads the English one.
        String language = Locale.getDefault().getLanguage();

        if(language.equals("it")) {
            webView.loadUrl("http://www.app-host.example/privacy_app.php?lang=it");
        }else
            webView.loadUrl("http://www.app-host.example/privacy_app.php?lang=en");

    }

    @Override
    public void onPause() {
        super.onPause();
        MainActivity.active = false;

        try {
            // Any exception from the events logger is caught and logged so it cannot interrupt the
            // pause.
            AppEventsLogger.deactivateApp(this);
        } catch (Exception e) {
            Log.d(getClass().getName(), "ERROR FACEBOOK ADS");
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        try {
            AppEventsLogger.activateApp(this);
        } catch (Exception e) {
            Log.d(getClass().getName(), "ERROR FACEBOOK ADS");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any menu, so the toolbar shows no option items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    private void setToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        toolbarTitle = (TextView) findViewById(R.id.centeredTitleToolbar);
        // The title goes on the centered TextView, while setDisplayShowTitleEnabled(false) below
        // hides the action bar's own title so only one title appears.
        toolbarTitle.setText("Privacy");
        setSupportActionBar(toolbar);
        toolbar.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        supportActionBar = getSupportActionBar();
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        supportActionBar.setDisplayShowTitleEnabled(false);
        // The up arrow finishes this Activity instead of navigating to a parent screen.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

}
