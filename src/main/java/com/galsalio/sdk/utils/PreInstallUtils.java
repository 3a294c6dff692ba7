/*
 * Detects a partner jar in the system framework directory and, when it exists, loads a class from
 * it at runtime to get a partner name. checkPreInstall only tests whether the file exists.
 * getPartnerName repeats that test, then loads the class with a DexClassLoader, creates an
 * instance by reflection and calls getPartnerName on it. Any failure along the way is printed and
 * gives null.
 */
package com.galsalio.sdk.utils;

import android.content.Context;
import android.os.Environment;

import com.galsalio.sdk.logging.DefaultLogger;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.Method;

public class PreInstallUtils {

    private static final String JAR_NAME = "zoobepartner.jar";
    private static final String TAG = DefaultLogger.makeLogTag(PreInstallUtils.class);

    public static boolean checkPreInstall() {
        String libPath = getJarPath();
        File libFile = new File(libPath);
        if (libFile.exists()) {
            return true;
        }

        return false;
    }

    // get system partner name
    public static String getPartnerName(Context ctx) {
        if (ctx != null && checkPreInstall()) {
            try {
                String libPath = getJarPath();
                // This is a private app directory, created if missing, where DexClassLoader writes
                // the optimized dex output.
                File tmpDir = ctx.getDir("dex", 0);
                //create class loader
                DexClassLoader classloader = new DexClassLoader(libPath, tmpDir.getAbsolutePath(),
                        null, PreInstallUtils.class.getClassLoader());
                //load and initialize a class
                Class<?> classToLoad = (Class<?>) classloader.loadClass("com.galsalio.zoobepreinstall.GalsalioPartnerInfo");
                // newInstance requires the loaded class to have an accessible no-argument
                // constructor.
                Object myInstance = classToLoad.newInstance();

                //get method
                Method doSomething = classToLoad.getMethod("getPartnerName");
                //call method
                String partnerName = (String)doSomething.invoke(myInstance);
                DefaultLogger.d(TAG,"Partner name-->"+partnerName);
                return partnerName;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    private static String getJarPath() {
        // Environment.getRootDirectory() is the system partition, so the jar is looked for under
        // its framework folder.
        return Environment.getRootDirectory() + "/framework/" + JAR_NAME;
    }
}
