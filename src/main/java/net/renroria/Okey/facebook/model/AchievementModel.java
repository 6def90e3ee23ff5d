/*
 * A plain holder for an achievement's title, link and id, filled through its setters.
 */
package net.renroria.Okey.facebook.model;

/**
 * An achievement read from the Graph API.
 */
public class AchievementModel {
    private String title;
    private String url;
    private String id;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getID() {
        return id;
    }

    public void setID(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        // Prints all three fields for logging; a field that was never set prints as null.
        return "AchievementModel{title='" + title + "', url='" + url + "', id='" + id + "'}";
    }
}
