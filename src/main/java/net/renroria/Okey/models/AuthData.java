package net.renroria.Okey.models;

import net.renroria.Okey.gdpr.model.GDPRData;

/**
 * The server's answer to a login. points is -1 when the answer carried none; legal and gdprData
 * are null when the answer carried none.
 */
public class AuthData {
    public static final String GDPR_PENDING_DELETE = "pendingDelete";
    public static final String GDPR_SUSPENDED = "suspended";

    public boolean success;
    public long playerId = -1;
    public String name;
    public int points = -1;
    public boolean gold;
    public boolean banned;
    public LegalModel legal;
    public boolean gdprEnabled;
    public String gdprStatus;
    public GDPRData gdprData;

    public boolean isBanned() {
        return banned;
    }

    public boolean hasLegalData() {
        return legal != null;
    }
}
