package com.zalsaria.global.orbitsaga;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

public class ProgressbarActivity extends Activity
{
    // the tag for the ProgressbarActivity
    public final static String PROGRESSBAR_TAG  = "ProgressBar";

    // the received result code
    public final static int RESULT_PROGRESSBAR_REQUESTED = 8001;

    private ProgressBar            mProgress; 

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The layout must be set before findViewById, or mProgress would be null.
        setContentView(R.layout.progressview); 
        mProgress = findViewById(R.id.progressbar); 

        mProgress.setIndeterminate(true);
        // The spinning bar shows as soon as the screen opens.
        mProgress.setVisibility(View.VISIBLE);

        // hide system's status bar and navigation bar
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        // IMMERSIVE_STICKY lets a swipe show the bars only briefly before they hide again by
        // themselves.
        getWindow().getDecorView().setSystemUiVisibility(uiOptions);

        Log.i(PROGRESSBAR_TAG,
              "onCreate() : ProgressBar created with indeterminate mode.");
    }

    @Override
    protected void onPause()
    {
        Log.i(PROGRESSBAR_TAG, "onPause()");
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        Log.i(PROGRESSBAR_TAG, "onResume()");
        super.onResume();
    }

    @Override
    protected void onStart()
    {
        Log.i(PROGRESSBAR_TAG, "onStart()");
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        Log.i(PROGRESSBAR_TAG, "onStop()");
        super.onStop();
    }

    // the back button is ignored while the progress bar is shown
    @Override
    public void onBackPressed () {
        // The press is swallowed, so the user cannot leave this screen with the back button.
        Log.i(PROGRESSBAR_TAG, "onBackPressed() : skipped, no back button.");
    }
};
