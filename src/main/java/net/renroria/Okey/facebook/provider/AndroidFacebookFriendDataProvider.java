/*
 * Fetches a user's friend data through blocking Facebook Graph requests and turns the JSON replies
 * into response objects. Installed friends come from the my-friends request with the shared
 * profile field list, and each is marked as installed. Invitable friends come from
 * me/invitable_friends, limited to the wanted count, and are then passed through
 * InvitableFacebookFriend.buildFriendList. Graph errors and parsing exceptions both end in a fail
 * response instead of propagating. A wanted count of zero or less skips the invitable request and
 * yields an empty response.
 */
package net.renroria.Okey.facebook.provider;

import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;

import java.util.ArrayList;
import java.util.List;

import net.renroria.Okey.facebook.model.FacebookUser;
import net.renroria.Okey.facebook.model.InvitableFacebookFriend;
import net.renroria.Okey.facebook.provider.response.InstalledFriendsResponse;
import net.renroria.Okey.facebook.provider.response.InvitableFriendsResponse;
import net.renroria.Okey.log.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AndroidFacebookFriendDataProvider implements FacebookFriendDataProviderInterface {
	/**
	 * Asks for the friend's name and a 128 by 128 picture. InvitableFacebookFriend.build also
	 * reads id, picture.data.url and picture.data.is_silhouette from the reply.
	 */
	private static final String INVITABLE_FRIEND_REQUEST_FIELDS = "name,picture.width(128).height(128)";
	/**
	 * Sent as the limit parameter of the installed-friends request, which caps how many friends
	 * one reply can hold.
	 */
	private static final int MAX_INSTALLED_FACEBOOK_FRIEND_COUNT = 5000;

	private final Logger log;
	private final boolean invitableFriendsEnabled;
	private final int desiredNotInstalledFriendCount;

	public AndroidFacebookFriendDataProvider(Logger log, int desiredNotInstalledFriendCount) {
		this.log = log;
		// The count doubles as the on/off switch: 0 or -1 disables invitable requests, while 10
		// enables them and sends limit=10.
		this.invitableFriendsEnabled = desiredNotInstalledFriendCount > 0;
		this.desiredNotInstalledFriendCount = desiredNotInstalledFriendCount;
	}

	@Override
	public InstalledFriendsResponse getInstalledFriends(AccessToken accessToken) {
		GraphRequest friendsRequest = prepareFriendsRequest(accessToken);
		// executeAndWait runs the request synchronously, so this method blocks the calling thread
		// until the reply arrives.
		GraphResponse response = friendsRequest.executeAndWait();
		if (response.getError() != null) {
			return InstalledFriendsResponse.fail(response.getError());
		} else {
			try {
				// The data array is read inside the try, so a reply without one also ends in a
				// fail response instead of an exception.
				log.d("Friend request json object " + response.getJSONObject().getJSONArray("data"));
				return InstalledFriendsResponse.success(createInstalledFriendListFromJson(response.getJSONObject().getJSONArray("data")));
			} catch (Exception e) {
				log.e("Friend request parsing error  ", e);
				return InstalledFriendsResponse.fail(e);
			}
		}
	}

	private GraphRequest prepareFriendsRequest(AccessToken accessToken) {
		GraphRequest graphRequest = GraphRequest.newMyFriendsRequest(accessToken, null);
		graphRequest.getParameters().putString("fields", AndroidFacebookProfileDataProvider.DEFAULT_USER_FIELDS);
		graphRequest.getParameters().putString("limit", String.valueOf(MAX_INSTALLED_FACEBOOK_FRIEND_COUNT));
		return graphRequest;
	}

	public static List<FacebookUser> createInstalledFriendListFromJson(JSONArray jsonFriendData) throws JSONException {
		List<FacebookUser> friendList = new ArrayList<>();
		for (int i = 0; i < jsonFriendData.length(); i++) {
			JSONObject jsonUserData = jsonFriendData.getJSONObject(i);
			FacebookUser friend = new FacebookUser(jsonUserData);
			// Everyone returned by the my-friends request is flagged as installed.
			friend.setInstalled(true);
			friendList.add(friend);
		}
		return friendList;
	}

	@Override
	public InvitableFriendsResponse getInvitableFriends(AccessToken accessToken) {
		if (invitableFriendsEnabled) {
			return getEnabledInvitableFriendsTask(accessToken);
		} else {
			log.d("InvitableFriends disabled!");
			return InvitableFriendsResponse.empty();
		}
	}

	private InvitableFriendsResponse getEnabledInvitableFriendsTask(AccessToken accessToken) {
		GraphRequest invitableFriendsRequest = createInvitableFriendsRequest(accessToken);
		GraphResponse response = invitableFriendsRequest.executeAndWait();
		if (response.getError() != null) {
			return InvitableFriendsResponse.fail(response.getError());
		} else {
			try {
				log.d("Invitables : " + response.getJSONObject().toString());
				return InvitableFriendsResponse.success(createInvitableFriendListFromJson(response.getJSONObject(), desiredNotInstalledFriendCount));
			} catch (Exception e) {
				log.e("Invitables request parsing error  ", e);
				return InvitableFriendsResponse.fail(e);
			}
		}
	}

	public static List<InvitableFacebookFriend> createInvitableFriendListFromJson(JSONObject jsonFriendsData, int desiredNotInstalledFriendCount) throws JSONException {
		JSONArray data = jsonFriendsData.getJSONArray("data");
		return InvitableFacebookFriend.buildFriendList(data, desiredNotInstalledFriendCount);
	}

	private GraphRequest createInvitableFriendsRequest(AccessToken accessToken) {
		return new GraphRequest(
			accessToken,
			"me/invitable_friends",
			createInvitableFriendsBundle(),
			HttpMethod.GET,
			null
		);
	}

	private Bundle createInvitableFriendsBundle() {
		Bundle bundle = new Bundle(2);
		bundle.putString("limit", String.valueOf(desiredNotInstalledFriendCount));
		bundle.putString("fields", INVITABLE_FRIEND_REQUEST_FIELDS);
		return bundle;
	}
}
