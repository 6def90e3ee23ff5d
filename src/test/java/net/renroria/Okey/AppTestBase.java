package net.renroria.Okey;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.concurrent.Callable;

import gameserver.GameServer;
import net.renroria.Okey.net.ServerManager;
import net.renroria.Okey.net.SocketReadTask;
import net.renroria.Okey.ui.StartActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs each test against the stand-in game server (started once, reset before each test), with the
 * app pointed at it: the game server through ServerManager's host and port settings, the web server
 * as the JVM's HTTP proxy.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static GameServer server;
    protected Application app;

    @Before
    public void startStandIns() {
        if (server == null) {
            server = GameServer.start(new File("stubs/gameserver/data.json"), 0, 0);
        } else {
            server.reset();
        }
        pointAt(server.tcpPort(), server.httpPort());
        app = RuntimeEnvironment.getApplication();
        useDevice("dev-guest");
    }

    @After
    public void closeSession() {
        ServerManager.getInstance().close();
        SocketReadTask.stopTask();
        DataStorage.clearAuthData();
        DataStorage.clearGDPRData();
        DataStorage.gdprEnabled = false;
    }

    protected static void pointAt(int tcpPort, int httpPort) {
        System.setProperty("okey.server.host", "127.0.0.1");
        System.setProperty("okey.server.port", String.valueOf(tcpPort));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(httpPort));
    }

    /** A port on this machine where nothing listens. */
    protected static int closedPort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The device id the app sends as a guest; the stand-in's data file has an account for each. */
    protected void useDevice(String deviceId) {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
    }

    /** Starts the lobby the way the intro screen's Guest button does. */
    protected ActivityController<StartActivity> guestLobby() {
        Intent intent = new Intent(app, StartActivity.class).putExtra("loginType", "Guest");
        return Robolectric.buildActivity(StartActivity.class, intent).setup();
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    protected static void idleUntil(String what, Callable<Boolean> condition) {
        idleUntil(what, condition, 10000);
    }

    /**
     * Runs the main looper one task at a time until the condition holds, failing after ten seconds: for a reader
     * that may post without pause, so that the looper never goes idle.
     */
    protected static void runTasksUntil(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    protected static void idleUntil(String what, Callable<Boolean> condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    fail("timed out waiting for " + what);
                }
                Thread.sleep(20);
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
