/*
 * Extends ZView with the game's renderer, set in the constructor right after the framework's view
 * is built from the activity and layout.
 */
package com.zaldelix.ctr2;

import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;

import com.zf.ZView;

/**
 * The game's view: the framework's view drawing through the game's renderer.
 */
public class CTR2View extends ZView {
    public CTR2View(FragmentActivity activity, RelativeLayout layout) {
        super(activity, layout);
        setRenderer(new CTR2Renderer());
    }
}
