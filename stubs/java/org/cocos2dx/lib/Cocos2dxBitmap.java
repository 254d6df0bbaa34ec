// Stand-in for the game engine's Java part (cocos2d-x): keeps the context that text bitmaps are drawn for.
package org.cocos2dx.lib;

import android.content.Context;

public final class Cocos2dxBitmap {
    private static Context sContext;

    public static void setContext(Context context) {
        sContext = context;
    }
}
