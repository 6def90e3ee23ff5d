/*
 * Reads game data for a given user id from the Facebook Graph API: the score from the scores edge
 * and the achievements from the achievements edge. Each public method first checks its constructor
 * flag; when the feature is disabled it returns an empty response without making a request.
 * Otherwise it runs a blocking GET, logs the raw reply, and maps Graph errors and parsing
 * exceptions to fail responses.
 */
package net.renroria.Okey.facebook.provider;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;

import java.util.ArrayList;
import java.util.List;

import net.renroria.Okey.facebook.model.AchievementModel;
import net.renroria.Okey.facebook.provider.response.AchievementsResponse;
import net.renroria.Okey.facebook.provider.response.ScoreResponse;
import net.renroria.Okey.log.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AndroidFacebookGameDataProvider implements FacebookGameDataProviderInterface {
	private final Logger logger;
	private final boolean achievementsEnabled;
	private final boolean scoresEnabled;

	public AndroidFacebookGameDataProvider(Logger logger, boolean achievementsEnabled, boolean scoresEnabled) {
		this.logger = logger;
		this.achievementsEnabled = achievementsEnabled;
		this.scoresEnabled = scoresEnabled;
	}

	@Override
	public ScoreResponse getScore(AccessToken accessToken, String userID) {
		if (scoresEnabled) {
			return getScoreForUser(accessToken, userID);
		} else {
			logger.d("Scores disabled!");
			return ScoreResponse.empty();
		}
	}

	private ScoreResponse getScoreForUser(AccessToken accessToken, String userID) {
		// The path is built from the caller's user id, so id 123 gives 123/scores.
		GraphRequest scoreRequest = new GraphRequest(accessToken, userID + "/scores", null, HttpMethod.GET);

		GraphResponse scoreRequestResponse = scoreRequest.executeAndWait();
		// This is logged before the error check, so failed replies are logged too.
		logger.d("score graph response : " + scoreRequestResponse.getJSONObject());
		if (scoreRequestResponse.getError() != null) {
			return ScoreResponse.fail(scoreRequestResponse.getError());
		} else {
			try {
				JSONArray scoreArray = scoreRequestResponse.getJSONObject().getJSONArray("data");
				// An empty data array is reported as empty, not as fail. Otherwise only the first
				// entry's score is used and any further entries are ignored.
				if (scoreArray.length() > 0) {
					int myScore = scoreArray.getJSONObject(0).getInt("score");
					logger.d("Score : " + myScore);
					return ScoreResponse.success(myScore);
				} else {
					return ScoreResponse.empty();
				}
			} catch (Exception e) {
				return ScoreResponse.fail(e);
			}
		}
	}

	@Override
	public AchievementsResponse getAchievements(AccessToken accessToken, String userID) {
		if (achievementsEnabled) {
			return getAchievementsForUser(accessToken, userID);
		} else {
			logger.d("Achievements disabled!");
			return AchievementsResponse.empty();
		}
	}

	private AchievementsResponse getAchievementsForUser(AccessToken accessToken, String userID) {
		GraphRequest achievementRequest = new GraphRequest(accessToken, userID + "/achievements", null, HttpMethod.GET);
		GraphResponse achievementRequestResponse = achievementRequest.executeAndWait();
		logger.d("achievements graph response : " + achievementRequestResponse.getJSONObject());
		if (achievementRequestResponse.getError() != null) {
			// Unlike the score path, this passes on the Graph error's exception instead of the
			// error object.
			return AchievementsResponse.fail(achievementRequestResponse.getError().getException());
		} else {
			try {
				JSONArray achievements = achievementRequestResponse.getJSONObject().getJSONArray("data");
				List<AchievementModel> achievementModels = new ArrayList<>();
				for (int i = 0; i < achievements.length(); i++) {
					// Each entry must nest data.achievement with title, url and id. A single
					// malformed entry throws, which turns the whole result into a fail response
					// and discards the entries already parsed.
					JSONObject achievement = achievements.getJSONObject(i).getJSONObject("data").getJSONObject("achievement");
					AchievementModel model = new AchievementModel();
					model.setTitle(achievement.getString("title"));
					model.setUrl(achievement.getString("url"));
					model.setID(achievement.getString("id"));
					logger.d("Achievement model : " + model);
					achievementModels.add(model);
				}
				return AchievementsResponse.success(achievementModels);
			} catch (Exception e) {
				return AchievementsResponse.fail(e);
			}
		}
	}
}
