/*
 * Builds a map from each "error" element's code attribute to its text content, parsed from an XML
 * raw resource and shared through a singleton created on first use. init posts the load to a
 * Handler bound to the calling thread's Looper, so it runs later on that thread. The
 * Context-taking getErrorKey loads synchronously if needed, while the one-argument getErrorKey
 * returns null until a load has succeeded. A failed parse leaves isLoaded false, so a later call
 * can retry.
 */
package com.galsalio.sdk.errors;

import android.content.Context;
import android.os.Handler;

import com.galsalio.sdk.logging.DefaultLogger;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Error code => error key map.
 */
public class ErrorCodeMap {
    private static final String TAG = DefaultLogger.makeLogTag(ErrorCodeMap.class);

    private static ErrorCodeMap errorCodeMap;

    private Map<String, String> errorMap;

    /**
     * Becomes true only after every entry has been added, and is never reset, so a successful load
     * happens once.
     */
    private boolean isLoaded = false;

    public static ErrorCodeMap getInstance() {
        if (errorCodeMap == null) {
            errorCodeMap = new ErrorCodeMap();
        }

        return errorCodeMap;
    }

    public void init(final Context context, final int errorCodeResId) {
        (new Handler()).post(new Runnable() {
            public void run() {
                initSync(context, errorCodeResId);

            }

        });

    }

    /**
     * Synchronized so that two threads triggering the first load can't both fill the map.
     */
    private synchronized void initSync(Context context, int errorCodeResId) {
        if (!isLoaded) {
            // A fresh map is made on each attempt; if parsing then fails it stays empty, and the
            // Context-taking lookup returns null.
            errorMap = new HashMap<String, String>();

            Document doc;
            InputStream in = null;
            try {
                DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
                in = context.getResources().openRawResource(errorCodeResId);
                doc = docBuilder.parse(in);
            } catch (Exception ex) {
                DefaultLogger.e(TAG, "Could not parse error codes - ", ex);
                // Returning here skips setting isLoaded, so the next getErrorKey with a Context
                // parses again.
                return;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
            }

            // Example: an element error with code="E12" and text "galsalio_upload_timeout" maps
            // "E12" to "galsalio_upload_timeout". Under DOM rules a missing code attribute reads
            // as "", so such elements are stored under the empty key.
            NodeList nList = doc.getElementsByTagName("error");

            for (int i=0; i < nList.getLength(); i++) {
                Element err = (Element)nList.item(i);

                String key = getItemKey(err);
                String errStr = getItemValue(context, err);

                if (key != null && errStr != null) {
                    // For duplicate codes, the later element replaces the earlier one.
                    errorMap.put(key, errStr);
                }
            }

            isLoaded = true;
        }
    }

    private String getItemKey(Element item) {
        return item == null ? null : item.getAttribute("code");
    }

    private String getItemValue(Context context, Element item) {
        return item == null ? null : item.getTextContent();
    }

    public String getErrorKey(Context context, int errorCodeResId, String errorCode) {
        if (!isLoaded) {
            initSync(context, errorCodeResId);
        }

        return errorMap.get(errorCode);
    }

    public String getErrorKey(String errorCode) {
        // Never triggers a load, so it depends on init or the Context-taking overload having run
        // first.
        if (!isLoaded) {
            return null;
        }

        return errorMap.get(errorCode);
    }

}
