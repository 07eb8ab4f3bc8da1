/*
 * Wraps one AdMarvelView for a single banner type and tracks its lifecycle with the loaded, shown,
 * paused and requesting flags. Public calls update those flags on the caller's thread and post the
 * actual view work to the UI thread as Runnable objects, while listener events go through
 * AdMarvelListener.queueEvent instead. Refresh clears loaded and requests a new banner, show
 * succeeds only once loaded is true, and the static native methods carry events back to native
 * code.
 */
package com.zf.ads.admarvel;

import android.app.Activity;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.admarvel.android.ads.AdMarvelView;
import com.zf.ZPreferences;
import com.zf.ads.banner.AdBanner;
import com.zf.ads.banner.AdBannerType;

import java.util.HashMap;
import java.util.Map;

public class AdMarvelBanner extends AdBanner
{
    static final String logTag = AdMarvelBanner.class.getSimpleName();

    /**
     * Volatile so writes from one thread are visible to others, such as the UI thread that runs
     * the posted Runnables.
     */
    protected volatile boolean shown = false;
    protected volatile boolean loaded = false;
    protected volatile boolean paused = false;

    protected ZPreferences prefs;
    protected AdMarvelListener listener;
    protected AdMarvelView adView;
    protected Map<String, Object> targetParams;
    String appId;
    String placementId;
    boolean requesting;
    boolean richMedia;


    public AdMarvelBanner(Activity activity, AdBannerType type, String appId, String placementId, ZPreferences prefs)
    {
        super(activity, type);
        this.prefs = prefs;
        this.richMedia = false;
        requesting = false;
        targetParams = new HashMap<String, Object>();
        // The listener must exist before createAdView, which attaches it to the new view.
        listener = new AdMarvelListener(this);
        adView = createAdView();
        // Only DIRECT and NETWORK add an ADTYPE entry; any other type leaves targetParams empty.
        switch (type)
        {
            case DIRECT:
            {
                targetParams.put("ADTYPE", "DIRECT");
                break;
            }
            case NETWORK:
            {
                targetParams.put("ADTYPE", "NETWORK");
                break;
            }
        }

        // Set after createAdView, so an overriding createAdView sees both ids as null.
        this.placementId = placementId;
        this.appId = appId;
    }

    protected AdMarvelView createAdView()
    {
        AdMarvelView res = new AdMarvelView(activity);
        res.setListener(listener);
        res.setEnableClickRedirect(true);
        return res;
    }

    protected RelativeLayout.LayoutParams createLayoutParams()
    {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Rich media gets bare WRAP_CONTENT params with no rules, so it sits at the layout's
        // top-left instead of bottom-centre.
        if (!richMedia)
        {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            layoutParams.alignWithParent = true;
        }

        return layoutParams;
    }

    protected void requestNewBanner()
    {
        Log.d(logTag, "Requesting new banner");

        // Skips a duplicate request while one is pending or a banner is already loaded; to get a
        // new banner, callers go through refresh, which clears loaded first.
        if (!loaded && !requesting)
        {
            hide();
            requesting = true;
            activity.runOnUiThread(new RequestBannerRunnable(this));
        }
        else
        {
            Log.w(logTag, "New banner is already being requested.");
        }
    }

    @Override
    public void refresh()
    {
        loaded = false;
        requestNewBanner();
    }

    @Override
    public boolean show()
    {
        Log.d(logTag, "Showing banner.");
        // Returns false only when nothing is loaded; a banner that is already shown still returns
        // true without posting anything.
        boolean res = true;
        if (!loaded)
        {
            Log.w(logTag, "Trying to show banners, but it is not loaded.");
            res = false;
        }
        else if (shown)
        {
            Log.w(logTag, "Trying to show banners, but it is already being shown.");
        }
        else
        {
            shown = true;
            activity.runOnUiThread(new ShowBannerRunnable(this));
        }
        return res;
    }

    @Override
    public void hide()
    {
        Log.d(logTag, "Hiding banner.");
        // Clears shown at once and posts the hide even if nothing was shown, so repeated hides
        // each post a Runnable.
        shown = false;
        activity.runOnUiThread(new HideBannerRunnable(this));
    }

    public boolean isRichMedia()
    {
        return richMedia;
    }

    @Override
    public void pause()
    {
        Log.d(logTag, "Pausing banner.");
        paused = true;
        adView.pause(activity);
    }

    @Override
    public void resume()
    {
        Log.d(logTag, "Resuming banner.");
        paused = false;
        // paused is cleared either way, but a rich-media view is left paused inside AdMarvelView.
        if (!richMedia)
        {
            adView.resume(activity);
        }
        else
        {
            Log.d(logTag, "Won't resume banner, because it is a RichMedia.");
        }
    }

    @Override
    public void destroy()
    {
        Log.d(logTag, "Destroying banner.");
        adView.destroy();
    }


    protected void queueClickAd()
    {
        // The queue methods hand event Runnables to AdMarvelListener.queueEvent rather than
        // running them here.
        AdMarvelListener.queueEvent( new ClickAdRunnable(this));
    }

    protected void queueClose()
    {
        AdMarvelListener.queueEvent(new CloseRunnable(this));
    }

    protected void queueForceShow()
    {
        AdMarvelListener.queueEvent(new ForceShowRunnable(this));
    }

    protected void queueForceHide()
    {
        AdMarvelListener.queueEvent(new ForceHideRunnable(this));
    }


    /**
     * Static native entry points implemented outside Java.
     */
    static protected native void nativeOnActuallyClickAd(boolean isDirect);
    static protected native void nativeOnClickAd();
    static protected native void nativeOnClose(int code);
    static protected native void nativeOnForseHide();
    static protected native void nativeOnForseShow();
    static protected native void nativeSuspendRefresh();
}
