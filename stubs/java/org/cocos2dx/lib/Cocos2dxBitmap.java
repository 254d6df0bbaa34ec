// Stand-in for the game engine's Java part (cocos2d-x): the engine draws no text bitmaps here, so the
// context it is given goes unused.
package org.cocos2dx.lib;

import android.content.Context;

public final class Cocos2dxBitmap {
    public static void setContext(Context context) {
    }
}
