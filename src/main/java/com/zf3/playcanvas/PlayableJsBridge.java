/*
 * Exposes three no-argument methods to the page's JavaScript, each forwarding a fixed message
 * string to the AndroidPlayable it was created for.
 */
package com.zf3.playcanvas;

import android.webkit.JavascriptInterface;

class PlayableJsBridge {
    
    private AndroidPlayable playable;
    
    PlayableJsBridge(AndroidPlayable playable) {
        this.playable = playable;
    }
    
    @JavascriptInterface
    public void clickThrough() {
        playable.onJavascriptMessage("clickThrough");
    }
    
    @JavascriptInterface
    public void dismiss() {
        playable.onJavascriptMessage("dismiss");
    }
    
    @JavascriptInterface
    public void readyToShow() {
        playable.onJavascriptMessage("readyToShow");
    }
}
