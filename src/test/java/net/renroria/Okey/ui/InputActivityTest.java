/*
 * Checks how InputActivity hands typed text to the engine. Each confirming editor action, and a
 * hardware Enter key, sends one OnTextChanged call through the shared EngineRecorder and finishes
 * the screen. Back finishes it without recording anything.
 */
package net.renroria.Okey.ui;

import static net.renroria.Okey.EngineRecorder.calls;
import static net.renroria.Okey.EngineRecorder.last;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import net.renroria.Okey.AppTestBase;
import net.renroria.Okey.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class InputActivityTest extends AppTestBase {

    @Before
    public void clearEngineCalls() {
        // calls is static and shared across tests, so it is emptied first; otherwise last() and
        // calls.size() would see other tests' entries.
        calls.clear();
    }

    @Test
    public void confirmedTextGoesToTheEngineAndClosesTheInput() {
        // A fresh activity is built for each of these four actions, so each one must record its
        // own call and finish its own screen.
        int[] confirmActions = {EditorInfo.IME_ACTION_DONE, EditorInfo.IME_ACTION_GO, EditorInfo.IME_ACTION_NEXT,
            EditorInfo.IME_ACTION_SEND};
        for (int action : confirmActions) {
            InputActivity input = Robolectric.buildActivity(InputActivity.class).setup().get();
            TextView field = input.findViewById(R.id.textField);
            field.setText("Merhaba " + action);
            field.onEditorAction(action);
            assertEquals("OnTextChanged(Merhaba " + action + ")", last());
            assertTrue(input.isFinishing());
        }
        InputActivity input = Robolectric.buildActivity(InputActivity.class).setup().get();
        TextView field = input.findViewById(R.id.textField);
        field.setText("Enter");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Still four calls, one per confirming action above, so IME_ACTION_SEARCH added none and
        // left the screen open.
        assertEquals(confirmActions.length, calls.size());
        assertFalse(input.isFinishing());
        // The Enter key reaches the engine by a separate path from the editor actions, sending the
        // same text and finishing the screen.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("OnTextChanged(Enter)", last());
        assertTrue(input.isFinishing());
    }

    @Test
    public void backClosesTheInputWithoutHandingTheText() {
        InputActivity input = Robolectric.buildActivity(InputActivity.class).setup().get();
        ((TextView) input.findViewById(R.id.textField)).setText("Vazgec");
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(input.isFinishing());
        // The text was set before Back, so an empty recorder shows that it was dropped rather than
        // sent.
        assertTrue(calls.isEmpty());
    }
}
