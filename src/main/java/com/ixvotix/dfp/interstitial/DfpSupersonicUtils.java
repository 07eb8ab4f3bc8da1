/*
 * Translates IronSource load errors into the AdRequest error codes that DFP custom-event listeners
 * accept.
 */
package com.ixvotix.dfp.interstitial;

import com.google.android.gms.ads.AdRequest;
import com.ironsource.mediationsdk.logger.IronSourceError;

public class DfpSupersonicUtils
{
    /**
     * The argument is dereferenced directly, so it must not be null. Codes other than 509 and 520
     * all fall back to an internal error.
     */
    public static int convertErrorCode(IronSourceError supersonicError)
    {
        switch (supersonicError.getErrorCode())
        {
            case 509:
                return AdRequest.ERROR_CODE_NO_FILL;
            case 520:
                return AdRequest.ERROR_CODE_NETWORK_ERROR;
            default:
                return AdRequest.ERROR_CODE_INTERNAL_ERROR;
        }
    }
}
