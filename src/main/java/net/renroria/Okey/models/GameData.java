package net.renroria.Okey.models;

import java.util.ArrayList;

/**
 * A game table in a room. playersIds holds the players' ids as strings, the form the picture cache
 * and picture requests use.
 */
public class GameData {
    public static final int MAX_PLAYERS = 4;

    public long gameId;
    public String gameName;
    public GameSettings gameSettings;
    public ArrayList<PlayerData> players;
    public ArrayList<String> playersIds;

    public boolean isFull() {
        return players != null && players.size() >= MAX_PLAYERS;
    }
}
