/*
 * Holds the outcome of a virtual-currency reward as plain mutable state: a success flag, the
 * currency's name and value as text, and a string map of extra data, each read back unchanged by
 * its getter.
 */
package com.admarvel.android.ads;

import java.util.Map;

/**
 * This class contains the virtual currency related information.
 */
public class AdMarvelV4VCReward {
    /**
     * Package-private, so code in this package can assign these fields without the setters;
     * success is false until set.
     */
    boolean success;
    String virtualCurrencyName;
    String virtualCurrencyValue;
    Map<String, String> metaDatas;

    public Map<String, String> getMetaDatas() {
        return metaDatas;
    }

    public String getVirtualCurrencyName() {
        return virtualCurrencyName;
    }

    public String getVirtualCurrencyValue() {
        return virtualCurrencyValue;
    }

    public boolean isSuccess() {
        return success;
    }

    /**
     * Stores the caller's map reference itself, so later changes to that map show through
     * getMetaDatas.
     */
    public void setMetaDatas(Map<String, String> metaDatas) {
        this.metaDatas = metaDatas;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setVirtualCurrencyName(String virtualCurrencyName) {
        this.virtualCurrencyName = virtualCurrencyName;
    }

    public void setVirtualCurrencyValue(String virtualCurrencyValue) {
        this.virtualCurrencyValue = virtualCurrencyValue;
    }
}
