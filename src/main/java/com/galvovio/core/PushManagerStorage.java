/*
 * Process-wide holder for one push manager; the getter returns null until the setter is called,
 * and each later call replaces the stored instance.
 */
package com.galvovio.core;

public class PushManagerStorage {
    private static PushManagerInterface s_pushManagerInstance;

    public static void setPushManagerInstance(PushManagerInterface instance) {
        s_pushManagerInstance = instance;
    }

    public static PushManagerInterface getPushManagerInstance() {
        return s_pushManagerInstance;
    }

}
