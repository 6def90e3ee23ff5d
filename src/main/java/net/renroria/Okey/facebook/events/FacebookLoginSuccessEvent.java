/*
 * Groups the current user with two friend lists in final fields, all supplied at once by the
 * constructor and returned unchanged by the getters.
 */
package net.renroria.Okey.facebook.events;

import java.util.List;

import net.renroria.Okey.facebook.model.FacebookUser;
import net.renroria.Okey.facebook.model.InvitableFacebookFriend;

public class FacebookLoginSuccessEvent {
    private final FacebookUser me;
    private final List<FacebookUser> friends;
    private final List<InvitableFacebookFriend> invitableFacebookFriends;

    /**
     * The lists are kept by reference, and nothing checks for null, so any of the three values may
     * reach receivers as null.
     */
    public FacebookLoginSuccessEvent(FacebookUser me, List<FacebookUser> friends, List<InvitableFacebookFriend> invitableFacebookFriends) {
        this.me = me;
        this.friends = friends;
        this.invitableFacebookFriends = invitableFacebookFriends;
    }

    public FacebookUser getMe() {
        return me;
    }

    public List<FacebookUser> getFriends() {
        return friends;
    }


    public List<InvitableFacebookFriend> getInvitableFacebookFriends() {
        return invitableFacebookFriends;
    }
}
