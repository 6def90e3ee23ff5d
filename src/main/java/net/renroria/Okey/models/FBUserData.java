package net.renroria.Okey.models;

/**
 * The signed-in Facebook user as the server login needs it.
 */
public class FBUserData {
    public String name;
    public long id;
    public String email;
    public String gender;
}
