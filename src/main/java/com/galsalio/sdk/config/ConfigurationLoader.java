/*
 * Reads named configuration properties as strings, booleans or ints, defaulting booleans and ints.
 */
package com.galsalio.sdk.config;

interface ConfigurationLoader {
	public String getString(String propertyName);
	public boolean getBoolean(String propertyName, boolean defaultValue);
	public int getInt(String propertyName, int defaultValue);

}
