// Stand-in for the Facebook SDK's CallbackManager (sign-in service, not rebuilt): the stand-in
// delivers outcomes itself, so no activity result ever belongs to it.
package com.facebook;

import android.content.Intent;

public class CallbackManager {

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public static class Factory {
		public static CallbackManager create() {
			return new CallbackManager();
		}
	}
}
