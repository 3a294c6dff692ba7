/*
 * Models a character bundle read from JSON, with its images, flags, age limit and the stories it
 * contains. At runtime it is joined with a BundleStoreInfo for purchase state and with an optional
 * BundleFeature. Ownership, the new flag, price and bundle-bar visibility combine the JSON flags
 * with that store data, which getStoreData creates on first use. addBaseUrl rewrites every
 * relative image path, including those of the feature and the stories, into full URLs once.
 * Bundles are equal and hash alike by bundleId alone.
 */
package com.galsalio.sdk.models;

import com.j256.ormlite.field.DatabaseField;
import com.galsalio.sdk.content.util.ImageSizeUtil;
import com.galsalio.sdk.content.util.ModelUtils;
import com.galsalio.sdk.json.JsonProperty;
import com.galsalio.sdk.logging.DefaultLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CharBundle {

    public static final String TAG = DefaultLogger.makeLogTag(CharBundle.class);

    private static final int[] FIXED_POSITION_BUNDLE_IDS = {
        1046,
        46
    };

    @JsonProperty
    public int bundleId;

    @JsonProperty
    private String bundleIdString;

    @JsonProperty
    public String headline;

    @JsonProperty
    public String subtitle;

    @JsonProperty
    public String cover;

    @JsonProperty
    public String thumbnail;

    @JsonProperty
    public String overview;

    @JsonProperty
    public String iconActive;

    @JsonProperty
    public String iconInactive;

    @JsonProperty
    public String copyright;

    @JsonProperty
    public boolean free;

    @JsonProperty
    public boolean premium;

    @JsonProperty
    private boolean isNew;

    @JsonProperty
    public boolean autoLoad;

    @JsonProperty
    public String video;

    @JsonProperty
    public String videoThumbnail;

    @JsonProperty
    private int age;

    @JsonProperty
    public String description;

    /**
     * Read from the JSON key tabBundleV2 and also mapped as an ORMLite column.
     */
    @JsonProperty("tabBundleV2")
    @DatabaseField
    public boolean tabBundle;

    @JsonProperty
    public String productId;

    /**
     * Not read from JSON; it is attached through setFeature.
     */
    private BundleFeature mFeature;

    @JsonProperty
    private Collection<CharStory> stories;

    /**
     * Not read from JSON; it is filled by setStoreData or created empty by getStoreData.
     */
    private BundleStoreInfo mStoreData;

    public int getId() {
        return bundleId;
    }

    public String getNameForTracking() {
        return bundleIdString;
    }

    public boolean isFree() {
        return free;
    }

    public boolean isPremium() {
        return premium;
    }

    public boolean isNew() {
        // Once the user has seen the bundle, the JSON new flag no longer counts.
        if (getStoreData().seen) {
            return false;
        }
        return isNew;
    }

    public boolean isOwned() {
        // An autoLoad bundle counts as owned even without a purchase.
        return getStoreData().purchased || autoLoad;
    }

    public boolean shouldShowInBundleBar(int userAge) {
        // Example: an unpurchased tab bundle with a price shows for a user aged 8 when age is 6,
        // but not when age is 10. An owned bundle still has to pass the age check.
        return (isOwned() || (isTabBundle() && !isMissingPrice())) && isAvailableForAge(userAge);
    }

    public boolean isAvailableForAge(int userAge) {
        return userAge >= age;
    }

    public String getPrice() {
        return getStoreData().price;
    }

    /**
     * Free bundles never miss a price; otherwise the result is true only when the store data has
     * no price. getStoreData never returns null, so the null check always passes.
     */
    public boolean isMissingPrice() {
        boolean result = true;
        if (isFree()) {
            result = false;
        } else if (getStoreData() != null) {
            if (getStoreData().price != null) {
                result = false;
            }
        }
        return result;
    }

    public boolean isTabBundle() {
        return tabBundle;
    }

    /**
     * Gets the store data for this bundle.
     * If there isn't any store data, a new BundleStoreInfo
     * instance is created, so this function's return value
     * is always non-null.
     *
     * @return bundle store data
     */
    public BundleStoreInfo getStoreData() {
        if (mStoreData == null) {
            mStoreData = new BundleStoreInfo(this);
        }
        return mStoreData;
    }

    public void setStoreData(BundleStoreInfo data) {
        // A mismatched id is only logged, and the data is attached anyway.
        if (data.getBundleId() != bundleId) {
            DefaultLogger.e("Content.Model.CharBundle", "setStoreData - bundle Id doesn't match!");
        }
        mStoreData = data;
    }

    @Override
    public String toString() {
        return "[Bundle id=" + this.bundleId + " headline=" + ModelUtils.shorten(this.headline)
                + " subtitle=" + ModelUtils.shorten(this.subtitle) + " cover="
                + ModelUtils.shorten(this.cover) + " thumbnail=" + this.thumbnail + " overview="
                + ModelUtils.shorten(this.overview) + " icon_active=" + this.iconActive
                + " icon_inactive=" + this.iconInactive + " free=" + this.free + " premium ="
                + this.premium + " autoload=" + this.autoLoad + " flag_new=" + this.isNew
                + " price=" + getPrice() + " purchased=" + getStoreData().purchased + "]";
    }

    /**
     * Copies the stories into an ArrayList if they are held in another kind of collection,
     * so that {@link #getStories()} can reliably return a list.
     */
    public void convertStoriesToList() {
        if (stories != null && !(stories instanceof ArrayList)) {
            stories = new ArrayList<>(stories);
        }
    }

    public void setStories(List<CharStory> characterStories) {
        stories = characterStories;
    }

    /**
     * Returns the held list itself, so changes made through it alter the bundle's stories. It is
     * null when no stories were set or parsed.
     */
    public List<CharStory> getStories() {
        convertStoriesToList();
        return (ArrayList) stories;
    }

    /**
     * Searches the stories one by one and returns null when there are no stories or none has the
     * id.
     */
    public CharStory getStoryById(int id) {
        if (stories != null) {
            for (CharStory story : stories) {
                if (story.getId() == id) {
                    return story;
                }
            }
        }
        return null;
    }

    public BundleFeature getFeature() {
        return mFeature;
    }

    public void setFeature(BundleFeature feature) {
        mFeature = feature;
    }

    /**
     * Only the cover is checked for the base prefix, so a second call leaves every field alone.
     * cover, thumbnail, overview and both icons must be non-null. Video paths get only the base,
     * with no size suffix, and the nested feature and stories also guard themselves.
     */
    public void addBaseUrl(String base, ImageSizeUtil sizeUtil) {
        if (!this.cover.startsWith(base)) {
            this.cover = sizeUtil.addDensity(base + this.cover);
            this.thumbnail = sizeUtil.addDensity(base + this.thumbnail);
            this.overview = sizeUtil.addWidth(base + this.overview);
            this.iconActive = sizeUtil.addTabletScaledDensity(base + this.iconActive);
            this.iconInactive = sizeUtil.addTabletScaledDensity(base + this.iconInactive);

            if (this.video != null) {
                this.video = base + this.video;
            }
            if (this.videoThumbnail != null) {
                this.videoThumbnail = base + this.videoThumbnail;
            }

            if (mFeature != null) {
                mFeature.addBaseUrl(base, sizeUtil);
            }
            if (stories != null) {
                for (CharStory story : stories) {
                    story.addBaseUrl(base, sizeUtil);
                }
            }
        }
    }

    /**
     * True only for the two ids in FIXED_POSITION_BUNDLE_IDS.
     */
    public boolean isFixedPosition() {
        boolean result = false;

        for (int i=0; i<FIXED_POSITION_BUNDLE_IDS.length; i++) {
            if (FIXED_POSITION_BUNDLE_IDS[i] == bundleId) {
                result = true;
                break;
            }
        }

        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CharBundle that = (CharBundle) o;

        if (bundleId != that.bundleId) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return bundleId;
    }
}
