// Stand-in for the myTarget ad server (com.my.target:mytarget-sdk, served only from myTarget's own
// repository); no network is reached. A slot has no ad until a test gives it one: a video, by its URL.
package com.my.target.ads;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class MyTargetStandIn {
    private static final Map<Integer, String> s_slotVideos = new ConcurrentHashMap<>();

    private MyTargetStandIn() {}

    public static void serve(int slotId, String videoUrl) {
        s_slotVideos.put(slotId, videoUrl);
    }

    static String videoFor(int slotId) {
        return s_slotVideos.get(slotId);
    }
}
