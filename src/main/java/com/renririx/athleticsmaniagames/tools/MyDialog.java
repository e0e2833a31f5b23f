/*
 * Builds a title-less dialog from the dialog_my layout that shows one message and up to two
 * buttons. The constructor fills in the message and gives the OK button the platform's OK text and
 * a close action. setOkButton and setNoButton later replace a button's text and click action and
 * make it visible, both through setButton. The No button keeps its layout state until setNoButton
 * is called.
 */
package com.renririx.athleticsmaniagames.tools;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.renririx.athleticsmaniagames.R;

/**
 * The app's message dialog. Without buttons set, its OK button closes it.
 */
public class MyDialog extends Dialog {
    private final Button mOkButton;
    private final Button mNoButton;

    public MyDialog(Context context, String message) {
        super(context);
        // The title feature has to be requested before setContentView, because the platform
        // rejects window features once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_my);
        ((TextView) findViewById(R.id.dialog_message)).setText(message);
        mOkButton = findViewById(R.id.dialog_ok);
        mNoButton = findViewById(R.id.dialog_no);
        setButton(mOkButton, android.R.string.ok, null);
    }

    public void setOkButton(int textRes, View.OnClickListener listener) {
        setButton(mOkButton, textRes, listener);
    }

    public void setNoButton(int textRes, View.OnClickListener listener) {
        setButton(mNoButton, textRes, listener);
    }

    public void setMinWidth(int px) {
        findViewById(R.id.dialog_root).setMinimumWidth(px);
    }

    /**
     * A null listener only closes the dialog.
     */
    private void setButton(Button button, int textRes, View.OnClickListener listener) {
        button.setText(textRes);
        button.setVisibility(View.VISIBLE);
        // Each call replaces the button's earlier listener, so the last setter call decides what a
        // click does.
        button.setOnClickListener(listener != null ? listener : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
