/*
 * Keeps a registry of named boolean switches and a map of masked experiment flags, and reports
 * those flags as a string. Switches are created on first use with a default of false, and each
 * setter passes its value to the ServerSwitch of that name. getValue reads a switch without
 * creating it. getMaskedExperimentsStr joins the experiment flags whose names are also switches,
 * and puts the logged-in state first once checkLoggedInExperiment has turned tracking on.
 */
package com.galsalio.sdk.switches;

import com.parse.ParseUser;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GalsalioSwitches {

  public static final String SHOW_LOGIN_START = "show_login_start";
  public static final String STORY_RECOMMENDER = "story_recommender";

  public static final String USER_LOGGED_IN = "user_logged_in";

  public Map<String, ServerSwitch> switches = new HashMap<String, ServerSwitch>();

  public Map<String, Integer> experiments = new HashMap<String, Integer>();

  public boolean initialized = false;

  /**
   * Inserts only when the name is absent, so an existing switch and its values are kept and the
   * default applies only at creation.
   */
  private void createSwitch(String name, boolean defaultValue) {
    if (!switches.containsKey(name)) {
      ServerSwitch s = new ServerSwitch(name, defaultValue);
      switches.put(name, s);
    }
  }

  /**
   * Creates a false-default switch if none exists, so every setter below also registers the name.
   */
  public ServerSwitch getSwitch(String name) {
    createSwitch(name, false);
    return switches.get(name);
  }

  public void setServerSwitch(String name, boolean value) {
    ServerSwitch s = getSwitch(name);
    s.setServerValue(value);
  }

  public void setMaskedExperiment(String name, boolean b) {
    experiments.put(name, b ? 1 : 0);
  }

  /**
   * Yields pairs such as "user_logged_in:1,story_recommender:0", in HashMap key order. sep starts
   * empty so the first pair has no leading comma. An experiment whose name was never used as a
   * switch is skipped.
   */
  public String getMaskedExperimentsStr() {
    StringBuilder sb = new StringBuilder();
    String sep = "";

    // user logged-in or not
    if (shouldTrackLoggedInState) {
      // 1 when ParseUser reports a current user, otherwise 0.
      ParseUser u = ParseUser.getCurrentUser();
      sb.append(sep);
      sb.append(USER_LOGGED_IN);
      sb.append(':');
      sb.append(u != null ? 1 : 0);
      sep = ",";
    }

    for (String key : getSwitchNames())
      if (experiments.containsKey(key)) {
        sb.append(sep);
        sb.append(key);
        sb.append(':');
        sb.append(experiments.get(key));
        sep = ",";
      }

    return sb.toString();
  }

  public void setClientOverridesServer(String name, boolean value) {
    ServerSwitch s = getSwitch(name);
    s.prioritizeClientValue(value);
  }

  public void setStoredValueFromPreviousSession(String name, boolean value) {
    ServerSwitch s = getSwitch(name);
    s.setStoredValueFromPreviousSession(value);
  }

  public void forceValue(String name, boolean value) {
    ServerSwitch s = getSwitch(name);
    s.forceValue(value);
  }

  /**
   * Unlike getSwitch, this does not register the name, so unknown names read false.
   */
  public boolean getValue(String name) {
    if (switches.containsKey(name)) {
      return switches.get(name).getValue();
    } else {
      return false;
    }
  }

  /**
   * The map's live key set, not a copy.
   */
  public Collection<String> getSwitchNames() {
    return switches.keySet();
  }

  /**
   * Determine whether this client should track the user's logged-in state
   *
   * @param switches
   *          json with experiment info
   * @throws JSONException
   *           if the json doesn't match our format
   */
  private boolean shouldTrackLoggedInState = false;
  /**
   * If the key is absent, the flag keeps its previous value, which starts false.
   */
  public void checkLoggedInExperiment(JSONObject switches) throws JSONException {
    if (switches.has(USER_LOGGED_IN)) {
      shouldTrackLoggedInState = switches.getBoolean(USER_LOGGED_IN);
    }
  }
}
