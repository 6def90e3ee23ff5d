package net.renroria.Okey.models;

/**
 * Answer to a join game request.
 */
public class JoinGameData {
    public boolean success;
}
