/*
 * Each shadow method turns a native call it intercepts into a text entry, such as
 * "setInGame(true)", and appends it to one shared list. Tests then inspect that list with last()
 * or by scanning it. AddResourcePackage also adds its path to a set that drops duplicates and
 * keeps insertion order.
 */
package net.renroria.Okey;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLSurfaceView;

/**
 * Records what the app hands to the native engine, through shadows of its native methods (registered for the
 * whole suite in robolectric.properties). Tests clear the calls before they start; the resource packages the
 * engine was given stay for the process, as they do in the engine.
 */
public final class EngineRecorder {
    /**
     * Every recorded call, in call order, with duplicates kept.
     */
    public static final List<String> calls = new ArrayList<>();
    /**
     * A path added twice appears once and keeps its first position.
     */
    public static final Set<String> resourcePackages = new LinkedHashSet<>();

    private EngineRecorder() {
    }

    /**
     * Produces "method(a, b, ...)", joining the args with ", " through StringBuilder.append, so
     * null prints as "null" and booleans as true or false. For example,
     * record("OnGameDlgParamsChanged", true, false, true, false, 3) gives
     * "OnGameDlgParamsChanged(true, false, true, false, 3)". A method with no args gives
     * "method()".
     */
    static void record(String method, Object... args) {
        StringBuilder call = new StringBuilder(method).append('(');
        for (int i = 0; i < args.length; i++) {
            call.append(i > 0 ? ", " : "").append(args[i]);
        }
        calls.add(call.append(')').toString());
    }

    /**
     * Returns null rather than throwing when nothing has been recorded.
     */
    public static String last() {
        return calls.isEmpty() ? null : calls.get(calls.size() - 1);
    }

    /**
     * isInAndroidSdk = false lets Robolectric shadow an app class rather than a framework one.
     */
    @Implements(value = JNILib.class, isInAndroidSdk = false)
    public static class ShadowJNILib {
        @Implementation
        protected static void AddResourcePackage(String apkPath) {
            resourcePackages.add(apkPath);
            record("AddResourcePackage", apkPath);
        }

        @Implementation
        protected static void OnTextChanged(String text) {
            record("OnTextChanged", text);
        }
    }

    @Implements(value = JNIView.class, isInAndroidSdk = false)
    public static class ShadowJNIView extends ShadowGLSurfaceView {
        @Implementation
        protected void passSocketReadListenerId(int listenerId) {
            // Records only the id and not which view made the call, so calls from different views
            // cannot be told apart in the list.
            record("passSocketReadListenerId", listenerId);
        }

        @Implementation
        protected void requestFinish() {
            record("requestFinish");
        }

        @Implementation
        protected void cleanUp() {
            record("cleanUp");
        }
    }

    @Implements(value = Environment.class, isInAndroidSdk = false)
    public static class ShadowEnvironment {
        @Implementation
        protected static void Initialize() {
            record("Initialize");
        }

        @Implementation
        protected static void setInGame(boolean inGame) {
            record("setInGame", inGame);
        }

        @Implementation
        protected static void clearRendererResources() {
            record("clearRendererResources");
        }

        @Implementation
        protected static void OnGameDlgBtnPressed() {
            record("OnGameDlgBtnPressed");
        }

        @Implementation
        protected static void OnGameDlgParamsChanged(boolean settingEr, boolean settingE, boolean settingG,
                boolean settingR, int settingB) {
            // The arguments keep their declaration order, so a test can compare the entry against
            // one exact string.
            record("OnGameDlgParamsChanged", settingEr, settingE, settingG, settingR, settingB);
        }

        @Implementation
        protected static void OnGameFinishDlgContinue() {
            record("OnGameFinishDlgContinue");
        }

        @Implementation
        protected static void OnGameFinishDlgLeave() {
            record("OnGameFinishDlgLeave");
        }
    }
}
