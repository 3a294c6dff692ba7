/*
 * Holds one boolean switch whose value can come from four sources. Each source has its own
 * has-flag, so a stored false can be told apart from an unset value. A forced value always wins.
 * Next comes the server value or the previous-session value, in an order set by
 * storedValueHasPriority. The constructor default is used last.
 */
package com.galsalio.sdk.switches;

public class ServerSwitch {

  public String name;

  private boolean defaultValue;

  /**
   * No method in this class clears a has-flag once it is set.
   */
  private boolean hasDebugValue = false;
  private boolean debugValue;

  private boolean hasPreviousStoredValue = false;
  private boolean previousStoredValue;

  private boolean hasServerValue = false;
  private boolean serverValue;

  private boolean storedValueHasPriority = false;

  public ServerSwitch(String name, boolean defaultValue) {
    this.name = name;
    this.defaultValue = defaultValue;
  }

  public void setServerValue(boolean value) {
    hasServerValue = true;
    serverValue = value;
  }

  /**
   * Changes only the precedence and stores no value itself.
   */
  public void prioritizeClientValue(boolean value) {
    storedValueHasPriority = value;
  }

  public void forceValue(boolean value) {
    this.debugValue = value;
    hasDebugValue = true;
  }

  public void setStoredValueFromPreviousSession(boolean value) {
    previousStoredValue = value;
    hasPreviousStoredValue = true;
  }

  /**
   * With server=true and stored=false, this returns true when priority is off and false when it is
   * on. If neither value is set, it returns defaultValue.
   */
  public boolean getValue() {
    if (hasDebugValue) {
      return debugValue;
    }

    if (storedValueHasPriority) {
      if (hasPreviousStoredValue) {
        return previousStoredValue;
      } else if (hasServerValue) {
        return serverValue;
      }
    } else {
      if (hasServerValue) {
        return serverValue;
      } else if (hasPreviousStoredValue) {
        return previousStoredValue;
      }
    }

    return defaultValue;
  }

  @Override
  public String toString() {
    return String.format("[%s=%b server=%s client=%s debug=%s useClient=%b def=%b]",
        name, getValue(),
        ternaryVal(hasServerValue, serverValue),
        ternaryVal(hasPreviousStoredValue, previousStoredValue),
        ternaryVal(hasDebugValue, debugValue),
        storedValueHasPriority, defaultValue);
  }

  /**
   * Prints "none" for an unset source, so it stays distinct from a stored false.
   */
  private String ternaryVal(boolean hasValue, boolean value) {
    return !hasValue ? "none" : value ? "true" : "false";
  }
}
