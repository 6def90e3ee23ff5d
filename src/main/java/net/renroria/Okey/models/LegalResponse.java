package net.renroria.Okey.models;

/**
 * Answer to a legal request: whether the server recorded the signature.
 */
public class LegalResponse {
    public boolean success;
}
