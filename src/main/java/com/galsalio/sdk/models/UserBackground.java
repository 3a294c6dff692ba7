/*
 * Stores a background the user took with the camera or picked from the gallery as a row in the
 * recent_background table via ORMLite. It answers the background interface with fixed values:
 * stage id -1, type USER, always custom, and the filename as its unique key.
 */
package com.galsalio.sdk.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.job.AssetType;

@DatabaseTable(tableName = "recent_background")
public class UserBackground implements IVideoBackground {
	public static final String TAG = DefaultLogger.makeLogTag(UserBackground.class);
	
	/**
	 * Assigned by the database when the row is inserted.
	 */
	@DatabaseField(generatedId = true) private int id;
	@DatabaseField public String filename;
	/**
	 * Stays 0, neither source constant, when made by the no-argument constructor.
	 */
	@DatabaseField public int source = 0;
	@DatabaseField public long timeAdded;
	
	public static final int SOURCE_CAMERA = 1;
	public static final int SOURCE_GALLERY = 2;
	
	/**
	 * Needed by ORMLite to create instances when reading rows.
	 */
	public UserBackground() { }
	
	public UserBackground(String filename, boolean fromCamera) {
		this.filename = filename;
		this.source = (fromCamera ? SOURCE_CAMERA : SOURCE_GALLERY);
		// Milliseconds since the epoch at creation time.
		this.timeAdded = System.currentTimeMillis();
	}
	
	@Override
	public int getStageId() {
		return -1;
	}

	@Override
	public String getFilename() {
		return this.filename;
	}

	@Override
	public String getUniqueKey() {
		return this.filename;
	}
	
	@Override
	public String toString() {
		return "[UserBackground filename=" + filename + "]";
	}

	@Override
	public AssetType getType() {
		return AssetType.USER;
	}

	@Override
	public boolean isCustomBackground() {
		return true;
	}
	
}
