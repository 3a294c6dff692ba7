package com.galsalio.sdk.utils.ottoevents;

/**
 * This can be used to send a value with the event
 * if there is just one value or reason for the event, for example false, null or true status.
 * It is the constructors resposibility to know the right type for the value and it is up to
 * the user of the class to cast it to the correct format when parsing it.
 */
public class ValueChangedEvent {
    private final Object value;

    public ValueChangedEvent() {
        value = null;
    }

    public ValueChangedEvent(Object newValue) {
        value = newValue;
    }

    public Boolean getBooleanValue() {
        // A non-Boolean value throws ClassCastException; null stays null rather than becoming
        // false.
        return value != null ? (Boolean) value : null;
    }

    public String getStringValue() {
        // A null value comes back as the text "null", never null.
        return String.valueOf(value);
    }

    public Object getValue() {
        return value;
    }
}
