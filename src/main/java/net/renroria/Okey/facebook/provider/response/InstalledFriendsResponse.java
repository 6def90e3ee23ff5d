/*
 * Result of an installed-friends request, created through static factories: success stores the
 * user list, one fail takes a Facebook request error and routes it through setError, and the other
 * stores a bare exception.
 */
package net.renroria.Okey.facebook.provider.response;

import com.facebook.FacebookRequestError;

import java.util.Collections;
import java.util.List;

import net.renroria.Okey.facebook.model.FacebookUser;

public class InstalledFriendsResponse extends AbstractFacebookResponse {

    /**
     * Failed responses keep this immutable empty list as their friends.
     */
    private List<FacebookUser> installedFriends = Collections.emptyList();

    public static InstalledFriendsResponse success(List<FacebookUser> facebookUserList) {
        InstalledFriendsResponse installedFriendsResponse = new InstalledFriendsResponse();
        installedFriendsResponse.installedFriends = facebookUserList;
        return installedFriendsResponse;
    }

    public static InstalledFriendsResponse fail(FacebookRequestError error) {
        InstalledFriendsResponse installedFriendsResponse = new InstalledFriendsResponse();
        installedFriendsResponse.setError(error);
        return installedFriendsResponse;
    }

    /**
     * Leaves the request error null, so getErrorMessage falls back to the exception's message.
     */
    public static InstalledFriendsResponse fail(Exception exception) {
        InstalledFriendsResponse installedFriendsResponse = new InstalledFriendsResponse();
        installedFriendsResponse.exception = exception;
        return installedFriendsResponse;
    }

    public List<FacebookUser> getInstalledFriends() {
        return installedFriends;
    }
}
