/*
 * Holds one login answer's legal state for the terms popup. URLs and popup texts are fixed at
 * construction, while the three flags can only be cleared afterward, through readTos, readPp and
 * accepted, as the player works through the popup.
 */
package net.renroria.Okey.models;

/**
 * Legal documents state from the login answer. Mandatory terms must be accepted before playing;
 * otherwise the updated flags tell which documents changed since the player last read them.
 */
public class LegalModel {
    private boolean mandatory;
    private boolean tosUpdated;
    private boolean ppUpdated;
    private String tosUrl;
    private String ppUrl;
    private String helpUrl;
    private String title;
    private String message;
    private String footer;
    private String acceptButton;
    private String tosButton;
    private String ppButton;

    /**
     * parseAuth passes null for missing URLs and an empty string for missing texts, so only the
     * URL getters can return null.
     */
    public LegalModel(boolean mandatory, boolean tosUpdated, boolean ppUpdated, String tosUrl, String ppUrl,
                      String helpUrl, String title, String message, String footer, String acceptButton,
                      String tosButton, String ppButton) {
        this.mandatory = mandatory;
        this.tosUpdated = tosUpdated;
        this.ppUpdated = ppUpdated;
        this.tosUrl = tosUrl;
        this.ppUrl = ppUrl;
        this.helpUrl = helpUrl;
        this.title = title;
        this.message = message;
        this.footer = footer;
        this.acceptButton = acceptButton;
        this.tosButton = tosButton;
        this.ppButton = ppButton;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public boolean isTosUpdated() {
        return tosUpdated;
    }

    public boolean isPpUpdated() {
        return ppUpdated;
    }

    public String getTosUrl() {
        return tosUrl;
    }

    public String getPpUrl() {
        return ppUrl;
    }

    public boolean hasHelpUrl() {
        // Both null and empty count as no help link, so callers can test this before offering one.
        return helpUrl != null && helpUrl.length() > 0;
    }

    public String getHelpUrl() {
        return helpUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getFooter() {
        return footer;
    }

    public String getAcceptButton() {
        return acceptButton;
    }

    public String getTosButton() {
        return tosButton;
    }

    public String getPpButton() {
        return ppButton;
    }

    /**
     * This method and the two below only clear flags, and nothing here sets a flag again; a fresh
     * state needs a new LegalModel from a later login answer.
     */
    public void readTos() {
        tosUpdated = false;
    }

    public void readPp() {
        ppUpdated = false;
    }

    public void accepted() {
        mandatory = false;
    }
}
