/*
 * Contract for fetching a GDPR pin asynchronously and for clearing any cached pin.
 */
package net.renroria.Okey.gdpr.pin;

public interface GDPRPinInterface {

    interface PinCallback {
        void onPinReceived(String pin);
        void onPinIssue();
    }

    void get(String serviceUrl, String appId, String zId, String authToken, PinCallback callback);
    void reset();

}
