/*
 * Plain holder for the ids, auth token and service URLs used by the pin request and the popup
 * pages; all fields are public and mutable.
 */
package net.renroria.Okey.gdpr.model;

public class GDPRData {
    public String appId;
    public String zyngaId;
    public String authToken;
    public String csUrl;
    public String gdprPortalUrl;
    public String popupUrl;
    public String pinServiceUrl;

    /**
     * Parameter names differ from the fields: customerSupportUrl fills csUrl and directPortalUrl
     * fills gdprPortalUrl.
     */
    public GDPRData(String appId, String zyngaId, String authToken, String customerSupportUrl, String directPortalUrl, String popupUrl, String pinServiceUrl){
        this.appId = appId;
        this.zyngaId = zyngaId;
        this.authToken = authToken;
        this.csUrl = customerSupportUrl;
        this.gdprPortalUrl = directPortalUrl;
        this.popupUrl = popupUrl;
        this.pinServiceUrl = pinServiceUrl;
    }
}
