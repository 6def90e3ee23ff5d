package net.renroria.Okey;

/**
 * Entry points of the native game engine (libokey).
 */
public class JNILib {
    static {
        System.loadLibrary("okey");
    }

    private JNILib() {
    }

    /**
     * Hands the engine the app's package file, from which it loads its resources.
     */
    public static native void AddResourcePackage(String apkPath);

    /**
     * Hands the engine the text entered in the text input screen.
     */
    public static native void OnTextChanged(String text);
}
