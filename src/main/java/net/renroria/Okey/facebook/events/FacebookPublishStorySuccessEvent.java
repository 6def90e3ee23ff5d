/*
 * Pairs a post id string with an int request id; both are set only in the constructor and read
 * through getters.
 */
package net.renroria.Okey.facebook.events;

public class FacebookPublishStorySuccessEvent {
    private String postId;
    private int requestId;

    public FacebookPublishStorySuccessEvent(String postId, int requestId) {
        this.postId = postId;
        this.requestId = requestId;
    }

    public String getPostId() {
        return postId;
    }

    public int getRequestId() {
        return requestId;
    }
}
