/*
 * Contract for loading, with an access token, the friends returned as installed and the friends
 * who can be invited.
 */
package net.renroria.Okey.facebook.provider;

import com.facebook.AccessToken;

import net.renroria.Okey.facebook.provider.response.InstalledFriendsResponse;
import net.renroria.Okey.facebook.provider.response.InvitableFriendsResponse;

public interface FacebookFriendDataProviderInterface {
	InstalledFriendsResponse getInstalledFriends(AccessToken accessToken);

	InvitableFriendsResponse getInvitableFriends(AccessToken accessToken);
}
