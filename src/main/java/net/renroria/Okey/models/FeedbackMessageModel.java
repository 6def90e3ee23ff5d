/*
 * Collects a support message's fields in a map and turns them into a POST request on demand. Each
 * setter stores one form field under the key the server reads, and toRequest encodes whatever has
 * been set so far.
 */
package net.renroria.Okey.models;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.util.LinkedHashMap;
import java.util.Map;

import net.renroria.Okey.net.HttpParametersUtils;

/**
 * A support message. toRequest() gives the request that posts it, form encoded, to the game's web
 * server, which answers "1" when it was taken.
 */
public class FeedbackMessageModel {
    public static final String FEEDBACK_URL = "http://game-server.example/feedback.php";
    private static final MediaType FORM_MEDIA = MediaType.parse("application/x-www-form-urlencoded");

    /**
     * LinkedHashMap keeps fields in the order they were first set, so the body lists them that
     * way; setting a field again replaces its value but keeps its place.
     */
    private final Map<String, String> fields = new LinkedHashMap<String, String>();

    public void setClientVersion(String clientVersion) {
        put("clientVersion", clientVersion);
    }

    public void setOperatingSystem(String operatingSystem) {
        put("os", operatingSystem);
    }

    public void setUid(String uid) {
        put("uid", uid);
    }

    public void setName(String name) {
        put("name", name);
    }

    public void setPlatform(String platform) {
        put("platform", platform);
    }

    public void setMessage(String message) {
        put("message", message);
    }

    public void setEmail(String email) {
        put("email", email);
    }

    /**
     * A missing value is sent empty.
     */
    private void put(String name, String value) {
        fields.put(name, value == null ? "" : value);
    }

    public Request toRequest() {
        // The body is rebuilt from the current fields on each call, so setter calls made after one
        // request show up in the next.
        RequestBody body = RequestBody.create(FORM_MEDIA, HttpParametersUtils.convertHttpParameters(fields));
        return new Request.Builder().url(FEEDBACK_URL).post(body).build();
    }
}
