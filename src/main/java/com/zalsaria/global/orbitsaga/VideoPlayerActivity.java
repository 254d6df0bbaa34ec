/*
 * Plays one video file full screen and hands control back to ScarletNativeActivity when it ends.
 * onCreate builds a MediaPlayer, reads the path from the "FILE" extra and prepares it
 * synchronously. The surface callbacks attach the display and pause or resume playback. onPrepared
 * resizes the SurfaceView to fit the screen at the video's aspect ratio, then starts playback.
 * Completion, a tap, the back button and a load failure each call notifyGameEventVideoPlayerReturn
 * and then finish.
 */
package com.zalsaria.global.orbitsaga;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;

public class VideoPlayerActivity extends Activity implements View.OnTouchListener,
                                                             MediaPlayer.OnCompletionListener,
                                                             MediaPlayer.OnPreparedListener,
                                                             SurfaceHolder.Callback
{
    /**
     * Set to null only in onDestroy; the other exit paths release it but leave the reference in
     * place.
     */
    MediaPlayer       mVideoPlayer;
    SurfaceView       mVideoSurfaceView;
    SurfaceHolder     mVideoSurfaceHolder;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // hide system's status bar and prevent it from re-displaying
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow().getDecorView().setSystemUiVisibility(uiOptions);

        setContentView(R.layout.videoview);

        mVideoSurfaceView   = findViewById(R.id.videoplayer);
        // A tap on the video surface skips playback through onTouch.
        mVideoSurfaceView.setOnTouchListener(this);

        mVideoSurfaceHolder = mVideoSurfaceView.getHolder();
        // Push-buffer surfaces are what older Android versions need for MediaPlayer output; newer
        // versions pick the type automatically.
        mVideoSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // The player cannot draw until surfaceCreated hands it this holder.
        mVideoSurfaceHolder.addCallback(this);

        mVideoPlayer = new MediaPlayer();
        mVideoPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mVideoPlayer.setOnCompletionListener(this);
        mVideoPlayer.setOnPreparedListener(this);

        String filepath = this.getIntent().getStringExtra("FILE");
        Log.i("VideoPlayer",
              "OnCreate() - to open video file: " + filepath);

        try {
            mVideoPlayer.setDataSource(filepath);
            // prepare() blocks until the player is ready, so onCreate takes longer for larger
            // files.
            mVideoPlayer.prepare();
        }
        catch ( IOException e ) {
            Log.e( "VideoPlayer",
                   "OnCreate() - IOException occurred after MediaPlayer.setDataSource() and MediaPlayer.prepare().");

            // skip video playing, and exit the activity
            ScarletNativeActivity.notifyGameEventVideoPlayerReturn();
            // finish() does not leave onCreate, so the closing log line below still runs after a
            // failure.
            finish();
        }
        catch ( Exception e ) {
            Log.e( "VideoPlayer",
                   "OnCreate() - Exception occurred after MediaPlayer.setDataSource() and MediaPlayer.prepare().");

            // skip video playing, and exit the activity
            ScarletNativeActivity.notifyGameEventVideoPlayerReturn();
            finish();
        }

        Log.i("VideoPlayer",
              "OnCreate() - load video file and start.");
    }

    @Override
    public void onDestroy()
    {
        Log.i("VideoPlayer", "onDestroy()");
        super.onDestroy();

        // The null check keeps a later call from touching a player that has already been cleared
        // here.
        if ( mVideoPlayer != null ) {
            mVideoPlayer.release();
            mVideoPlayer = null;
        }
    }

    @Override
    public void onPrepared( MediaPlayer player )
    {
        Log.i("VideoPlayer",
              "onPrepared() - ready to start playing video.");

        int videoWidth      = player.getVideoWidth();
        int videoHeight     = player.getVideoHeight();
        // Width over height, for example 1920x1080 gives 1.78.
        float videoProportion  = (float) videoWidth / (float) videoHeight;

        //Get the size of the screen
        int screenWidth       = getWindowManager().getDefaultDisplay().getWidth();
        int screenHeight      = getWindowManager().getDefaultDisplay().getHeight();
        float screenProportion = (float) screenWidth / (float) screenHeight;

        //Get the SurfaceView layout parameters
        ViewGroup.LayoutParams lp = mVideoSurfaceView.getLayoutParams();
        // Whichever ratio is wider decides the fitted side. A 1920x1080 video on a 1280x800 screen
        // (1.78 > 1.6) gets width 1280 and height 1080*1280/1920 = 720.
        if (videoProportion > screenProportion)
        {
            lp.width    = screenWidth;
            lp.height   = (int) ((float) videoHeight * screenWidth / videoWidth);
        } else {
            // A narrower video fills the height instead. A 640x480 video on 1280x800 (1.33 < 1.6)
            // gets height 800 and width 640*800/480 = 1066.
            lp.width  = (int) ((float) videoWidth * screenHeight / videoHeight);
            lp.height = screenHeight;
        }
        mVideoSurfaceView.setLayoutParams(lp);

        Log.i("VideoPlayer",
              "onPrepared() - screen size=[" + screenWidth + ", " + screenHeight + "].");
        Log.i("VideoPlayer",
              "onPrepared() - video size=[" + videoWidth + ", " + videoHeight + "].");
        Log.i("VideoPlayer",
              "onPrepared() - scaled video size=[" + lp.width + ", " + lp.height + "].");

        player.start();
    }

    @Override
    public void onCompletion( MediaPlayer mp )
    {
        // The player is released as soon as playback ends, before the activity finishes.
        mp.release();
        Log.i("VideoPlayer", "onCompletion()");

        // exit the activity
        ScarletNativeActivity.notifyGameEventVideoPlayerReturn();
        finish();
    }

    /* callback functions for SurfaceHolder.Callback */
    public void surfaceChanged(SurfaceHolder holder,
                               int format,
                               int width,
                               int height)
    {
        Log.i("VideoPlayer", "surfaceChanged()");
    }

    public void surfaceCreated(SurfaceHolder holder) {
        Log.i("VideoPlayer", "surfaceCreated()");
        if ( mVideoPlayer != null ) {

            Log.i("VideoPlayer",
                  "MediaPlayer.setDisplay() for MediaPlayer handler.");
            // The display is attached here, not in onCreate, because the surface only exists once
            // this callback runs.
            mVideoPlayer.setDisplay(holder);
            // Goes on from where surfaceDestroyed paused it.
            mVideoPlayer.start();
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i("VideoPlayer", "surfaceDestroyed()");
        // Paused while the app is in the background; exit paths and onDestroy have released it.
        if ( mVideoPlayer != null && !isFinishing() ) {
            mVideoPlayer.pause();
        }
    }
    /* end of the callback functions for SurfaceHolder.Callback */

    /* callbacks for View.OnTouchListener */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean b_ret = false;
        // Only the release of a touch skips playback; other touch actions return false.
        if (event.getAction() == MotionEvent.ACTION_UP)
        {
            Log.i("VideoPlayer",
                  "onTouch() - to skip video playing.");

            if ( mVideoPlayer != null ) {
                mVideoPlayer.release();
            }

            // skip video playing, and exit the activity
            ScarletNativeActivity.notifyGameEventVideoPlayerReturn();
            finish();

            // true reports the tap as handled.
            b_ret = true;
        }
        return b_ret;
    }
    /* end of the callbacks for View.OnTouchListener */

    @Override
    public void onBackPressed () {
        Log.i("VideoPlayer",
              "onBackPressed() called. Release video player.");

        // Back skips playback instead of just closing, so the game is still told the video has
        // ended.
        if ( mVideoPlayer != null ) {
            mVideoPlayer.release();
        }


        // skip video playing, and exit the activity
        ScarletNativeActivity.notifyGameEventVideoPlayerReturn();
        finish();
    }
};
