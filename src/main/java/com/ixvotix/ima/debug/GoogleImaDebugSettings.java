/*
 * Holds one eagerly created instance, returned by instance(), so every IMA adapter reads and marks
 * the same per-format state.
 */
package com.ixvotix.ima.debug;

import com.ixvotix.core.debug.AdNetworkDebugSettings;

/**
 * The Google IMA network's debug state, shared by its ad adapters.
 */
public class GoogleImaDebugSettings extends AdNetworkDebugSettings {
    private static final GoogleImaDebugSettings s_instance = new GoogleImaDebugSettings();

    public static GoogleImaDebugSettings instance() {
        return s_instance;
    }
}
