package net.renroria.Okey.models;

import java.util.ArrayList;

/**
 * A notification pushed by the server. buttonTexts and buttonLinks are parallel lists; a button
 * without a link has a null or "null" link.
 */
public class MobileNotificationData {
    public String text;
    public int buttonCount;
    public ArrayList<String> buttonTexts = new ArrayList<String>();
    public ArrayList<String> buttonLinks = new ArrayList<String>();
}
