// Stand-in for the Google IMA SDK (com.google.ads.interactivemedia.v3:interactivemedia), served only from
// Google's Maven repository. Called members only, written from the callers in this tree.
// Where an ad plays: the app's view the SDK draws its own controls over, and the app's video player.
package com.google.ads.interactivemedia.v3.api;

import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

public class AdDisplayContainer {
    ViewGroup m_adContainer;
    VideoAdPlayer m_player;

    AdDisplayContainer() {}

    public void setAdContainer(ViewGroup adContainer) {
        m_adContainer = adContainer;
    }

    public void setPlayer(VideoAdPlayer player) {
        m_player = player;
    }
}
