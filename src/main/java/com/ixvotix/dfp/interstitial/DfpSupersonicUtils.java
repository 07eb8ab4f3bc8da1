package com.ixvotix.dfp.interstitial;

import com.google.android.gms.ads.AdRequest;
import com.ironsource.b.d.b_2;

public class DfpSupersonicUtils
{
    /**
     * Only the two codes below map to a specific DFP error. Every other value maps to internal
     * error.
     */
    public static int convertErrorCode(b_2 supersonicError)
    {
        switch (supersonicError.a())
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
