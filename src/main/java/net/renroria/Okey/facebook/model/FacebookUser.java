/*
 * Reads a user's id, name, first name and email once, at construction, and keeps them fixed. The
 * install flag, score and achievement list are set afterward, and toString reports everything
 * except first name and email.
 */
package net.renroria.Okey.facebook.model;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * A Facebook user built from a Graph user object; a field the object lacks is empty.
 */
public class FacebookUser {
    private final String userId;
    private final String name;
    private final String firstName;
    private final String email;
    private boolean installed;
    private int score;
    /**
     * Starts as the shared immutable empty list, so toString prints [] before setAchievements
     * runs, and this default cannot be added to.
     */
    private List<AchievementModel> achievements = Collections.emptyList();

    public FacebookUser(JSONObject json) {
        userId = json.optString("id");
        name = json.optString("name");
        firstName = json.optString("first_name");
        email = json.optString("email");
    }

    public String getUserId() {
        return userId;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getEmail() {
        return email;
    }

    public void setInstalled(boolean installed) {
        this.installed = installed;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public void setAchievements(List<AchievementModel> achievements) {
        // Keeps the given list itself; passing null makes toString print null.
        this.achievements = achievements;
    }

    @Override
    public String toString() {
        return "FacebookUser{id='" + userId + "', name='" + name + "', installed=" + installed + ", score=" + score
            + ", achievements=" + achievements + "}";
    }
}
