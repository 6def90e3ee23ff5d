package net.renroria.Okey.facebook;

import java.util.List;
import java.util.Set;

import net.renroria.Okey.facebook.model.FacebookUser;

public interface FacebookInterface {

    /**
     * A field in an interface is implicitly public, static and final, so every implementer and
     * caller sees this one shared prefix.
     */
    public final String INVITE_PREF_TAG = "inv_";

    void login();

    void login(String applicationId);

    void logout();

    void publishStory(String name, String caption, String description, String link, String pictureUrl, int requestCode);

    /**
     * Sends a Facebook request/invite
     * @param toFriends  receiver Facebook user ids
     * @param message  body of the invite
     * @param title  title of the invite
     */
    void sendApplicationRequest(List<String> toFriends, String message, String title);

    void sendApplicationRequest(List<String> toFriends, String message, String title, int requestCode);

    void sendRequest(String message, String toFriend, String data);

    void sendScore(int score);

    void getRequestData(String requestId);

    String getMyAccessToken();

    String getMyUserId();

    void unlockAchievement(String achievementId);

    void deleteAchievement(String achievementId);

    void deleteRequest(String requestId);

    void openPage(String pageId);

    FacebookUser getMe();

    void setPublishStoryNamePrefix(String prefix);

    void setPublishStoryNamePostfix(String postfix);

    String getProfilePictureUrl(String userId, int width, int height);

    boolean requestPublishPermissions();

    /**
     * Opens the Facebook share dialog for a link post.
     *
     * @param link        the shared link
     * @param title       name shown for the link
     * @param picture     picture URL of the post
     * @param subtitle    caption of the link
     * @param description description of the link
     */
    void openFacebookDialog(String link, String title, String picture, String subtitle, String description);

    boolean isSessionValid();


    Set<String> getActiveSessionPermissions();

    /**
     * toString() returns the exact permission string sent to Facebook. Build permission lists from
     * toString(), not name(). Renaming a constant is harmless, but changing its string changes
     * what is requested.
     */
    enum PermissionType {
        USER_FRIENDS("user_friends"),
        EMAIL("email"),
        PUBLIC_PROFILE("public_profile"),
        PUBLISH_ACTIONS("publish_actions");

        private final String permissionString;

        PermissionType(String permissionString) {
            this.permissionString = permissionString;
        }

        @Override
        public String toString() {
            return permissionString;
        }
    }

    enum PermissionAction {
        LOGIN,
        FRIENDS,
        PUBLISH,
        ERROR
    }

    void requestMissingPermissions();


}
