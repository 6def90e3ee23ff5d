/*
 * Events reported to the data-privacy flow, from authentication through request, suspension and
 * deletion states, plus language.
 */
package net.renroria.Okey.gdpr;

import net.renroria.Okey.gdpr.model.GDPRData;

public interface GDPRServiceInterface {
    void authenticated(GDPRData gdprData);
    void dataRequested();
    void dataRequestedForBannedUser();
    void suspended();
    void toBeDeleted();
    void setLanguage(String code);
}
