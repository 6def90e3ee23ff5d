package net.renroria.Okey.models;

/**
 * A room only gold members may join.
 */
public class RoomInfoVip extends RoomInfo {
}
