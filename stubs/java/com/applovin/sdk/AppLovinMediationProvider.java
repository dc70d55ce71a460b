// Stand-in for the AppLovin SDK: the mediation provider's name.
package com.applovin.sdk;

public class AppLovinMediationProvider {
    public static final String MAX = "max";
}
