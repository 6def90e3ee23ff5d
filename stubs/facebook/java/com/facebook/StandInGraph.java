// Stand-in for the Facebook Graph service behind the SDK (sign-in service, not rebuilt): reads the
// settings file and answers Graph calls from its account and from what earlier calls stored.
package com.facebook;

import android.net.Uri;
import android.os.Bundle;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInGraph {
	public static final String SETTINGS_PROPERTY = "facebook.standin.settings";
	private static final int BAD_REQUEST = 100;
	private static final int INVALID_TOKEN = 190;
	private static final int NO_PERMISSION = 200;
	private static final long DEFAULT_TOKEN_LIFETIME_SECONDS = 60L * 24 * 3600;

	/** The settings read at the last successful login: its account is the one signed in. */
	private static JSONObject settings = new JSONObject();
	private static final Map<String, JSONObject> appRequests = new HashMap<>();
	private static final Map<String, Integer> scores = new HashMap<>();
	private static final Map<String, Map<String, JSONObject>> achievements = new HashMap<>();
	private static final List<JSONObject> posts = new ArrayList<>();
	private static long lastId;

	/** Reads the settings file named by the system property; a missing property or file is an error. */
	public static JSONObject readSettings() {
		String path = System.getProperty(SETTINGS_PROPERTY);
		if (path == null) {
			throw new FacebookException("No settings file: system property " + SETTINGS_PROPERTY + " is not set");
		}
		try {
			return new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
		} catch (IOException | JSONException e) {
			throw new FacebookException("Cannot read settings file " + path + ": " + e);
		}
	}

	/** Signs in the settings' account with a new current token holding the given permissions. */
	public static synchronized AccessToken signIn(JSONObject newSettings, Collection<String> permissions) {
		String appId = FacebookSdk.getApplicationId() != null ? FacebookSdk.getApplicationId() : newSettings.optString("appId");
		Date now = new Date();
		Date expires = new Date(now.getTime() + 1000 * newSettings.optLong("expires_in", DEFAULT_TOKEN_LIFETIME_SECONDS));
		try {
			AccessToken token = new AccessToken(newSettings.getString("token"), appId,
					newSettings.getJSONObject("account").getString("id"), permissions, null, null, expires, now);
			settings = newSettings;
			AccessToken.setCurrentAccessToken(token);
			return token;
		} catch (JSONException e) {
			throw new FacebookException("Settings file lacks the token or account id: " + e.getMessage());
		}
	}

	/** Gives the signed-in account's token the extra permissions. */
	public static synchronized void grant(Collection<String> permissions) {
		AccessToken current = signedIn();
		Set<String> all = new HashSet<>(current.getPermissions());
		all.addAll(permissions);
		signIn(settings, all);
	}

	/** Stores an app request sent to the "to" recipients, or to all friends when none are given. */
	public static synchronized Bundle storeAppRequest(Bundle parameters) {
		signedIn();
		List<String> to = new ArrayList<>();
		if (parameters.getString("to") != null) {
			for (String id : parameters.getString("to").split(",")) {
				if (!id.trim().isEmpty()) {
					to.add(id.trim());
				}
			}
		}
		else {
			JSONArray friends = list("friends");
			for (int i = 0; i < friends.length(); i++) {
				to.add(friends.optJSONObject(i).optString("id"));
			}
		}
		String requestId = String.valueOf(++lastId);
		appRequests.put(requestId, json("id", requestId, "message", parameters.getString("message"),
				"data", parseData(parameters.getString("data")), "to", new JSONArray(to)));
		Bundle values = new Bundle();
		values.putString("request", requestId);
		for (int i = 0; i < to.size(); i++) {
			values.putString("to[" + i + "]", to.get(i));
		}
		return values;
	}

	/** Stores a post on the signed-in account's feed and returns its id. */
	public static synchronized String storePost(Bundle parameters) {
		signedIn();
		String postId = accountId() + "_" + (++lastId);
		JSONObject post = json("id", postId);
		for (String key : parameters.keySet()) {
			put(post, key, parameters.getString(key));
		}
		posts.add(post);
		return postId;
	}

	static synchronized GraphResponse answer(AccessToken token, String path, Bundle parameters, HttpMethod method) {
		AccessToken current = AccessToken.getCurrentAccessToken();
		// A token passes only if its string equals the current in-process token's, so a token from
		// an earlier sign-in with another string is refused before it expires, whereas the Graph
		// service accepts any token that is still valid.
		if (token == null || current == null || !current.getToken().equals(token.getToken()) || current.isExpired()) {
			return error(INVALID_TOKEN, "Invalid OAuth access token");
		}
		// Writing a score, an achievement or a post needs publish_actions; deleting an app request does not.
		if (method != HttpMethod.GET && path.contains("/") && !current.getPermissions().contains("publish_actions")) {
			return error(NO_PERMISSION, "Requires extended permission: publish_actions");
		}
		try {
			JSONObject answer = answer(path, parameters, method);
			return answer != null ? new GraphResponse(answer, null) : error(BAD_REQUEST, "Unknown path or object: " + method + " " + path);
		} catch (JSONException | RuntimeException e) {
			return error(BAD_REQUEST, "Invalid parameters for " + method + " " + path + ": " + e);
		}
	}

	private static JSONObject answer(String path, Bundle parameters, HttpMethod method) throws JSONException {
		String me = accountId();
		String[] parts = path.split("/", 2);
		String id = parts[0].equals("me") ? me : parts[0];
		boolean mine = id.equals(me);
		// Only the path and verb pairs listed here are answered. Any other path, or one with more
		// segments, falls to default and gets error 100, whereas the Graph service serves many
		// more edges.
		switch ((parts.length > 1 ? parts[1] : "") + " " + method) {
			case " GET":
				return mine ? settings.getJSONObject("account") : appRequests.get(id);
			case " DELETE":
				return appRequests.remove(id) != null ? json("success", true) : null;
			case "friends GET":
				return mine ? json("data", limit(list("friends"), parameters)) : null;
			case "invitable_friends GET":
				return mine ? json("data", limit(list("invitable"), parameters)) : null;
			case "scores GET":
				JSONArray scoreData = new JSONArray();
				if (scores.containsKey(id)) {
					scoreData.put(json("score", scores.get(id), "user", json("id", id)));
				}
				return json("data", scoreData);
			case "scores POST":
				scores.put(id, Integer.parseInt(parameters.getString("score")));
				return json("success", true);
			case "achievements GET":
				JSONArray achievementData = new JSONArray();
				for (JSONObject achievement : achievementsOf(id).values()) {
					achievementData.put(json("data", json("achievement", achievement)));
				}
				return json("data", achievementData);
			case "achievements POST":
				String url = parameters.getString("achievement");
				if (!achievementsOf(id).containsKey(url)) {
					achievementsOf(id).put(url, json("id", String.valueOf(++lastId), "title", Uri.parse(url).getLastPathSegment(), "url", url));
				}
				return json("success", true);
			case "achievements DELETE":
				achievementsOf(id).remove(parameters.getString("achievement"));
				return json("success", true);
			case "feed POST":
				return mine ? json("id", storePost(parameters)) : null;
			default:
				return null;
		}
	}

	private static AccessToken signedIn() {
		AccessToken current = AccessToken.getCurrentAccessToken();
		if (current == null) {
			throw new FacebookException("No one is signed in");
		}
		return current;
	}

	private static String accountId() {
		JSONObject account = settings.optJSONObject("account");
		return account != null ? account.optString("id") : "";
	}

	private static JSONArray list(String key) {
		JSONArray list = settings.optJSONArray(key);
		return list != null ? list : new JSONArray();
	}

	/**
	 * Keeps the first limit entries and adds no paging object or cursors, unlike the Graph
	 * service's paged lists. A limit that is not a number throws, and answer turns that into error
	 * 100.
	 */
	private static JSONArray limit(JSONArray list, Bundle parameters) {
		String limit = parameters.getString("limit");
		int count = limit != null ? Math.min(Integer.parseInt(limit), list.length()) : list.length();
		JSONArray limited = new JSONArray();
		for (int i = 0; i < count; i++) {
			limited.put(list.opt(i));
		}
		return limited;
	}

	private static Map<String, JSONObject> achievementsOf(String userId) {
		return achievements.computeIfAbsent(userId, key -> new LinkedHashMap<>());
	}

	/** An app request's data is kept as a JSON object when it is one, else as the string. */
	private static Object parseData(String data) {
		try {
			return data != null ? new JSONObject(data) : null;
		} catch (JSONException e) {
			return data;
		}
	}

	private static JSONObject json(Object... keysAndValues) {
		JSONObject object = new JSONObject();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			put(object, (String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return object;
	}

	private static void put(JSONObject object, String key, Object value) {
		try {
			object.put(key, value);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static GraphResponse error(int code, String message) {
		return new GraphResponse(null, new FacebookRequestError(code, message));
	}
}
