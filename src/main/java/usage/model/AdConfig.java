/*
 * Holds ad unit identifiers for two ad networks, the AdMob ids and the fb ids, plus the privacy
 * and moreapps texts, each behind its own getter and setter. Being Serializable, an instance can
 * travel in an Intent extra or Bundle. Graph_Activity uses getAdMobBanner, read through
 * LauncherActivity.adConfig, as its banner unit id.
 */
package usage.model;

import java.io.Serializable;

public class AdConfig implements Serializable {
    private String adMobAppID;
    private String adMobBanner;
    private String adMobInter;
    private String adMobNative;
    private String fbBanner;
    private String fbInter;
    private String fbNative;
    private String fbNativeBanner;
    private String moreapps;
    private String privacy;

    public String getAdMobAppID() {
        return adMobAppID;
    }

    public String getAdMobBanner() {
        return adMobBanner;
    }

    public String getAdMobInter() {
        return adMobInter;
    }

    public String getAdMobNative() {
        return adMobNative;
    }

    public String getFbBanner() {
        return fbBanner;
    }

    public String getFbInter() {
        return fbInter;
    }

    public String getFbNative() {
        return fbNative;
    }

    public String getFbNativeBanner() {
        return fbNativeBanner;
    }

    public String getMoreapps() {
        return moreapps;
    }

    public String getPrivacy() {
        return privacy;
    }

    public void setAdMobAppID(String adMobAppID) {
        this.adMobAppID = adMobAppID;
    }

    public void setAdMobBanner(String adMobBanner) {
        this.adMobBanner = adMobBanner;
    }

    public void setAdMobInter(String adMobInter) {
        this.adMobInter = adMobInter;
    }

    public void setAdMobNative(String adMobNative) {
        this.adMobNative = adMobNative;
    }

    public void setFbBanner(String fbBanner) {
        this.fbBanner = fbBanner;
    }

    public void setFbInter(String fbInter) {
        this.fbInter = fbInter;
    }

    public void setFbNative(String fbNative) {
        this.fbNative = fbNative;
    }

    public void setFbNativeBanner(String fbNativeBanner) {
        this.fbNativeBanner = fbNativeBanner;
    }

    public void setMoreapps(String moreapps) {
        this.moreapps = moreapps;
    }

    public void setPrivacy(String privacy) {
        this.privacy = privacy;
    }

    /**
     * Parameter order differs from field order: adMobInter comes before adMobBanner, fbInter
     * before fbBanner, and privacy before moreapps, so positional callers must follow this list.
     */
    public AdConfig(String adMobAppID, String adMobInter, String adMobBanner, String adMobNative, String fbInter, String fbBanner, String fbNative, String fbNativeBanner, String privacy, String moreapps) {
        this.adMobAppID = adMobAppID;
        this.adMobInter = adMobInter;
        this.adMobBanner = adMobBanner;
        this.adMobNative = adMobNative;
        this.fbInter = fbInter;
        this.fbBanner = fbBanner;
        this.fbNative = fbNative;
        this.fbNativeBanner = fbNativeBanner;
        this.privacy = privacy;
        this.moreapps = moreapps;
    }

    /**
     * Every field starts as an empty string instead of null, so getters on a fresh instance return
     * non-null text until a setter stores null.
     */
    public AdConfig() {
        this.adMobAppID = "";
        this.adMobBanner = "";
        this.adMobInter = "";
        this.adMobNative = "";
        this.fbBanner = "";
        this.fbInter = "";
        this.fbNative = "";
        this.fbNativeBanner = "";
        this.privacy = "";
        this.moreapps = "";
    }
}
