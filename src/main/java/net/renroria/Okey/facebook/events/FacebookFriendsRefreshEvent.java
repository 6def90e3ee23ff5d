/*
 * Bundles two friend lists, installed users and invitable friends, in final fields set once by the
 * constructor.
 */
package net.renroria.Okey.facebook.events;

import java.util.List;

import net.renroria.Okey.facebook.model.FacebookUser;
import net.renroria.Okey.facebook.model.InvitableFacebookFriend;

public class FacebookFriendsRefreshEvent {

    private final List<FacebookUser> installedFriendList;
    private final List<InvitableFacebookFriend> invitableFriendList;

    /**
     * Keeps the given list references as passed, without copying, so later changes the caller
     * makes to those lists show through the getters.
     */
    public FacebookFriendsRefreshEvent(List<FacebookUser> installed, List<InvitableFacebookFriend> invitable) {
        installedFriendList = installed;
        invitableFriendList = invitable;
    }

    public List<FacebookUser> getInstalledFriendList() {
        return installedFriendList;
    }

    public List<InvitableFacebookFriend> getInvitableFriendList() {
        return invitableFriendList;
    }
}
