/*
 * Drives the activity's bridge methods on a freshly launched game and checks what they visibly do:
 * clipboard contents, the shown dialogs and their texts, and the queue of work for the GL thread.
 * Calls that leave UI work on the loopers are followed by Host.settle before any assertion. The
 * queue tests instead drain with processPendingRunnables and read the calls the game library
 * received through Host.game.
 */
package com.zalsaria.global.orbitsaga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.cocos2dx.lib.Cocos2dxEditBoxDialog;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private ScarletNativeActivity game;

    /**
     * Each test gets its own launched activity, so no dialog, clip or queued runnable carries over
     * from another test.
     */
    @Before
    public void launch() throws Exception {
        game = Host.launch();
    }

    @Test
    public void copyToClipBoardPutsTextUnderLabel() {
        game.copyToClipBoard("invite code", "ORBIT-123");
        // settle runs the work the call left on the loopers, so the clip is read only after it is
        // set.
        Host.settle();
        ClipData clip = ((ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        assertEquals("invite code", clip.getDescription().getLabel().toString());
        assertEquals("ORBIT-123", clip.getItemAt(0).getText().toString());
    }

    @Test
    public void showDialogShowsTitleMessageAndOk() {
        game.showDialog("Notice", "Server maintenance");
        Host.settle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Notice", shadowOf(dialog).getTitle().toString());
        assertEquals("Server maintenance", shadowOf(dialog).getMessage().toString());
        // The positive button carries the literal label Ok, unlike showAlert below, which uses the
        // platform ok string.
        assertEquals("Ok", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    /**
     * Walks the tree depth first with each view before its children, so the texts come out in
     * layout order.
     */
    private static void collect(View view, List<View> views) {
        views.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), views);
            }
        }
    }

    @Test
    public void showEditTextDialogShowsEngineEditBox() {
        game.showEditTextDialog("Name", "Pilot", 6, 3, 1, 12);
        Host.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof Cocos2dxEditBoxDialog);
        assertTrue(dialog.isShowing());
        assertEquals("Name", shadowOf(dialog).getTitle().toString());
        List<View> views = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), views);
        List<String> texts = new ArrayList<>();
        for (View view : views) {
            if (view instanceof EditText || view instanceof Button) {
                texts.add(((TextView) view).getText().toString());
            }
        }
        // The dialog must hold exactly one EditText with the initial text, followed by one Button
        // with the confirm label. Any other EditText or Button would break the match.
        assertEquals(List.of("Pilot", game.getString(R.string.confirm_btn_label)), texts);
    }

    @Test
    public void glThreadQueueRunsInOrderWithWhatRunnablesQueue() {
        List<String> ran = new ArrayList<>();
        game.runOnGLThread(() -> {
            ran.add("first");
            game.runOnGLThread(() -> ran.add("queued by first"));
        });
        game.runOnGLThread(() -> ran.add("second"));
        // Each of the two outer calls wakes the native side once. The nested call has not run yet,
        // so only two notifications appear.
        assertEquals(List.of("nativeNotify()", "nativeNotify()"), Host.game());

        // One drain runs all three. A runnable queued during the drain runs in the same pass,
        // after those already waiting, and the count includes it. A second drain of the empty
        // queue returns 0.
        assertEquals(3, game.processPendingRunnables());
        assertEquals(List.of("first", "second", "queued by first"), ran);
        assertEquals(0, game.processPendingRunnables());
    }

    @Test
    public void glThreadQueueKeepsWhatIsQueuedWhileItDrains() throws InterruptedException {
        // A large count widens the window in which queueing and draining overlap, so a lost or
        // doubled runnable shows up in the totals.
        int queued = 200000;
        AtomicInteger ran = new AtomicInteger();
        // Results arrive on other threads while the GL thread drains.
        Thread ui = new Thread(() -> {
            for (int i = 0; i < queued; i++) {
                game.runOnGLThread(ran::incrementAndGet);
            }
        });
        ui.start();
        int processed = 0;
        while (ui.isAlive()) {
            processed += game.processPendingRunnables();
        }
        // A final drain after the producer thread ends collects whatever it queued after the
        // loop's last pass.
        processed += game.processPendingRunnables();
        assertEquals(queued, processed);
        assertEquals(queued, ran.get());
    }

    @Test
    public void showAlertShowsMessageWithOk() {
        // There is no settle here: the alert is already showing when the call returns. Its neutral
        // button uses the platform ok string.
        game.showAlert("Sign-in failed");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Sign-in failed", shadowOf(dialog).getMessage().toString());
        assertEquals(game.getString(android.R.string.ok), dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
    }
}
