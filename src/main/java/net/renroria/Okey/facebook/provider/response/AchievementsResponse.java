/*
 * Result of an achievements request, built only through its static factories: success keeps the
 * given list, either fail variant records the error, and empty hands back one shared instance.
 */
package net.renroria.Okey.facebook.provider.response;

import com.facebook.FacebookRequestError;

import java.util.Collections;
import java.util.List;

import net.renroria.Okey.facebook.model.AchievementModel;

public class AchievementsResponse extends AbstractFacebookResponse {

    /**
     * Shared by every empty() call; it has no exception, so it counts as successful with an empty
     * list.
     */
    private static final AchievementsResponse EMPTY_RESPONSE = new AchievementsResponse();

    /**
     * Starts as an immutable empty list, so failed results return an empty list rather than null.
     */
    private List<AchievementModel> achievements = Collections.emptyList();

    public static AchievementsResponse success(List<AchievementModel> achievements) {
        AchievementsResponse achievementsResponse = new AchievementsResponse();
        achievementsResponse.achievements = achievements;
        return achievementsResponse;
    }

    public static AchievementsResponse fail(FacebookRequestError error) {
        AchievementsResponse achievementsResponse = new AchievementsResponse();
        achievementsResponse.setError(error);
        return achievementsResponse;
    }

    public static AchievementsResponse fail(Exception exception) {
        AchievementsResponse achievementsResponse = new AchievementsResponse();
        achievementsResponse.exception = exception;
        return achievementsResponse;
    }

    public static AchievementsResponse empty() {
        return EMPTY_RESPONSE;
    }

    public List<AchievementModel> getAchievements() {
        return achievements;
    }
}
