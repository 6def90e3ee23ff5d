// Stand-in for the Facebook SDK's ShareFeedContent (sign-in service, not rebuilt): a link to share,
// kept under the same keys a "me/feed" post uses.
package com.facebook.share.internal;

import android.os.Bundle;

public class ShareFeedContent {
	private final Bundle feedParameters;

	private ShareFeedContent(Bundle feedParameters) {
		this.feedParameters = feedParameters;
	}

	public Bundle getFeedParameters() {
		return feedParameters;
	}

	public static class Builder {
		private final Bundle parameters = new Bundle();

		public Builder setLink(String link) {
			parameters.putString("link", link);
			return this;
		}

		public Builder setLinkName(String name) {
			parameters.putString("name", name);
			return this;
		}

		public Builder setLinkCaption(String caption) {
			parameters.putString("caption", caption);
			return this;
		}

		public Builder setLinkDescription(String description) {
			parameters.putString("description", description);
			return this;
		}

		public Builder setPicture(String picture) {
			parameters.putString("picture", picture);
			return this;
		}

		public ShareFeedContent build() {
			return new ShareFeedContent(new Bundle(parameters));
		}
	}
}
