/*
 * Base for banner ads placed in the shared RelativeLayout held by the service locator. A volatile
 * flag records whether the banner is shown. showBanner and hideBanner flip it on the caller's
 * thread and post the actual add or remove of the view to the UI thread through GameThreadRunner.
 * Clicks are relayed to the subclass's nativeOnClick on the game thread.
 */
package com.ixvotix.core.regularbanner;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.zf.ServiceLocator;

import com.ixvotix.core.ZAdContext;
import com.zf3.core.ZLog;

import threading.GameThreadRunner;

public abstract class AndroidRegularBanner
{
    protected final ZAdContext m_context;

    public AndroidRegularBanner(ZAdContext context)
    {
        m_context = context;
    }

    /**
     * Written on the calling thread by showBanner, hideBanner and destroyBanner; volatile makes
     * each write visible to the other threads that call them.
     */
    private volatile boolean m_adIsShown = false;

    protected abstract void nativeOnClick();

    protected void onClick()
    {
        runOnGameThread(new Runnable()
        {
            @Override
            public void run()
            {
                nativeOnClick();
            }
        });
    }

    protected void addView(View view)
    {
        RelativeLayout layout = ServiceLocator.getInstance().get(RelativeLayout.class);
        if (layout == null)
        {
            ZLog.error("Ads", "Layout is not set.");
            return;
        }

        layout.addView(view);
    }

    /**
     * Only clears the flag, so the next showBanner call adds a view again; it does not remove any
     * view from the layout.
     */
    protected void destroyBanner()
    {
        m_adIsShown = false;
    }

    protected RelativeLayout.LayoutParams getLayoutParams()
    {
        // Wrap-content size, pinned to the bottom edge of the layout and centred horizontally.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.alignWithParent = true;

        return layoutParams;
    }

    protected Activity getMainActivity()
    {
        return ServiceLocator.getInstance().getActivity();
    }

    protected void hideBanner(View view)
    {
        if (!m_adIsShown)
            return;

        m_adIsShown = false;

        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (view != null)
                {
                    removeView(view);
                }
            }
        });
    }

    protected void removeView(View view)
    {
        RelativeLayout layout = ServiceLocator.getInstance().get(RelativeLayout.class);
        if (layout == null)
        {
            ZLog.error("Ads", "Layout is not set.");
            return;
        }

        layout.removeView(view);
    }

    protected void runOnGameThread(Runnable runnable)
    {
        GameThreadRunner threadManager = ServiceLocator.getInstance().get(GameThreadRunner.class);
        if (threadManager == null)
        {
            ZLog.error("Ads", "Thread manager is not set.");
            return;
        }

        threadManager.runOnGameThread(runnable);
    }

    protected void runOnUiThread(Runnable runnable)
    {
        GameThreadRunner threadManager = ServiceLocator.getInstance().get(GameThreadRunner.class);
        if (threadManager == null)
        {
            ZLog.error("Ads", "Thread manager is not set.");
            return;
        }

        threadManager.runOnUIThread(runnable);
    }

    protected void showBanner(View view)
    {
        showBanner(view, null);
    }

    protected void showBanner(View view, Runnable runnable)
    {
        // The flag is set before the UI task is posted, so a second call made before that task
        // runs returns here instead of adding the view twice. When no thread runner is registered,
        // the flag is still set but the view is not added.
        if (m_adIsShown)
            return;

        m_adIsShown = true;

        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (view != null)
                {
                    addView(view);

                    // The optional runnable runs on the UI thread right after the view is added,
                    // and not at all when the view is null.
                    if (runnable != null)
                        runnable.run();
                }
            }
        });
    }
}
