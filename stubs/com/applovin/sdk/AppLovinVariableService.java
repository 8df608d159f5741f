package com.applovin.sdk;

/**
 * Stand-in for the AppLovin MAX SDK's variable service (not rebuilt): the remote value of a key is
 * what the run sets as the system property applovin.variable.KEY (e.g.
 * -Dapplovin.variable.confversion=3); null when the run sets none.
 */
public class AppLovinVariableService {

    public String getString(String key) {
        return System.getProperty("applovin.variable." + key);
    }
}
