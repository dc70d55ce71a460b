// Stand-in for the AppLovin SDK: the state after initialising.
package com.applovin.sdk;

public class AppLovinSdkConfiguration {
}
