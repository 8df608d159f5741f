package com.fenvabex.googlemax;

import com.fenvabex.utils.MetaDataUtils;

/**
 * The MAX ad unit ids and the Play billing public key, from the manifest's meta-data of the same
 * names ("" when missing). Read once, when GoogleMaxModule or BillingManager first uses them.
 */
public class LBMaxAdsId {
    /**
     * All of these are read when the class loads. ModuleProvider must hold the application by
     * then, and later lookups see the same values.
     */
    public static final String MAX_BANNER_ID = MetaDataUtils.getStringValue("MAX_BANNER_ID");
    public static final String MAX_MREC_ID = MetaDataUtils.getStringValue("MAX_MREC_ID");
    public static final String MAX_INTERSTITIAL_ID = MetaDataUtils.getStringValue("MAX_INTERSTITIAL_ID");
    public static final String MAX_VIDEO_ID = MetaDataUtils.getStringValue("MAX_VIDEO_ID");
    /**
     * It stays "" when the meta-data is missing.
     */
    public static final String GOOGLE_IAB_SIGNATURE_BASE64 = MetaDataUtils.getStringValue("GOOGLE_IAB_SIGNATURE_BASE64");
}
