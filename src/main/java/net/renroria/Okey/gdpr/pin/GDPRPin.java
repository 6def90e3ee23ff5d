/*
 * Fetches a one-time GDPR pin from the pin service and keeps it in memory. get posts a fixed JSON
 * body through OkHttp asynchronously and answers through PinCallback: onPinReceived with data.pin
 * from a 200 reply, and onPinIssue for network, status, parsing or setup failures. While a pin is
 * cached, get answers at once without sending a request, and reset clears the cached pin.
 */
package net.renroria.Okey.gdpr.pin;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.concurrent.TimeUnit;

import net.renroria.Okey.log.Logger;

import org.json.JSONObject;

public class GDPRPin implements GDPRPinInterface {

    /**
     * Appended directly to the base URL, so the base needs its trailing slash: base "B/", app "a1"
     * and player "p9" give "B/apps/a1/players/p9/pin".
     */
    private static final String PIN_SERVICE_URL_PARAMETERS = "apps/%s/players/%s/pin";
    private static final String PIN_REQUEST_JSON_BODY = "{\"send_current_if_exists\":true}";
    public static final String JSON_MEDIA = "application/json";
    private static final long CONNECTION_TIMEOUT = 5000;
    private static final long READ_TIMEOUT = 5000;

    /**
     * Empty means nothing is cached; it is written on OkHttp's callback thread and cleared by
     * reset.
     */
    private String pin = "";
    private OkHttpClient httpClient;
    private Logger log;

    public GDPRPin(Logger log) {
        this.log = log;
        httpClient = new OkHttpClient();
        httpClient.setConnectTimeout(CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS);
        httpClient.setReadTimeout(READ_TIMEOUT, TimeUnit.MILLISECONDS);
    }

    /**
     * Network results arrive on OkHttp's worker thread, so callers have to post any UI work back
     * to the main thread themselves; a cached pin is delivered synchronously on the caller's
     * thread.
     */
    @Override
    public void get(String baseUrl, final String appId, final String zId, final String authToken, final PinCallback callback) {
        if (pin.isEmpty()) {
            try {

                String validPinUrl = buildPinUrl(baseUrl, appId, zId);

                RequestBody body = RequestBody.create(MediaType.parse(JSON_MEDIA), PIN_REQUEST_JSON_BODY);
                Request.Builder builder = new Request.Builder().url(validPinUrl).post(body);
                builder.addHeader("auth-type", "user");
                builder.addHeader("app-id", appId);
                builder.addHeader("authorization", "token " + authToken);
                Request request = builder.build();

                Call call = httpClient.newCall(request);
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Request request, IOException e) {
                        callback.onPinIssue();
                    }

                    @Override
                    public void onResponse(Response response) throws IOException {
                        log.d("GDPR pin response code : " + response.code());
                        if (response.code() == HttpURLConnection.HTTP_OK) {
                            try {
                                String pinResponse = response.body().string();
                                log.d("GDPR pin result received");
                                JSONObject reply = new JSONObject(pinResponse);
                                JSONObject data = reply.getJSONObject("data");
                                // The pin is cached before the callback runs, so a get made inside
                                // onPinReceived already sees it; a missing data or pin key throws
                                // and ends in onPinIssue.
                                pin = data.getString("pin");
                                callback.onPinReceived(pin);
                            } catch (Exception e) {
                                log.e("GDPR pin result, parsing issue!", e);
                                callback.onPinIssue();
                            }
                        } else {
                            // The body is not read, so it is closed to release the connection.
                            response.body().close();
                            callback.onPinIssue();
                        }
                    }
                });

            } catch (Exception e) {
                // Reached when building the request throws, for example on a malformed URL, and
                // reported the same way as a network failure.
                callback.onPinIssue();
            }
        } else {
            callback.onPinReceived(pin);
        }
    }

    private static String buildPinUrl(String baseUrl, String appId, String zId) {
        return baseUrl + String.format(PIN_SERVICE_URL_PARAMETERS, appId, zId);
    }

    /**
     * After this, the next get requests a fresh pin.
     */
    @Override
    public void reset() {
        this.pin = "";
    }
}
