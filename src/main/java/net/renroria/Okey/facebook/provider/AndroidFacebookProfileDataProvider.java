/*
 * Fetches the token owner's own profile with a blocking Graph me request limited to
 * DEFAULT_USER_FIELDS, and wraps the result as a ProfileDataResponse.
 */
package net.renroria.Okey.facebook.provider;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import net.renroria.Okey.facebook.model.FacebookUser;
import net.renroria.Okey.facebook.provider.response.ProfileDataResponse;

public class AndroidFacebookProfileDataProvider implements FacebookProfileDataProviderInterface {

	/**
	 * The installed-friends request sends this same field list, so a friend and the own profile
	 * carry the same fields.
	 */
	public static final String DEFAULT_USER_FIELDS = "id,name,first_name,middle_name,last_name,link,email";

	@Override
	public ProfileDataResponse getMyProfileData(AccessToken accessToken) {
		GraphRequest profileRequest = prepareUserGraphRequest(accessToken);
		GraphResponse response = profileRequest.executeAndWait();
		// A Graph error gives a fail response. Otherwise the reply JSON goes straight into
		// FacebookUser, and because there is no try block here, anything FacebookUser throws
		// reaches the caller.
		return response.getError() != null ? ProfileDataResponse.fail(response.getError()) : ProfileDataResponse.success(new FacebookUser(response.getJSONObject()));
	}

	private GraphRequest prepareUserGraphRequest(AccessToken accessToken) {
		GraphRequest graphRequest = GraphRequest.newMeRequest(accessToken, null);
		graphRequest.getParameters().putString("fields", DEFAULT_USER_FIELDS);
		return graphRequest;
	}
}
