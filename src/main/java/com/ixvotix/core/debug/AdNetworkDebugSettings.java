/*
 * Keeps one ad network's per-format debug state: isFormatEnabled answers true for every format,
 * and setFormatLoading adds a format to the loading set or removes it, under the object's own
 * lock.
 */
package com.ixvotix.core.debug;

import java.util.EnumSet;
import java.util.Set;

/**
 * Debug state of one ad network, per ad format. This build has no debug switch that turns a format
 * off, so every format stays enabled; the adapters mark the formats they are loading.
 */
public class AdNetworkDebugSettings
{
    public enum AdFormat
    {
        InterstitialAd
    }

    /**
     * An EnumSet holds a format at most once, so marking it loading twice keeps one entry.
     */
    private final Set<AdFormat> m_loadingFormats = EnumSet.noneOf(AdFormat.class);

    public boolean isFormatEnabled(AdFormat format)
    {
        return true;
    }

    public synchronized void setFormatLoading(AdFormat format, boolean isLoading)
    {
        if (isLoading)
            m_loadingFormats.add(format);
        else
            m_loadingFormats.remove(format);
    }
}
