/*
 * Builds a multi-line plain-text report of the device for attaching to logs. It reads build
 * constants, screen metrics converted to dp, the OS version and telephony values. It needs a
 * Context to reach the display metrics and the telephony service.
 */
package com.galsalio.sdk.utils;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

public class SystemUtils {

    public static String getDeviceInfo(Context ctx) {
        // extra info, device, os, screen size, etc...
        TelephonyManager tel = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        DisplayMetrics display = ctx.getResources().getDisplayMetrics();
        // dp is pixels divided by density, rounded; 1080 px at density 3.0 gives 360 dp.
        int dpW = Math.round(display.widthPixels/display.density);
        int dpH = Math.round(display.heightPixels/display.density);

        StringBuilder str = new StringBuilder();
        str.append("************* Phone details **************");
        str.append("\n");
        str.append(" brand=").append(Build.BRAND);
        str.append("\n");
        str.append(" device:").append(Build.DEVICE);
        str.append("\n");
        str.append(" mfg:").append(Build.MANUFACTURER);
        str.append("\n");
        str.append(" product:").append(Build.PRODUCT);
        str.append("\n");
        str.append(" model:").append(Build.MODEL);
        str.append("\n");
        str.append(" cpu:").append(Build.CPU_ABI);
        str.append("\n");
        str.append(" screen size (px)=").append(display.widthPixels).append(",").append(display.heightPixels);
        str.append("\n");
        str.append(" screen size (dp)=").append(dpW).append(",").append(dpH);
        str.append("\n");
        // The value printed under this label comes from UIUtils.getScreenSize and is appended as
        // is.
        str.append(" density=").append(UIUtils.getScreenSize(ctx.getResources()));
        str.append("\n");
        str.append(" arch:").append(System.getProperty("os.arch"));
        str.append("\n");
        // Shows the release name with the API level in parentheses.
        str.append(" os:").append(Build.VERSION.RELEASE).append(" (").append(Build.VERSION.SDK_INT).append(")");
        str.append("\n");
        // getNetworkOperator returns the operator's MCC and MNC digits together, and is empty when
        // there is no network.
        str.append(" mcc:").append(tel.getNetworkOperator());
        str.append("\n");
        str.append(" network country:").append(tel.getNetworkCountryIso());
        str.append("\n");
        // The SIM country ISO code can be empty when no SIM is present.
        str.append(" simcard country:").append(tel.getSimCountryIso());
        return str.toString();
    }
}
