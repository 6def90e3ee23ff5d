// Stand-in for the Facebook SDK's GraphRequest (sign-in service, not rebuilt): a Graph call,
// answered by StandInGraph instead of the network.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class GraphRequest {
	private final AccessToken accessToken;
	private final String graphPath;
	private final Bundle parameters;
	private final HttpMethod httpMethod;
	private Callback callback;

	public interface Callback {
		void onCompleted(GraphResponse response);
	}

	public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod) {
		this(accessToken, graphPath, parameters, httpMethod, null);
	}

	public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.accessToken = accessToken;
		this.graphPath = graphPath;
		this.parameters = parameters != null ? parameters : new Bundle();
		this.httpMethod = httpMethod != null ? httpMethod : HttpMethod.GET;
		this.callback = callback;
	}

	public static GraphRequest newMeRequest(AccessToken accessToken, Callback callback) {
		return new GraphRequest(accessToken, "me", null, HttpMethod.GET, callback);
	}

	public static GraphRequest newMyFriendsRequest(AccessToken accessToken, Callback callback) {
		return new GraphRequest(accessToken, "me/friends", null, HttpMethod.GET, callback);
	}

	public static GraphRequest newDeleteObjectRequest(AccessToken accessToken, String id, Callback callback) {
		return new GraphRequest(accessToken, id, null, HttpMethod.DELETE, callback);
	}

	public Bundle getParameters() {
		return parameters;
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	public GraphResponse executeAndWait() {
		// Answers in-process from StandInGraph, whereas the SDK's call sends the request over the
		// network to the Graph service.
		return StandInGraph.answer(accessToken, graphPath, parameters, httpMethod);
	}

	/**
	 * Answers on a background thread and hands the response to the callback on the main thread.
	 */
	public void executeAsync() {
		// Starts a plain thread per call and returns nothing, whereas the SDK's executeAsync
		// returns a GraphRequestAsyncTask.
		new Thread(() -> {
			final GraphResponse response = executeAndWait();
			if (callback != null) {
				new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(response));
			}
		}).start();
	}
}
