/*
 * Contract for loading a Facebook user's score and achievements with an access token, each wrapped
 * in its own response type.
 */
package net.renroria.Okey.facebook.provider;

import com.facebook.AccessToken;

import net.renroria.Okey.facebook.provider.response.AchievementsResponse;
import net.renroria.Okey.facebook.provider.response.ScoreResponse;

public interface FacebookGameDataProviderInterface {
	ScoreResponse getScore(AccessToken accessToken, String facebookID);

	AchievementsResponse getAchievements(AccessToken accessToken, String facebookID);
}
