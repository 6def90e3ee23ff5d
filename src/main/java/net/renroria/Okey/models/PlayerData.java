package net.renroria.Okey.models;

/**
 * A player sitting at a game table.
 */
public class PlayerData {
    public long id;
    public String name;
    public boolean isGold;
}
