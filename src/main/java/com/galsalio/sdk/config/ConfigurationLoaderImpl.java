/*
 * Parses the configuration XML resource once, in the constructor, into a name-to-value map that
 * the getters read. Each start tag named property adds its name and value attributes, and all
 * other elements are skipped.
 */
package com.galsalio.sdk.config;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.galsalio.sdk.R;
import com.galsalio.sdk.logging.DefaultLogger;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads the app's settings from res/xml/galsalio_configuration.xml, a list of
 * &lt;property name="..." value="..."/&gt; elements.
 */
public class ConfigurationLoaderImpl implements ConfigurationLoader {

	private static final String TAG = DefaultLogger.makeLogTag(ConfigurationLoaderImpl.class);

	private final Map<String, String> properties = new HashMap<String, String>();

	public ConfigurationLoaderImpl(Context context) {
		XmlResourceParser parser = context.getResources().getXml(R.xml.galsalio_configuration);
		try {
			// Walks pull events until END_DOCUMENT; a later property with a name already seen
			// overwrites the earlier value.
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG && "property".equals(parser.getName())) {
					properties.put(parser.getAttributeValue(null, "name"), parser.getAttributeValue(null, "value"));
				}
			}
		} catch (Exception e) {
			// Properties read before the failure stay in the map, and the rest are absent.
			DefaultLogger.e(TAG, "Unable to read the configuration", e);
		} finally {
			parser.close();
		}
	}

	/** The value, or null when the property is absent. */
	@Override
	public String getString(String propertyName) {
		return properties.get(propertyName);
	}

	@Override
	public boolean getBoolean(String propertyName, boolean defaultValue) {
		String value = properties.get(propertyName);
		// Any present value other than "true" (case ignored) gives false, not the default.
		return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
	}

	@Override
	public int getInt(String propertyName, int defaultValue) {
		try {
			// An absent name (NullPointerException on trim) and a non-integer value both land in
			// the catch and give the default.
			return Integer.parseInt(properties.get(propertyName).trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}
}
