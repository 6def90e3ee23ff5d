// Stand-in for the Facebook SDK's LoginResult (sign-in service, not rebuilt): what a successful
// login reports. The token and denied permissions are accepted but nothing reads them back.
package com.facebook.login;

import com.facebook.AccessToken;

import java.util.Set;

public class LoginResult {
	private final Set<String> recentlyGrantedPermissions;

	public LoginResult(AccessToken accessToken, Set<String> recentlyGrantedPermissions, Set<String> recentlyDeniedPermissions) {
		this.recentlyGrantedPermissions = recentlyGrantedPermissions;
	}

	public Set<String> getRecentlyGrantedPermissions() {
		return recentlyGrantedPermissions;
	}
}
