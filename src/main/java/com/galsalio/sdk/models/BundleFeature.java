/*
 * Holds the promotional feature for one bundle, filled from JSON: an image, a headline and a
 * subtitle, with optional text colours kept as strings. addBaseUrl turns the relative image into a
 * full, density-adjusted URL once. The colour getters parse the stored strings into Android colour
 * ints on each call. Equality and hashing cover all six fields, so two features match only when
 * every field does.
 */
package com.galsalio.sdk.models;

import android.graphics.Color;

import com.galsalio.sdk.content.util.ImageSizeUtil;
import com.galsalio.sdk.content.util.ModelUtils;
import com.galsalio.sdk.json.JsonProperty;
import com.galsalio.sdk.logging.DefaultLogger;

public class BundleFeature {

    public static final String TAG = DefaultLogger.makeLogTag(BundleFeature.class);

    @JsonProperty
    public int bundleId;

    @JsonProperty
    public String image;

    @JsonProperty
    public String headline;

    @JsonProperty
    public String subtitle;

    @JsonProperty
    private String headlineColor;

    @JsonProperty
    private String subtitleColor;

    @Override
    public String toString() {
        return "[Feature " + " bundle_id=" + bundleId + " headline="
                + ModelUtils.shorten(headline) + " subtitle="
                + ModelUtils.shorten(subtitle) + " image=" + image + "]";
    }

    public int getBundleId() {
        return bundleId;
    }

    /**
     * The prefix check makes repeat calls harmless, because once image starts with base nothing
     * changes. image must be non-null.
     */
    public void addBaseUrl(String base, ImageSizeUtil sizeUtil) {
        if (!image.startsWith(base)) {
            String filename = image;
            image = sizeUtil.addDensity(base + filename);
        }
    }

    public int getHeadlineColor() {
        return parseColor(headlineColor);
    }

    public int getSubtitleColor() {
        return parseColor(subtitleColor);
    }

    /**
     * Null or empty gives 0, which is fully transparent. A value without a leading '#' gets one,
     * so "FF0000" and "#FF0000" both parse to opaque red. Text that Color.parseColor cannot read
     * makes it throw IllegalArgumentException.
     */
    private int parseColor(String color) {
        int result = 0;
        if (color != null && color.length() != 0) {
            if (color.charAt(0) != '#') {
                result = Color.parseColor("#" + color);
            } else {
                result = Color.parseColor(color);
            }
        }
        return result;
    }

    /**
     * Uses the same six fields as equals, counting null as 0, so equal features hash alike.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + bundleId;
        result = prime * result + ((headline == null) ? 0 : headline.hashCode());
        result = prime * result + ((headlineColor == null) ? 0 : headlineColor.hashCode());
        result = prime * result + ((image == null) ? 0 : image.hashCode());
        result = prime * result + ((subtitle == null) ? 0 : subtitle.hashCode());
        result = prime * result + ((subtitleColor == null) ? 0 : subtitleColor.hashCode());
        return result;
    }

    /**
     * A null field equals only null. Using getClass rather than instanceof means a subclass never
     * equals a BundleFeature.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        BundleFeature other = (BundleFeature) obj;
        if (bundleId != other.bundleId) {
            return false;
        }
        if (headline == null) {
            if (other.headline != null)
                return false;
        } else if (!headline.equals(other.headline))
            return false;
        if (headlineColor == null) {
            if (other.headlineColor != null)
                return false;
        } else if (!headlineColor.equals(other.headlineColor))
            return false;
        if (image == null) {
            if (other.image != null)
                return false;
        } else if (!image.equals(other.image))
            return false;
        if (subtitle == null) {
            if (other.subtitle != null)
                return false;
        } else if (!subtitle.equals(other.subtitle))
            return false;
        if (subtitleColor == null) {
            if (other.subtitleColor != null)
                return false;
        } else if (!subtitleColor.equals(other.subtitleColor))
            return false;
        return true;
    }

}
