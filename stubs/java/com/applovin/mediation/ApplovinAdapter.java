// Stand-in for the AppLovin mediation adapter (an ad service is not rebuilt here): only named as
// the key of an ad request's network extras.
package com.applovin.mediation;

public final class ApplovinAdapter { }
