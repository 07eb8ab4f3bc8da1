// Stand-in for ironSource LevelPlay (com.unity3d.ads-mediation:mediation-sdk), served only from ironSource's
// own repository. Called members only, written from the callers in this tree.
// Describes the ad a callback is about.
package com.ironsource.mediationsdk.adunit.adapter.utility;

public class AdInfo {
    private final String m_adUnit;

    public AdInfo(String adUnit) {
        m_adUnit = adUnit;
    }

    @Override
    public String toString() {
        return "AdInfo[" + m_adUnit + "]";
    }
}
