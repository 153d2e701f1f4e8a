// Stand-in for the Fyber SDK's mediation adapter base (the Fyber SDK is not served). Its adapters
// use two naming sets, so every member has a plain default and each adapter overrides its set.
package com.fyber.mediation;

import com.fyber.Fyber;
import com.fyber.ads.banners.mediation.BannerMediationCallback;
import com.fyber.ads.interstitials.mediation.InterstitialBaseAd;
import com.fyber.ads.videos.mediation.VideoMediationAd;
import com.fyber.ads.videos.mediation.a_2;
import java.util.Map;

public class MediationAdapter {
    public static <T> T getConfig(Map<String, Object> config, String key, Class<T> type) {
        Object value = config == null ? null : config.get(key);
        return type.isInstance(value) ? type.cast(value) : null;
    }

    public static <T> T getConfigOrDefault(Map<String, Object> config, String key, T fallback, Class<T> type) {
        T value = getConfig(config, key, type);
        return value != null ? value : fallback;
    }

    public static <T> T getConfiguration(Map<String, Object> config, String key, Class<T> type) {
        return getConfig(config, key, type);
    }

    public static <T> T getConfigurationOrDefault(Map<String, Object> config, String key, T fallback, Class<T> type) {
        return getConfigOrDefault(config, key, fallback, type);
    }

    protected String getUserId() {
        return Fyber.getSettings().userId;
    }

    public String getNetworkName() {
        return getName();
    }

    public String getSdkVersion() {
        return getVersion();
    }

    public BannerMediationCallback<?> createBanner() {
        return getBannerMediationAdapter();
    }

    public a_2<?> getRewardedVideoAd() {
        return null;
    }

    public InterstitialBaseAd<?> getInterstitialAd() {
        return getInterstitialMediationAdapter();
    }

    protected void setGdprConsent(int consent) {
        updateGdprConsent(consent);
    }

    public String getName() {
        return null;
    }

    public String getVersion() {
        return null;
    }

    public VideoMediationAd<?> getVideoMediationAdapter() {
        return null;
    }

    public InterstitialBaseAd<?> getInterstitialMediationAdapter() {
        return null;
    }

    public BannerMediationCallback<?> getBannerMediationAdapter() {
        return null;
    }

    protected void updateGdprConsent(int consent) {
    }
}
