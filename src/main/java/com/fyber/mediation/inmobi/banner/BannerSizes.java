/*
 * Builds twelve InMobi banner sizes, each from its own fresh AdSize builder, in a static
 * initializer. Only the 320x480 size is kept, in the annotated field tagged with the network name
 * "Inmobi". The other eleven NetworkBannerSize objects are created but not stored in any field of
 * this class. The sizes run from 168x28 up to 1280x800.
 */
package com.fyber.mediation.inmobi.banner;

import com.fyber.ads.sizes.AdSize;
import com.fyber.ads.sizes.NetworkBannerSize;
import com.fyber.mediation.annotations.MediationNetworkBannerSize;

public class BannerSizes 
{
    /**
     * Tagged with the same "Inmobi" network name that the adapter reports from getName.
     */
    @MediationNetworkBannerSize("Inmobi")
    public static final NetworkBannerSize INMOBI_BANNER_SIZE;
    
    static 
    {
        // Each size uses a new builder from create(), so no width or height carries over from the
        // previous entry.
        AdSize.Builder builder = AdSize.Builder.create();
        builder.setWidth(168);
        builder.setHeight(28);
        AdSize inmobi168_28 = builder.build();
        // The result is not assigned, so this class keeps no reference to it.
        new NetworkBannerSize("Inmobi", inmobi168_28);

        builder = AdSize.Builder.create();
        builder.setWidth(216);
        builder.setHeight(36);
        AdSize inmobi216_36 = builder.build();
        new NetworkBannerSize("Inmobi", inmobi216_36);

        builder = AdSize.Builder.create();
        builder.setWidth(300);
        builder.setHeight(50);
        AdSize inmobi300_50 = builder.build();
        new NetworkBannerSize("Inmobi", inmobi300_50);

        builder = AdSize.Builder.create();
        builder.setWidth(320);
        builder.setHeight(48);
        AdSize inmobi320_48 = builder.build();
        new NetworkBannerSize("Inmobi", inmobi320_48);

        builder = AdSize.Builder.create();
        builder.setWidth(320);
        builder.setHeight(50);
        AdSize inmobi320_50 = builder.build();
        new NetworkBannerSize("Inmobi", inmobi320_50);

        builder = AdSize.Builder.create();
        builder.setWidth(300);
        builder.setHeight(250);
        AdSize inmobi300_250 = builder.build();
        new NetworkBannerSize("Inmobi", inmobi300_250);

        builder = AdSize.Builder.create();
        builder.setWidth(120);
        builder.setHeight(600);
        AdSize inmobi120_600 = builder.build();
        new NetworkBannerSize("Inmobi", inmobi120_600);

        builder = AdSize.Builder.create();
        builder.setWidth(468);
        builder.setHeight(60);
        AdSize inmobi468_60 = builder.build();
        new NetworkBannerSize("Inmobi", inmobi468_60);

        builder = AdSize.Builder.create();
        builder.setWidth(728);
        builder.setHeight(90);
        AdSize inmobi728_90 = builder.build();
        new NetworkBannerSize("Inmobi", inmobi728_90);

        builder = AdSize.Builder.create();
        builder.setWidth(1024);
        builder.setHeight(768);
        AdSize inmobi1024_768 = builder.build();
        new NetworkBannerSize("Inmobi", inmobi1024_768);

        builder = AdSize.Builder.create();
        builder.setWidth(320);
        builder.setHeight(480);
        AdSize inmobi320_480 = builder.build();
        // The only entry assigned to a field: 320x480 becomes INMOBI_BANNER_SIZE.
        INMOBI_BANNER_SIZE = new NetworkBannerSize("Inmobi", inmobi320_480);

        builder = AdSize.Builder.create();
        builder.setWidth(1280);
        builder.setHeight(800);
        AdSize inmobi1280_800 = builder.build();
        new NetworkBannerSize("Inmobi", inmobi1280_800);
    }
}
