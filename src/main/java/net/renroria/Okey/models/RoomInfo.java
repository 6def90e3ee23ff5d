package net.renroria.Okey.models;

/**
 * A room as listed in the lobby. -1 means the server did not send that number.
 */
public class RoomInfo {
    public long id = -1;
    public String name;
    public int userCount = -1;
    public int maxUsers = -1;
    public int minPoints = -1;
}
