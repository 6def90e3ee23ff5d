/*
 * Turns one Graph API friend object into a value holding its name, id-based invite token and
 * picture data, and builds a list of these from a JSON array. The list is built by reading the
 * entries at the positions returned by Utils.generateDistinctRandomNumbers. Equality and hashing
 * rest on the invite token alone.
 */
package net.renroria.Okey.facebook.model;

import java.util.LinkedList;
import java.util.List;

import net.renroria.Okey.facebook.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InvitableFacebookFriend {
	private String profilePictureUrl;
	private boolean isSilhouette;
	private String inviteToken;
	private String name;

	/**
	 * Reads picture.data.url, picture.data.is_silhouette, id and name. Any missing key makes
	 * org.json throw JSONException, so the caller never gets a partly filled object.
	 */
	public static InvitableFacebookFriend build(JSONObject friend) throws JSONException {
		InvitableFacebookFriend invitableFacebookFriend = new InvitableFacebookFriend();

		JSONObject userPicture = friend.getJSONObject("picture").getJSONObject("data");

		invitableFacebookFriend.profilePictureUrl = userPicture.getString("url");
		invitableFacebookFriend.isSilhouette = userPicture.getBoolean("is_silhouette");
		invitableFacebookFriend.inviteToken = friend.getString("id");
		invitableFacebookFriend.name = friend.getString("name");

		return invitableFacebookFriend;
	}

	public static List<InvitableFacebookFriend> buildFriendList(JSONArray data, int count) throws JSONException {
		List<InvitableFacebookFriend> friendsList = new LinkedList<InvitableFacebookFriend>();
		// Passes the wanted count and the array length. Each returned index is looked up in data,
		// so the list order follows the order of the returned indices.
		int[] randomIndexList = Utils.generateDistinctRandomNumbers(count, data.length());
		for (int randomIndex : randomIndexList) {
			friendsList.add(build(data.getJSONObject(randomIndex)));
		}

		return friendsList;
	}

	public String getProfilePictureUrl() {
		return profilePictureUrl;
	}

	public boolean isSilhouette() {
		return isSilhouette;
	}

	public String getInviteToken() {
		return inviteToken;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return "InvitableFacebookFriend{" +
			"inviteToken='" + inviteToken + '\'' +
			", name='" + name + '\'' +
			'}';
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		InvitableFacebookFriend that = (InvitableFacebookFriend) o;

		// Two friends whose tokens are both null compare equal, which matches hashCode returning 0
		// for a null token.
		if (inviteToken != null ? !inviteToken.equals(that.inviteToken) : that.inviteToken != null) return false;

		return true;
	}

	@Override
	public int hashCode() {
		return inviteToken != null ? inviteToken.hashCode() : 0;
	}
}
