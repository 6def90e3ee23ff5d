/*
 * Shared constants for the GDPR popups: page names, query templates filled by String.format in
 * GDPRView.prepareWebViewUrl, and the integer type codes passed through the Intent, together with
 * the show methods that GDPRView implements.
 */
package net.renroria.Okey.gdpr.view;

import net.renroria.Okey.gdpr.model.GDPRData;

public interface GDPRViewInterface {

    String POPUP_DATA_REQUEST = "dataRequest.html";
    String POPUP_TO_BE_DELETED = "accountDeleted.html";
    String POPUP_SUSPENDED = "suspended.html";
    /**
     * Placeholders are filled by position, so their order must match the argument order in
     * prepareWebViewUrl.
     */
    String DATA_REQUEST_URL_PARAMETERS = "?zid=%s&pin=%s&appId=%s&gdprBaseUrl=%s&csUrl=%s&language=%s&banned=%s";
    String SUSPENDED_URL_PARAMETERS = "?zid=%s&csUrl=%s&language=%s";
    String TO_BE_DELETED_URL_PARAMETERS = "?zid=%s&pin=%s&appId=%s&gdprBaseUrl=%s&language=%s";
    int GDPR_DATA_REQUEST = 1;
    int GDPR_SUSPENDED_REQUEST = 2;
    int GDPR_TO_BE_DELETED_REQUEST = 3;

    void showDataRequestUI(GDPRData data, String oneTimePin, String language);

    void showDataRequestUIForBannedUser(GDPRData data, String oneTimePin, String language);

    void showSuspendedUI(GDPRData data, String language);

    void showToBeDeletedUI(GDPRData data, String oneTimePin, String language);

    void start();
}
