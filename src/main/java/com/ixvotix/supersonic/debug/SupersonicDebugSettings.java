/*
 * Holds one eagerly created instance, returned by instance(), so every ironSource adapter reads
 * and marks the same per-format state.
 */
package com.ixvotix.supersonic.debug;

import com.ixvotix.core.debug.AdNetworkDebugSettings;

/**
 * The ironSource network's debug state, shared by its ad adapters.
 */
public class SupersonicDebugSettings extends AdNetworkDebugSettings {
    private static final SupersonicDebugSettings s_instance = new SupersonicDebugSettings();

    public static SupersonicDebugSettings instance() {
        return s_instance;
    }
}
