package net.renroria.Okey.models;

/**
 * Settings of a game table. -1 and null mean the server did not send that setting.
 */
public class GameSettings {
    public int b = -1;
    public Boolean e;
    public Boolean g;
    public Boolean r;
}
