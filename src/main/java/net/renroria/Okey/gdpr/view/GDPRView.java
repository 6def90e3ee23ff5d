/*
 * Opens GDPRActivity for one of three popup kinds, packing the type, pin, language, banned flag
 * and a ParcelableGDPRData bundle into Intent extras. The activity later passes those extras to
 * the static prepareWebViewUrl, which builds the page URL from popupUrl, a page name and a query
 * string. initialize must be called with a Context before any show method or start, since each of
 * them starts the activity through the stored context.
 */
package net.renroria.Okey.gdpr.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import net.renroria.Okey.gdpr.model.GDPRData;
import net.renroria.Okey.gdpr.model.ParcelableGDPRData;
import net.renroria.Okey.gdpr.view.android.GDPRActivity;

public class GDPRView implements GDPRViewInterface {

    private Context context;

    public void initialize(Context context) {
        this.context = context;
    }

    @Override
    public void showDataRequestUI(GDPRData data, String oneTimePin, String language) {
        startActivityWithIntent(data, oneTimePin, language, GDPR_DATA_REQUEST, false);
    }

    @Override
    public void showDataRequestUIForBannedUser(GDPRData data, String oneTimePin, String language) {
        startActivityWithIntent(data, oneTimePin, language, GDPR_DATA_REQUEST, true);
    }

    /**
     * Unlike the other show methods, this one puts no pin or banned extras; the suspended URL
     * needs neither, and the activity's banned flag defaults to false.
     */
    @Override
    public void showSuspendedUI(GDPRData data, String language) {
        Intent intent = new Intent(context, GDPRActivity.class);
        intent.putExtra(GDPRActivity.GDPR_TYPE, GDPR_SUSPENDED_REQUEST);
        Bundle bundle = new Bundle();
        bundle.putParcelable(GDPRActivity.GDPR_DATA, new ParcelableGDPRData(data));
        intent.putExtra(GDPRActivity.GDPR_DATA, bundle);
        intent.putExtra(GDPRActivity.GDPR_LANGUAGE, language);
        context.startActivity(intent);
    }

    @Override
    public void showToBeDeletedUI(GDPRData data, String oneTimePin, String language){
        startActivityWithIntent(data, oneTimePin ,language, GDPR_TO_BE_DELETED_REQUEST, false);
    }

    /**
     * Sends no extras and so no GDPR_TYPE, and GDPRActivity finishes when onNewIntent receives an
     * intent without a type.
     */
    @Override
    public void start() {
        context.startActivity(new Intent(context, GDPRActivity.class));
    }

    private void startActivityWithIntent(GDPRData data, String oneTimePin, String language, int type, boolean bannedUser) {
        Intent intent = new Intent(context, GDPRActivity.class);
        intent.putExtra(GDPRActivity.GDPR_TYPE, type);
        intent.putExtra(GDPRActivity.GDPR_PIN, oneTimePin);
        intent.putExtra(GDPRActivity.GDPR_LANGUAGE, language);
        intent.putExtra(GDPRActivity.GDPR_BANNED_USER, bannedUser);
        Bundle bundle = new Bundle();
        bundle.putParcelable(GDPRActivity.GDPR_DATA, new ParcelableGDPRData(data));
        intent.putExtra(GDPRActivity.GDPR_DATA, bundle);
        context.startActivity(intent);
    }

    /**
     * Builds the popup URL from popupUrl, a page name and a query string. Only the portal and
     * support URLs are percent-encoded, because they are query values; the ids, pin and language
     * are inserted as they are. Example: type GDPR_SUSPENDED_REQUEST with popupUrl "P/", player
     * "p9", csUrl "c" and language "en" gives "P/suspended.html?zid=p9&csUrl=c&language=en". An
     * unknown type returns popupUrl alone.
     */
    public static String prepareWebViewUrl(ParcelableGDPRData data, int type, String pin, String language, boolean bannedUser) {
        String parameters = "";
        String page = data.data.popupUrl;
        switch (type) {
            case GDPR_DATA_REQUEST:
                page += POPUP_DATA_REQUEST;
                parameters = String.format(DATA_REQUEST_URL_PARAMETERS, data.data.zyngaId, pin, data.data.appId, encode(data.data.gdprPortalUrl), encode(data.data.csUrl), language, bannedUser ? "1" : "0");
                break;
            case GDPR_SUSPENDED_REQUEST:
                page += POPUP_SUSPENDED;
                parameters = String.format(SUSPENDED_URL_PARAMETERS, data.data.zyngaId, encode(data.data.csUrl), language);
                break;
            case GDPR_TO_BE_DELETED_REQUEST:
                page += POPUP_TO_BE_DELETED;
                parameters = String.format(TO_BE_DELETED_URL_PARAMETERS, data.data.zyngaId, pin, data.data.appId, encode(data.data.gdprPortalUrl), language);
                break;
        }
        return page + parameters;
    }

    /**
     * On UnsupportedEncodingException the input is returned unencoded.
     */
    private static String encode(String url) {
        try {
            url = URLEncoder.encode(url, "utf-8");
        } catch (UnsupportedEncodingException ignore) {}
        return url;
    }

}
