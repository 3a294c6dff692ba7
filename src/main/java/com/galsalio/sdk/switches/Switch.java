/*
 * A boolean flag that reports its server value until an override is set, after which the override
 * is always returned.
 */
package com.galsalio.sdk.switches;

public class Switch {

    private boolean serverValue;
    private boolean overrideValue;
    private boolean isOverride = false;

    public void setSeverValue(boolean value){
        this.serverValue = value;
    }

    public void setOverrideValue(boolean value){
        isOverride = true;
        overrideValue = value;
    }

    public boolean getValue(){
        return (isOverride)?overrideValue:serverValue;
    }

}
