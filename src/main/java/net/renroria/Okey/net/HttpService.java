package net.renroria.Okey.net;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Dispatcher;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class HttpService {

    public static HttpService instance;

    private OkHttpClient httpClient;

    /**
     * In milliseconds: 10 seconds each for connecting and for reading.
     */
    private static final long CONNECTION_TIMEOUT = 10 * 1000L;
    private static final long READ_TIMEOUT = 10 * 1000L;

    public static HttpService getInstance() {
        if (HttpService.instance == null) {
            HttpService.instance = new HttpService();
        }
        return HttpService.instance;
    }

    private HttpService() {

        httpClient = new OkHttpClient();

        httpClient.setConnectTimeout(CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS);
        httpClient.setReadTimeout(READ_TIMEOUT, TimeUnit.MILLISECONDS);

        // Asynchronous calls run on at most five pooled threads.
        httpClient.setDispatcher(new Dispatcher(Executors.newFixedThreadPool(5)));
    }

    /**
     * Async Get Request with OkHttpClient
     * @param request OkHttp Request to be send
     * @param callback Callback for the response
     */
    public void getAsync(final Request request, final Callback callback) {
        httpClient.newCall(request).enqueue(callback);
    }

    /**
     * Sync Get Request with OkHttpClient
     * @param request OkHttp Request to be send
     * @return OkHttp Response
     */
    public Response get(final Request request) {
        // Blocks the caller until the response arrives. Any failure, including a timeout, returns
        // null, so callers must check for it.
        Response response = null;
        try {
            response = httpClient.newCall(request).execute();
        } catch (Exception ignored) {

        }

        return response;
    }
}
