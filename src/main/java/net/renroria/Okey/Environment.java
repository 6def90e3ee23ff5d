/*
 * Carries dialog traffic in both directions between the native engine and the Java screens.
 * Screens subscribe through the add and remove methods. Each engine-side Show, Hide or Update call
 * posts one Runnable to the main looper, and that Runnable walks the matching listener list. The
 * two copy-on-write listener lists are the only state this class holds. GetUid and GetName let the
 * engine read the session from DataStorage, and the native methods carry the player's dialog input
 * back.
 */
package net.renroria.Okey;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The bridge between the native game engine and the Java screens. The engine calls the static
 * Show/Hide/Update methods from its own thread; each runs the registered listeners on the main
 * thread. The native methods hand the dialogs' input back to the engine.
 */
public class Environment {
    static {
        // Loading in the static initializer binds the native methods before any of them can be
        // called.
        System.loadLibrary("okey");
    }

    /**
     * Implemented by the screen showing the table-setup dialog; its three calls arrive on the main
     * thread in the order the engine posted them, since one Handler runs its posts first in, first
     * out.
     */
    public interface GameStartDlgListener {
        void onGameStartDlgShow(int mode);

        void onGameStartDlgHide();

        /**
         * The setting flags and settingB share their names with OnGameDlgParamsChanged's
         * parameters, the path by which the player's changes go back to the engine.
         */
        void updateGameStartDlg(boolean btnDoneEnabled, int btnDoneTextIx, boolean setting_Er_Enabled,
                                boolean setting_E_Enabled, boolean setting_G_Enabled, boolean setting_R_Enabled,
                                int settingB);
    }

    public interface GameFinishDlgListener {
        void onGameFinishDlgShow();

        void onGameFinishDlgHide();

        void updateGameFinishDlg(int requestId, long userId, String userName, int score, boolean hasWon);
    }

    /**
     * The looper is given explicitly, so the Handler can be built at class load on any thread, and
     * everything it runs lands on the UI thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write lets the main thread iterate while another thread adds or removes a listener;
     * each loop walks a snapshot, so a listener removed mid-dispatch still gets the current event.
     */
    private static final List<GameStartDlgListener> gameStartDlgListeners = new CopyOnWriteArrayList<GameStartDlgListener>();
    private static final List<GameFinishDlgListener> gameFinishDlgListeners = new CopyOnWriteArrayList<GameFinishDlgListener>();

    private Environment() {
    }

    public static void addGameStartDlgListener(GameStartDlgListener listener) {
        // The contains check keeps a listener registered at most once, so registering twice does
        // not deliver each event twice.
        if (!gameStartDlgListeners.contains(listener)) {
            gameStartDlgListeners.add(listener);
        }
    }

    public static void removeGameStartDlgListener(GameStartDlgListener listener) {
        // Removing a listener that was never added does nothing.
        gameStartDlgListeners.remove(listener);
    }

    public static void addGameFinishDlgListener(GameFinishDlgListener listener) {
        if (!gameFinishDlgListeners.contains(listener)) {
            gameFinishDlgListeners.add(listener);
        }
    }

    public static void removeGameFinishDlgListener(GameFinishDlgListener listener) {
        gameFinishDlgListeners.remove(listener);
    }

    // -------------------- called by the engine

    public static void ShowGameStartDlg(final int mode) {
        // Posting instead of calling moves listener work off the engine's thread; mode is captured
        // as a final copy when the Runnable is built.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The list is read when the Runnable runs, not when it was posted, so a listener
                // added in between also receives this event.
                for (GameStartDlgListener listener : gameStartDlgListeners) {
                    listener.onGameStartDlgShow(mode);
                }
            }
        });
    }

    public static void HideGameStartDlg() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (GameStartDlgListener listener : gameStartDlgListeners) {
                    listener.onGameStartDlgHide();
                }
            }
        });
    }

    public static void UpdateGameStartDlg(final boolean btnDoneEnabled, final int btnDoneTextIx,
                                          final boolean setting_Er_Enabled, final boolean setting_E_Enabled,
                                          final boolean setting_G_Enabled, final boolean setting_R_Enabled,
                                          final int settingB) {
        // Each update is posted on its own, so several quick updates all reach the listeners in
        // order rather than only the last one.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (GameStartDlgListener listener : gameStartDlgListeners) {
                    listener.updateGameStartDlg(btnDoneEnabled, btnDoneTextIx, setting_Er_Enabled, setting_E_Enabled,
                        setting_G_Enabled, setting_R_Enabled, settingB);
                }
            }
        });
    }

    public static void ShowGameFinishDlg() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (GameFinishDlgListener listener : gameFinishDlgListeners) {
                    listener.onGameFinishDlgShow();
                }
            }
        });
    }

    public static void HideGameFinishDlg() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (GameFinishDlgListener listener : gameFinishDlgListeners) {
                    listener.onGameFinishDlgHide();
                }
            }
        });
    }

    public static void UpdateGameFinishDlg(final int requestId, final long userId, final String userName,
                                           final int score, final boolean hasWon) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (GameFinishDlgListener listener : gameFinishDlgListeners) {
                    // Every argument is forwarded unchanged, userName included even when null.
                    listener.updateGameFinishDlg(requestId, userId, userName, score, hasWon);
                }
            }
        });
    }

    /**
     * The signed-in player's id, -1 when no one is signed in.
     */
    public static long GetUid() {
        // Only checks that an answer exists, not its success flag; playerId keeps its -1 default
        // when the answer carried none.
        return DataStorage.authResponse != null ? DataStorage.authResponse.playerId : -1;
    }

    public static String GetName() {
        // Resolves in order: the server's name from a successful login, then the Facebook name,
        // then the guest name, so the engine may receive null.
        return DataStorage.getName();
    }

    // -------------------- handed to the engine

    public static native void Initialize();

    public static native void setInGame(boolean inGame);

    public static native void clearRendererResources();

    public static native void OnGameDlgBtnPressed();

    /**
     * The settings the player changed, in the same order as updateGameStartDlg's setting
     * parameters, without the button fields.
     */
    public static native void OnGameDlgParamsChanged(boolean setting_Er, boolean setting_E, boolean setting_G,
                                                     boolean setting_R, int settingB);

    public static native void OnGameFinishDlgContinue();

    public static native void OnGameFinishDlgLeave();
}
