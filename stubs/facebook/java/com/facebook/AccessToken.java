// Stand-in for the Facebook SDK's AccessToken (sign-in service, not rebuilt): the token a login
// hands out, and the one currently signed in.
package com.facebook;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class AccessToken {
	private static volatile AccessToken current;

	private final String token;
	private final Set<String> permissions;
	private final Date expires;

	/**
	 * The application id, user id, declined permissions, source and last refresh time are
	 * accepted but not kept: nothing in the stand-in reads them back.
	 */
	public AccessToken(String token, String applicationId, String userId, Collection<String> permissions,
			Collection<String> declinedPermissions, String source, Date expires, Date lastRefresh) {
		this.token = token;
		this.permissions = permissions == null ? Collections.<String>emptySet()
				: Collections.unmodifiableSet(new HashSet<>(permissions));
		this.expires = expires;
	}

	public static AccessToken getCurrentAccessToken() {
		return current;
	}

	public static void setCurrentAccessToken(AccessToken accessToken) {
		current = accessToken;
	}

	public String getToken() {
		return token;
	}

	public Set<String> getPermissions() {
		return permissions;
	}

	public boolean isExpired() {
		return expires != null && expires.before(new Date());
	}
}
