// Stand-in for the game engine's Java part (cocos2d-x): the dialog messages that its listener posts.
package org.cocos2dx.lib;

/**
 * Only codes and message classes here; in cocos2d-x this class is a Handler that shows the
 * dialogs.
 */
public final class Cocos2dxHandler {
    public static final int HANDLER_SHOW_DIALOG = 1;
    public static final int HANDLER_SHOW_EDITBOX_DIALOG = 2;

    public static class DialogMessage {
        public String titile;
        public String message;

        public DialogMessage(String title, String message) {
            this.titile = title;
            this.message = message;
        }
    }

    public static class EditBoxMessage {
        public String title;
        public String content;
        public int inputMode;
        public int inputFlag;
        public int returnType;
        public int maxLength;

        public EditBoxMessage(String title, String content, int inputMode, int inputFlag, int returnType, int maxLength) {
            this.title = title;
            this.content = content;
            this.inputMode = inputMode;
            this.inputFlag = inputFlag;
            this.returnType = returnType;
            this.maxLength = maxLength;
        }
    }
}
