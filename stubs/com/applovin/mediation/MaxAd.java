package com.applovin.mediation;

/**
 * Stand-in for the AppLovin MAX SDK's ad (not rebuilt): a loaded test ad, handed to the listeners.
 */
public interface MaxAd {
}
