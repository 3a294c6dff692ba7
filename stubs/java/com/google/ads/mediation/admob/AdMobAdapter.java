// Stand-in for the AdMob mediation adapter (an ad service is not rebuilt here): only named as the
// key of an ad request's network extras.
package com.google.ads.mediation.admob;

public final class AdMobAdapter { }
