/*
 * Result of a profile-data request: success carries one user, and the two fail factories record a
 * request error or a bare exception while the user stays null.
 */
package net.renroria.Okey.facebook.provider.response;

import com.facebook.FacebookRequestError;

import net.renroria.Okey.facebook.model.FacebookUser;

public class ProfileDataResponse extends AbstractFacebookResponse {

    /**
     * Null for any failed response; read it only after isSuccessful returns true.
     */
    private FacebookUser facebookUser;

    public static ProfileDataResponse success(FacebookUser facebookUser) {
        ProfileDataResponse profileDataResponse = new ProfileDataResponse();
        profileDataResponse.facebookUser = facebookUser;
        return profileDataResponse;
    }

    /**
     * The error must be non-null, since setError reads its exception.
     */
    public static ProfileDataResponse fail(FacebookRequestError error) {
        ProfileDataResponse profileDataResponse = new ProfileDataResponse();
        profileDataResponse.setError(error);
        return profileDataResponse;
    }

    public static ProfileDataResponse fail(Exception exception) {
        ProfileDataResponse profileDataResponse = new ProfileDataResponse();
        profileDataResponse.exception = exception;
        return profileDataResponse;
    }

    public FacebookUser getFacebookUser() {
        return facebookUser;
    }
}
