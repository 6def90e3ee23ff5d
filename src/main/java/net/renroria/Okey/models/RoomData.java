/*
 * Pairs a room id with its game list; callers fill the live list that getAllGameData returns.
 */
package net.renroria.Okey.models;

import java.util.ArrayList;

/**
 * The games of one room.
 */
public class RoomData {
    public long roomId;
    private ArrayList<GameData> games = new ArrayList<GameData>();

    public ArrayList<GameData> getAllGameData() {
        return games;
    }
}
