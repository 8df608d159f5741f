package com.applovin.mediation;

/**
 * Stand-in for the AppLovin MAX SDK's ad formats (not rebuilt): the ones a MaxAdView shows.
 */
public enum MaxAdFormat {
    BANNER,
    MREC
}
