// Stand-in for the AdColony mediation adapter (an ad service is not rebuilt here): only named as
// the key of an ad request's network extras.
package com.jirbo.adcolony;

public final class AdColonyAdapter { }
