// Stand-in for AdColony's mediation extras builder (an ad service is not rebuilt here): the zone
// id goes into the extras bundle of an ad request.
package com.jirbo.adcolony;

import android.os.Bundle;

public final class AdColonyBundleBuilder {
    private static String zoneId;

    private AdColonyBundleBuilder() { }

    public static void setZoneId(String id) { zoneId = id; }

    public static Bundle build() {
        Bundle b = new Bundle();
        b.putString("zone_id", zoneId);
        return b;
    }
}
