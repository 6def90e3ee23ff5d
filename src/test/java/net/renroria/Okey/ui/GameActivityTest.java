/*
 * Tests GameActivity and the Environment bridge against EngineRecorder, which records engine calls
 * as strings in calls, so a test can check their presence or read the latest one with last(). The
 * first test goes from the intro through guest login and play-now into the game. It checks that
 * game messages reach the engine's QueuedSocketReadListener and that finishing releases it. Other
 * tests drive the start and finish dialogs from a separate thread through fromEngineThread and
 * check that preferences survive a new game screen. calls is cleared before each test, so
 * containsAll and last see only that test's calls.
 */
package net.renroria.Okey.ui;

import static net.renroria.Okey.EngineRecorder.calls;
import static net.renroria.Okey.EngineRecorder.last;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

import net.renroria.Okey.AppTestBase;
import net.renroria.Okey.EngineRecorder;
import net.renroria.Okey.Environment;
import net.renroria.Okey.R;
import net.renroria.Okey.net.QueuedSocketReadListener;
import net.renroria.Okey.utils.BitmapCache;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class GameActivityTest extends AppTestBase {

    @Before
    public void clearEngineCalls() {
        calls.clear();
    }

    @Test
    public void playNowOpensTheFullscreenGameOnTheEngineAndFinishingReleasesIt() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        intro.findViewById(R.id.guest_login).performClick();
        StartActivity lobby = Robolectric.buildActivity(StartActivity.class, shadowOf(app).getNextStartedActivity())
            .setup().get();
        idleUntil("the login", () -> lobby.findViewById(R.id.btnPlayNow).isEnabled());
        lobby.findViewById(R.id.btnPlayNow).performClick();
        // Play-now starts the game asynchronously, so the test waits until some activity has been
        // started.
        idleUntil("the game start", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent start = shadowOf(app).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), start.getComponent().getClassName());
        assertTrue(start.getBooleanExtra(GameActivity.EXTRA_PLAY_NOW, false));
        // assertNotNull shows that the intent carried the id of a registered listener; the default
        // -1 is only there for a missing extra.
        int id = start.getIntExtra(GameActivity.EXTRA_SOCKET_READ_LISTENER_ID, -1);
        QueuedSocketReadListener gameMessages = QueuedSocketReadListener.getListener(id);
        assertNotNull(gameMessages);

        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class, start).setup();
        GameActivity game = controller.get();
        assertTrue((game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // The engine must have been given the app's APK path as a resource package.
        assertTrue(EngineRecorder.resourcePackages.contains(app.getApplicationInfo().sourceDir));
        assertTrue(calls.containsAll(List.of("passSocketReadListenerId(" + id + ")", "Initialize()", "setInGame(true)")));
        String move = "{\"type\":\"gamemove\",\"tile\":7}";
        server.broadcast(move);
        // Each check drains the listener's whole queue and keeps everything read, because the move
        // may arrive behind other messages.
        StringBuilder engineRead = new StringBuilder();
        idleUntil("the game's message in the engine's queue", () -> {
            for (String message; (message = gameMessages.popRawData()) != null; ) {
                engineRead.append(message);
            }
            return engineRead.indexOf(move) >= 0;
        });

        // Back only asks the engine to finish; the activity stays open until the engine calls
        // finishActivity.
        game.onBackPressed();
        assertEquals("requestFinish()", last());
        assertFalse(game.isFinishing());

        GameActivity.finishActivity();
        assertTrue(game.isFinishing());
        // Finishing unregisters the listener and releases renderer resources; destroying the
        // activity then makes cleanUp the last engine call.
        assertNull(QueuedSocketReadListener.getListener(id));
        assertTrue(calls.containsAll(List.of("clearRendererResources()", "setInGame(false)")));
        controller.pause().stop().destroy();
        assertEquals("cleanUp()", last());
    }

    @Test
    public void engineShowsUpdatesAndHidesTheStartDialogAndGetsItsInput() {
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        // With the argument 0 the done button reads readyToStart; with 1, at the end of the test,
        // it reads done.
        fromEngineThread(() -> Environment.ShowGameStartDlg(0));
        GameStartDlg dlg = (GameStartDlg) ShadowDialog.getLatestDialog();
        Button done = dlg.findViewById(R.id.btnGameStartDlg_Done);
        assertTrue(dlg.isShowing());
        assertEquals(game.getString(R.string.readyToStart), done.getText().toString());

        // After this update the button reads done, the button, checkbox and spinner are enabled,
        // only SettingEr is checked and SettingB sits at position 2.
        fromEngineThread(() -> Environment.UpdateGameStartDlg(true, 1, true, false, false, false, 2));
        CheckBox settingG = dlg.findViewById(R.id.chkboxGameStartDlg_SettingG);
        Spinner settingB = dlg.findViewById(R.id.spinnerGameStartDlg_SettingB);
        assertEquals(game.getString(R.string.done), done.getText().toString());
        assertTrue(done.isEnabled() && settingG.isEnabled() && settingB.isEnabled());
        assertTrue(((CheckBox) dlg.findViewById(R.id.chkboxGameStartDlg_SettingEr)).isChecked());
        assertFalse(((CheckBox) dlg.findViewById(R.id.chkboxGameStartDlg_SettingE)).isChecked());
        assertFalse(settingG.isChecked());
        assertFalse(((CheckBox) dlg.findViewById(R.id.chkboxGameStartDlg_SettingR)).isChecked());
        assertEquals(2, settingB.getSelectedItemPosition());

        // Toggling SettingG reports the whole parameter set at once, spinner position included;
        // pressing done is reported as a separate call.
        settingG.performClick();
        assertEquals("OnGameDlgParamsChanged(true, false, true, false, 2)", last());
        done.performClick();
        assertEquals("OnGameDlgBtnPressed()", last());

        // An update with false and zero values restores the readyToStart label and disables the
        // button, checkbox and spinner.
        fromEngineThread(() -> Environment.UpdateGameStartDlg(false, 0, false, false, false, false, 0));
        assertEquals(game.getString(R.string.readyToStart), done.getText().toString());
        assertFalse(done.isEnabled() || settingG.isEnabled() || settingB.isEnabled());

        fromEngineThread(Environment::HideGameStartDlg);
        assertFalse(dlg.isShowing());

        fromEngineThread(() -> Environment.ShowGameStartDlg(1));
        Button editableDone = ShadowDialog.getLatestDialog().findViewById(R.id.btnGameStartDlg_Done);
        assertEquals(game.getString(R.string.done), editableDone.getText().toString());
    }

    @Test
    public void engineShowsTheFinishDialogWithAPlayerPerRowAndGetsContinueAndLeave() {
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        // The bitmap is cached under 902, the player id given for the second row, so that row must
        // show this exact bitmap.
        Bitmap picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        BitmapCache.putBitmap("902", picture);
        fromEngineThread(() -> {
            Environment.ShowGameFinishDlg();
            // Each update fills one row by index: index 0 goes to layoutUser1 and index 1 to
            // layoutUser2, and the last argument picks the won or lost label.
            Environment.UpdateGameFinishDlg(0, 1, "Kemal", 120, true);
            Environment.UpdateGameFinishDlg(1, 902, "Veli", -40, false);
        });
        GameFinishDlg dlg = (GameFinishDlg) ShadowDialog.getLatestDialog();
        assertTrue(dlg.isShowing());
        View winner = dlg.findViewById(R.id.layoutUser1);
        View loser = dlg.findViewById(R.id.layoutUser2);
        assertEquals("Kemal 120 " + game.getString(R.string.won), rowText(winner));
        assertEquals("Veli -40 " + game.getString(R.string.lost), rowText(loser));
        ImageView loserPicture = loser.findViewById(R.id.imgviewUserPic);
        assertSame(picture, ((BitmapDrawable) loserPicture.getDrawable()).getBitmap());

        dlg.findViewById(R.id.btnGameFinishDlg_Continue).performClick();
        assertEquals("OnGameFinishDlgContinue()", last());
        dlg.findViewById(R.id.btnGameFinishDlg_LeaveTable).performClick();
        assertEquals("OnGameFinishDlgLeave()", last());

        fromEngineThread(Environment::HideGameFinishDlg);
        assertFalse(dlg.isShowing());
    }

    @Test
    public void enginePreferencesOutliveTheGameScreen() {
        // Values set through the static setters must survive the destruction of this activity and
        // be read back while a new one runs.
        ActivityController<GameActivity> first = Robolectric.buildActivity(GameActivity.class).setup();
        GameActivity.SetBoolParam("sound", false);
        GameActivity.SetIntParam("speed", 3);
        first.get().finish();
        first.pause().stop().destroy();

        Robolectric.buildActivity(GameActivity.class).setup();
        // The defaults passed here differ from the stored values, so a lost setting fails the
        // check.
        assertFalse(GameActivity.GetBoolParam("sound", true));
        assertEquals(3, GameActivity.GetIntParam("speed", 0));
    }

    /**
     * Joins name, score and result with spaces, e.g. "Kemal 120 " followed by the won string.
     */
    private static String rowText(View row) {
        return ((TextView) row.findViewById(R.id.txtviewUserName)).getText() + " "
            + ((TextView) row.findViewById(R.id.txtviewScore)).getText() + " "
            + ((TextView) row.findViewById(R.id.txtviewWinner)).getText();
    }

    /** Calls the bridge from another thread, as the engine does, then runs what it posted to the main thread. */
    private static void fromEngineThread(Runnable engineCall) {
        // join waits until the engine thread has queued its posts, so draining the main looper
        // afterwards applies them before the test checks the dialog.
        Thread engine = new Thread(engineCall);
        engine.start();
        try {
            engine.join();
        } catch (InterruptedException e) {
            // An interrupted wait fails the test rather than going on with a call that may not
            // have finished.
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
