// Stand-in for the game engine's Java part (cocos2d-x): an edit box dialog with a title, an edit field
// holding the content and a confirm button that closes it.
package org.cocos2dx.lib;

import android.app.Dialog;
import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class Cocos2dxEditBoxDialog extends Dialog {
    // The engine's input modes: any, e-mail, number, phone, URL, decimal, single line.
    private static final int[] INPUT_MODES = {
        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE,
        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
        InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED,
        InputType.TYPE_CLASS_PHONE,
        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI,
        InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED,
        InputType.TYPE_CLASS_TEXT,
    };
    // The engine's input flags: password, sensitive, capital words, capital sentences, all capitals.
    private static final int[] INPUT_FLAGS = {
        InputType.TYPE_TEXT_VARIATION_PASSWORD,
        InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS,
        InputType.TYPE_TEXT_FLAG_CAP_WORDS,
        InputType.TYPE_TEXT_FLAG_CAP_SENTENCES,
        InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS,
    };

    public Cocos2dxEditBoxDialog(Context context, String title, String content, String confirmLabel,
                                 int inputMode, int inputFlag, int returnType, int maxLength) {
        super(context);
        setTitle(title);

        EditText input = new EditText(context);
        input.setText(content);
        int inputType = inputMode >= 0 && inputMode < INPUT_MODES.length ? INPUT_MODES[inputMode] : InputType.TYPE_CLASS_TEXT;
        if (inputFlag >= 0 && inputFlag < INPUT_FLAGS.length) {
            inputType |= INPUT_FLAGS[inputFlag];
        }
        input.setInputType(inputType);
        if (maxLength > 0) {
            input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
        }

        Button confirm = new Button(context);
        confirm.setText(confirmLabel);
        confirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(input);
        layout.addView(confirm);
        setContentView(layout);
    }
}
