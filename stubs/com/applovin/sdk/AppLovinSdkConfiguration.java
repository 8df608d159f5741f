package com.applovin.sdk;

/**
 * Stand-in for the AppLovin MAX SDK's configuration (not rebuilt). Whether GDPR consent applies to
 * this user is the run's setting: -Dapplovin.consentApplies=true gives APPLIES, else DOES_NOT_APPLY.
 */
public class AppLovinSdkConfiguration {

    /**
     * No UNKNOWN state here, unlike MAX.
     */
    public enum ConsentDialogState {
        APPLIES,
        DOES_NOT_APPLY
    }

    public ConsentDialogState getConsentDialogState() {
        return Boolean.getBoolean("applovin.consentApplies") ? ConsentDialogState.APPLIES : ConsentDialogState.DOES_NOT_APPLY;
    }
}
