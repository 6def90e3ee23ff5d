/*
 * Single access point that drives the data-privacy screens: authenticated stores the user's data
 * and resets the pin helper, and each later request starts the view, usually fetches a pin with
 * that data, then shows the matching screen in the current language. The stored data is read by
 * every request method, so authenticated must run before them; a failed pin fetch still shows the
 * screen, with an empty pin.
 */
package net.renroria.Okey.gdpr;

import android.content.Context;

import net.renroria.Okey.gdpr.model.GDPRData;
import net.renroria.Okey.gdpr.pin.GDPRPin;
import net.renroria.Okey.gdpr.pin.GDPRPinInterface;
import net.renroria.Okey.gdpr.view.GDPRView;
import net.renroria.Okey.gdpr.view.GDPRViewInterface;
import net.renroria.Okey.log.AndroidLogger;

public class GDPRService implements GDPRServiceInterface {
    /**
     * Created lazily by getInstance and reused afterwards.
     */
    private static GDPRService instance;

    private GDPRPinInterface gdprPin;
    private GDPRViewInterface gdprView;

    private GDPRData gdprData;
    private String language = "EN"; // Default language

    /**
     * Package-private so code in this package can supply other pin and view implementations.
     */
    GDPRService(GDPRPinInterface gdprPin, GDPRViewInterface gdprView) {
        this.gdprPin = gdprPin;
        this.gdprView = gdprView;
    }

    public static GDPRService getInstance() {
        if (instance == null) {
            AndroidLogger logger = new AndroidLogger();
            logger.setTag("GDPR");

            instance = new GDPRService(new GDPRPin(logger), new GDPRView());
        }

        return instance;
    }

    /**
     * Works only when the view is a GDPRView, as in the instance built by getInstance.
     */
    public void initialize(Context context) {
        ((GDPRView) gdprView).initialize(context);
    }

    @Override
    public void authenticated(GDPRData gdprData) {
        this.gdprData = gdprData;
        gdprPin.reset();
    }

    @Override
    public void dataRequested() {
        gdprView.start();
        gdprPin.get(gdprData.pinServiceUrl, gdprData.appId, gdprData.zyngaId, gdprData.authToken, new GDPRPinInterface.PinCallback() {
            @Override
            public void onPinReceived(String pin) {
                gdprView.showDataRequestUI(gdprData, pin, language);
            }

            @Override
            public void onPinIssue() {
                gdprView.showDataRequestUI(gdprData, "", language);
            }
        });
    }

    @Override
    public void dataRequestedForBannedUser() {
        gdprView.start();
        gdprPin.get(gdprData.pinServiceUrl, gdprData.appId, gdprData.zyngaId, gdprData.authToken, new GDPRPinInterface.PinCallback() {
            @Override
            public void onPinReceived(String pin) {
                gdprView.showDataRequestUIForBannedUser(gdprData, pin, language);
            }

            @Override
            public void onPinIssue() {
                gdprView.showDataRequestUIForBannedUser(gdprData, "", language);
            }
        });
    }

    /**
     * Unlike the other screens, this one needs no pin, so no fetch is made.
     */
    @Override
    public void suspended() {
        gdprView.start();
        gdprView.showSuspendedUI(gdprData, language);
    }

    @Override
    public void toBeDeleted() {
        gdprView.start();
        gdprPin.get(gdprData.pinServiceUrl, gdprData.appId, gdprData.zyngaId, gdprData.authToken, new GDPRPinInterface.PinCallback() {
            @Override
            public void onPinReceived(String pin) {
                gdprView.showToBeDeletedUI(gdprData, pin, language);
            }

            @Override
            public void onPinIssue() {
                gdprView.showToBeDeletedUI(gdprData, "", language);
            }
        });
    }

    /**
     * Read when each screen is shown, so a change also reaches callbacks still waiting for a pin.
     */
    @Override
    public void setLanguage(String code) {
        this.language = code;
    }
}
