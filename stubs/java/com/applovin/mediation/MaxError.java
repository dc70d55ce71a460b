// Stand-in for the AppLovin MAX SDK: an ad's error. Stand-in ads never fail.
package com.applovin.mediation;

public interface MaxError {
}
