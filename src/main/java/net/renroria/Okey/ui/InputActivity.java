/*
 * Activity that opens a text field with the soft keyboard forced up. When the user confirms, it
 * sends the typed text to the native side through JNILib and closes. Back closes it without
 * sending anything.
 */
package net.renroria.Okey.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import net.renroria.Okey.JNILib;
import net.renroria.Okey.R;

/** Floating text input that passes the entered text to the native side. */
public class InputActivity extends Activity implements TextView.OnEditorActionListener {

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.floating_edit);
        TextView textView = (TextView)findViewById(R.id.textField);
        textView.setOnEditorActionListener(this);


        // Without an extract UI, the keyboard does not replace the layout with a full-screen
        // editor in landscape.
        textView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        if (textView.requestFocus()) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            // The keyboard is forced open only if the field actually took focus.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        }


    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {

        if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_GO)
                || (actionId == EditorInfo.IME_ACTION_NEXT) || (actionId == EditorInfo.IME_ACTION_SEND)
                    || (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && keyEvent.getAction() == KeyEvent.ACTION_DOWN)) {
                JNILib.OnTextChanged(textView.getText().toString());
                this.finish();
            }
            // By this point the text has already been sent on a confirm action. Returning true
            // only for IME_NULL, the action id a hardware Enter arrives with, marks that key event
            // as consumed; named IME actions return false.
            return actionId == EditorInfo.IME_NULL;
    }

    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back closes the activity on key up without passing any text to the native side.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return false;
        }
        return true;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Swallows every key-down that reaches the activity, back included, so back is acted on
        // only in onKeyUp.
        return true;
    }

}
