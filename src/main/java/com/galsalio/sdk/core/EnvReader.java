/*
 * Parses the environment XML resource into EnvData objects and keeps them for later lookup.
 * readEnvironments must run first, because getEnvironmentById and getProductionEnvironment search
 * only the list and the production id that parsing stored.
 */
package com.galsalio.sdk.core;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;

import com.galsalio.sdk.R;
import com.galsalio.sdk.logging.DefaultLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class EnvReader {

    private String mProductionEnvId;
    private List<EnvData> mEnvs = new ArrayList<>();

    public List<EnvData> readEnvironments(Context context) {
        XmlResourceParser parser = context.getResources().getXml(R.xml.environment);
        // Endpoint paths from the environments element apply to each env element that follows it;
        // they stay empty if no such element came first.
        String wsPath = "";

        try {
            String httpPath = "";
            while (parser.getEventType () != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType () == XmlPullParser.START_TAG) {
                    if ("environments".equals(parser.getName())) {
                        wsPath = parser.getAttributeValue(null, "wsEndpoint");
                        httpPath = parser.getAttributeValue(null, "httpEndpoint");
                        mProductionEnvId = parser.getAttributeValue(null, "productionEnv");
                    } else if ("env".equals(parser.getName())) {
                        EnvData env = new EnvData();
                        env.id = parser.getAttributeValue(null, "id");
                        env.displayName = parser.getAttributeValue(null, "name");
                        env.appName = parser.getAttributeValue(null, "appName");
                        env.trackingId = parser.getAttributeValue(null, "trackingId");

                        // Only the first four characters are replaced by "ws", so a server
                        // starting with http gives ws and one starting with https gives wss.
                        String server = parser.getAttributeValue(null, "server");
                        // replace the "http" scheme prefix with "ws"
                        String serverWs = "ws" + server.substring(4);

                        env.baseServerUrl = server;
                        // Each full URL is the server string with the shared endpoint path
                        // appended.
                        env.httpServiceUrl = server + httpPath;
                        env.websocketUrl = serverWs + wsPath;

                        mEnvs.add(env);
                    }
                }
                parser.next ();
            }
        } catch (XmlPullParserException | IndexOutOfBoundsException | IOException e) {
            DefaultLogger.e("EnvReader", "Error reading environment - " + e.toString());
        } finally {
            // The resource parser is closed on every path.
            parser.close();
        }
        return mEnvs;
    }

    /**
     * TextUtils.equals treats two nulls as equal; returns null when no entry matches.
     */
    public EnvData getEnvironmentById (String id) {
        for (EnvData data : mEnvs) {
            if (TextUtils.equals(data.id, id)) return data;
        }
        return null;
    }

    /**
     * Returns null until parsing has read a productionEnv attribute that matches an entry's id.
     */
    public EnvData getProductionEnvironment() {
        return getEnvironmentById(mProductionEnvId);
    }
}
