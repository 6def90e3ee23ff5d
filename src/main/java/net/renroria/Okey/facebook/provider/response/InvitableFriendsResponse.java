/*
 * Result of an invitable-friends request, made only by static factories: success keeps the given
 * list, the fail overloads record a request error or an exception, and empty returns one shared
 * successful instance.
 */
package net.renroria.Okey.facebook.provider.response;

import com.facebook.FacebookRequestError;

import java.util.Collections;
import java.util.List;

import net.renroria.Okey.facebook.model.InvitableFacebookFriend;

public class InvitableFriendsResponse extends AbstractFacebookResponse {

    /**
     * One instance reused by every empty() call; it holds no exception, so isSuccessful is true
     * and the list is empty.
     */
    private static final InvitableFriendsResponse EMPTY_RESPONSE = new InvitableFriendsResponse();

    /**
     * Immutable empty list kept by failed and empty responses.
     */
    private List<InvitableFacebookFriend> invitableFriendList = Collections.emptyList();

    public static InvitableFriendsResponse success(List<InvitableFacebookFriend> invitableFriendList) {
        InvitableFriendsResponse invitableFriendsResponse = new InvitableFriendsResponse();
        invitableFriendsResponse.invitableFriendList = invitableFriendList;
        return invitableFriendsResponse;
    }

    public static InvitableFriendsResponse fail(FacebookRequestError error) {
        InvitableFriendsResponse invitableFriendsResponse = new InvitableFriendsResponse();
        invitableFriendsResponse.setError(error);
        return invitableFriendsResponse;
    }

    /**
     * Sets the exception directly, skipping setError, so getError stays null.
     */
    public static InvitableFriendsResponse fail(Exception exception) {
        InvitableFriendsResponse invitableFriendsResponse = new InvitableFriendsResponse();
        invitableFriendsResponse.exception = exception;
        return invitableFriendsResponse;
    }

    public static InvitableFriendsResponse empty() {
        return EMPTY_RESPONSE;
    }

    public List<InvitableFacebookFriend> getInvitableFriendList() {
        return invitableFriendList;
    }
}
