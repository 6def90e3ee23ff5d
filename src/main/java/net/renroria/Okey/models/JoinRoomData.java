package net.renroria.Okey.models;

/**
 * Answer to a join room request. When the join is refused, vip tells whether the room was refused
 * for being a VIP room.
 */
public class JoinRoomData {
    public boolean success;
    public boolean vip;
}
