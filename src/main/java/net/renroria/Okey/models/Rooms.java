package net.renroria.Okey.models;

import java.util.ArrayList;

/**
 * The room list the server sends on return to lobby, with the room it suggests for this player.
 */
public class Rooms {
    public long bestRoomId = -1;
    private ArrayList<RoomInfo> rooms = new ArrayList<RoomInfo>();

    public ArrayList<RoomInfo> getAllRooms() {
        return rooms;
    }
}
