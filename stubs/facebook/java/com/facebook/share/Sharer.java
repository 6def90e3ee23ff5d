// Stand-in for the Facebook SDK's Sharer (sign-in service, not rebuilt): holds the result of a
// completed share.
package com.facebook.share;

public interface Sharer {

	class Result {
		private final String postId;

		public Result(String postId) {
			this.postId = postId;
		}

		public String getPostId() {
			return postId;
		}
	}
}
