// Stand-in for the AppLovin SDK: settings; stand-in ads make no sound.
package com.applovin.sdk;

public class AppLovinSdkSettings {
    public void setMuted(boolean muted) {
    }
}
