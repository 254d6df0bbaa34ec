// Stand-in for the game engine's Java part (cocos2d-x): the listener that the engine asks for dialogs
// and for work on its GL thread. The engine itself is not here, so init has nothing to hand them to.
package org.cocos2dx.lib;

import android.app.Activity;

public final class Cocos2dxHelper {
    public interface Cocos2dxHelperListener {
        void showDialog(String title, String message);

        void showEditTextDialog(String title, String content, int inputMode, int inputFlag, int returnType, int maxLength);

        void runOnGLThread(Runnable runnable);
    }

    public static void init(Activity activity, Cocos2dxHelperListener listener) {
    }
}
