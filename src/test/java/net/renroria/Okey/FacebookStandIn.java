package net.renroria.Okey;

import com.facebook.StandInGraph;
import com.facebook.login.LoginManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;

/** Writes the Facebook stand-in's settings file for a test, and signs its account out between tests. */
public final class FacebookStandIn {
    private FacebookStandIn() {
    }

    /** The example account with the given login outcome and publish answer. */
    public static JSONObject settings(String outcome, String publish) throws Exception {
        JSONObject settings = new JSONObject(
            new String(Files.readAllBytes(Paths.get("stubs/facebook/account.json")), StandardCharsets.UTF_8));
        return settings.put("outcome", outcome).put("publish", publish);
    }

    public static JSONObject use(String outcome, String publish) throws Exception {
        return use(settings(outcome, publish));
    }

    public static JSONObject use(JSONObject settings) throws Exception {
        File file = File.createTempFile("facebook", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), settings.toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty(StandInGraph.SETTINGS_PROPERTY, file.getPath());
        return settings;
    }

    public static void reset() {
        LoginManager.getInstance().logOut();
        System.clearProperty(StandInGraph.SETTINGS_PROPERTY);
    }
}
