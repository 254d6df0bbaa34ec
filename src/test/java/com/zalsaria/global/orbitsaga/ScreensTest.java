/*
 * Drives the game's helper screens (a progress spinner, a video player and an in-game web page)
 * under Robolectric. Each test calls the launched game activity, takes the intent it recorded as
 * started, builds that screen from the intent, and checks both the screen and what reaches the
 * game. Host.launch supplies a fresh game activity before every test. play gives ShadowMediaPlayer
 * a decoder size and either file info or a failure before the game opens the file. openPage leaves
 * its intent on record so that a result can be handed back to the game later.
 */
package com.zalsaria.global.orbitsaga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityClient;
import android.app.IActivityClientController;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private ScarletNativeActivity game;

    @Before
    public void launch() throws Exception {
        game = Host.launch();
    }

    @Test
    public void progressBarSpinsIgnoresBackAndEndClosesIt() {
        game.startIndeterminateProgressBar();
        // The progress screen is started for a result, so it is taken from the for-result record
        // and its request code is checked first.
        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(ProgressbarActivity.RESULT_PROGRESSBAR_REQUESTED, started.requestCode);
        ProgressbarActivity screen = Robolectric.buildActivity(ProgressbarActivity.class, started.intent).setup().get();
        ProgressBar bar = screen.findViewById(R.id.progressbar);
        assertTrue(bar.isIndeterminate());
        assertEquals(View.VISIBLE, bar.getVisibility());

        // Back is swallowed, so the screen has to stay open until the game ends the spinner.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());

        // The system closes the screen that was started for the request code the game names.
        List<Object> closed = new ArrayList<>();
        // setActivityClientController returns the controller it replaces. The proxy answers every
        // call with null and records the third argument of finishSubActivity, which is the request
        // code.
        IActivityClientController system = ActivityClient.setActivityClientController((IActivityClientController)
                Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IActivityClientController.class },
                        (proxy, method, args) -> {
                            if (method.getName().equals("finishSubActivity")) {
                                closed.add(args[2]);
                            }
                            return null;
                        }));
        game.endIndeterminateProgressBar();
        // The earlier controller is put back straight after the call, so later activity calls in
        // this process reach it again.
        ActivityClient.setActivityClientController(system);
        // A single entry means the game asked once to finish its sub-activity, naming that code.
        assertEquals(List.of(8001), closed);
    }

    /** Opens the video as the game does, the decoder knowing the file as width x height, or failing on it. */
    private VideoPlayerActivity play(int width, int height, boolean playable) {
        String path = "/sdcard/opening.mp4";
        // Media info and failures are looked up by this data source, so it must be built from the
        // same path the game is given.
        DataSource source = DataSource.toDataSource(path);
        if (playable) {
            ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(5000, 0));
        } else {
            // Setting this path as a data source throws this IOException instead of preparing the
            // file.
            ShadowMediaPlayer.addException(source, new IOException("unreadable"));
        }
        // Runs as each MediaPlayer is created and writes the shadow's videoWidth and videoHeight
        // fields, so the player reports the chosen size.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            ReflectionHelpers.setField(shadow, "videoWidth", width);
            ReflectionHelpers.setField(shadow, "videoHeight", height);
        });
        game.openAndPlayVideo(path);
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(path, started.getStringExtra("FILE"));
        VideoPlayerActivity screen = Robolectric.buildActivity(VideoPlayerActivity.class, started).setup().get();
        Host.settle();
        return screen;
    }

    /**
     * A screen that went back to the game has released its player (state END), is finishing, and
     * Host.game() holds the return notification.
     */
    private void assertReturned(VideoPlayerActivity screen, MediaPlayer player) {
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertTrue(screen.isFinishing());
        assertTrue(Host.game().contains("nativeNotifyVideoPlayerReturn()"));
    }

    @Test
    public void videoPlaysFittedAndCompletionReturnsToGame() {
        VideoPlayerActivity screen = play(1280, 720, true);
        MediaPlayer player = screen.mVideoPlayer;
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        Display display = screen.getWindowManager().getDefaultDisplay();
        ViewGroup.LayoutParams lp = screen.mVideoSurfaceView.getLayoutParams();
        // A wide video takes the full display width, and its height keeps the aspect ratio by
        // integer division. On a display 480 pixels wide, 720 * 480 / 1280 = 270.
        assertEquals(display.getWidth(), lp.width);
        assertEquals(720 * display.getWidth() / 1280, lp.height);

        shadowOf(player).invokeCompletionListener();
        assertReturned(screen, player);
    }

    @Test
    public void tallVideoFillsHeightAndTapBackOrFailureReturn() {
        VideoPlayerActivity screen = play(720, 1280, true);
        Display display = screen.getWindowManager().getDefaultDisplay();
        assertEquals(display.getHeight(), screen.mVideoSurfaceView.getLayoutParams().height);
        MediaPlayer player = screen.mVideoPlayer;
        // A touch-down alone leaves the video running; only the touch-up that follows closes it.
        screen.mVideoSurfaceView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertFalse(screen.isFinishing());
        screen.mVideoSurfaceView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        assertReturned(screen, player);

        screen = play(1280, 720, true);
        player = screen.mVideoPlayer;
        screen.onBackPressed();
        assertReturned(screen, player);

        screen = play(1280, 720, false);
        assertTrue(screen.isFinishing());
        // There are three notifications, one each for the tap, the back press and the unreadable
        // file, because Host.game() keeps collecting across the three screens.
        assertEquals(3, Host.game().stream().filter("nativeNotifyVideoPlayerReturn()"::equals).count());
    }

    @Test
    public void videoGoesOnWhenTheAppReturnsFromBackground() {
        VideoPlayerActivity screen = play(1280, 720, true);
        MediaPlayer player = screen.mVideoPlayer;
        // The system takes the surface away while the app is in the background and gives a new one on return.
        SurfaceHolder holder = screen.mVideoSurfaceHolder;
        // Each registered callback is told the surface is gone and then that it is back. The
        // player pauses on every loss and plays again after the last return.
        for (SurfaceHolder.Callback callback : shadowOf(screen.mVideoSurfaceView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceDestroyed(holder);
            assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).getState());
            callback.surfaceCreated(holder);
        }
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertFalse(screen.isFinishing());
    }

    /** Opens the in-game page as the game does. */
    private WebViewActivity openPage(String url) {
        game.openInGameUrl(url);
        // peek leaves the intent on record, so the test can later take it with
        // getNextStartedActivityForResult and hand the page's result back.
        ShadowActivity.IntentForResult started = shadowOf(game).peekNextStartedActivityForResult();
        assertEquals(WebViewActivity.RESULT_HOST_REQUESTED, started.requestCode);
        return Robolectric.buildActivity(WebViewActivity.class, started.intent).setup().get();
    }

    @Test
    public void inGamePageHandsOrbitLinkToGame() {
        WebViewActivity page = openPage("https://example.org/news");
        WebView view = page.findViewById(R.id.mybrowser);
        assertEquals("https://example.org/news", shadowOf(view).getLastLoadedUrl());

        // An orbit link finishes the page with a result code equal to its request code.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "orbit://shop?item=7");
        assertTrue(page.isFinishing());
        assertEquals(WebViewActivity.RESULT_HOST_REQUESTED, shadowOf(page).getResultCode());
        // receiveResult hands the page's result to the game activity as the system would, and the
        // check below then finds the link in Host.game().
        shadowOf(game).receiveResult(shadowOf(game).getNextStartedActivityForResult().intent,
                shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        assertTrue(Host.game().contains("nativeHostRequest(orbit://shop?item=7)"));
    }

    @Test
    public void inGamePageLoadsOtherLinksInPlaceAndCloseButtonCloses() {
        WebViewActivity page = openPage("https://example.org/news");
        WebView view = page.findViewById(R.id.mybrowser);
        // Other links make the client return true and are loaded into the same view, so the page
        // stays open.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://example.org/next"));
        assertEquals("http://example.org/next", shadowOf(view).getLastLoadedUrl());
        assertFalse(page.isFinishing());

        page.findViewById(R.id.close).performClick();
        assertTrue(page.isFinishing());
    }
}
