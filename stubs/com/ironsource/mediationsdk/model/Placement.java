// Stand-in for ironSource LevelPlay (com.unity3d.ads-mediation:mediation-sdk), served only from ironSource's
// own repository. Called members only, written from the callers in this tree.
// The placement an ad was shown in, handed to the engine with a reward.
package com.ironsource.mediationsdk.model;

public class Placement {
    private final String m_placementName;

    public Placement(String placementName) {
        m_placementName = placementName;
    }

    @Override
    public String toString() {
        return m_placementName;
    }
}
