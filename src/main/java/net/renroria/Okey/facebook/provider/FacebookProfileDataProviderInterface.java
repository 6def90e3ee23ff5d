/*
 * Contract for loading the token owner's own profile data with an access token.
 */
package net.renroria.Okey.facebook.provider;

import com.facebook.AccessToken;

import net.renroria.Okey.facebook.provider.response.ProfileDataResponse;

public interface FacebookProfileDataProviderInterface {
	ProfileDataResponse getMyProfileData(AccessToken accessToken);
}
