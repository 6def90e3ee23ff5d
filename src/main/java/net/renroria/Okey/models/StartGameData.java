package net.renroria.Okey.models;

/**
 * Answer to a play now or create table request.
 */
public class StartGameData {
    public boolean success;
}
