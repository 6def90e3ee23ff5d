package net.renroria.Okey;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

/**
 * The game's GL view; the native engine renders into it and plays the game.
 */
public class JNIView extends GLSurfaceView {
    static {
        System.loadLibrary("okey");
    }

    public JNIView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Tells the engine which QueuedSocketReadListener holds this game's server messages.
     */
    public native void passSocketReadListenerId(int listenerId);

    /**
     * Asks the engine to leave the game; the engine then closes the game screen.
     */
    public native void requestFinish();

    /**
     * Releases the engine's state for this view.
     */
    public native void cleanUp();
}
