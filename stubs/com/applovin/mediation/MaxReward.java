package com.applovin.mediation;

/**
 * Stand-in for the AppLovin MAX SDK's reward (not rebuilt).
 */
public interface MaxReward {
    int getAmount();
}
