/*
 * Turns Google Mobile Ads AdRequest load error codes into short English reasons for the DFP ad
 * classes.
 */
package com.ixvotix.dfp;

import com.google.android.gms.ads.AdRequest;

/**
 * Shared helpers of the DFP (Ad Manager) ad classes.
 */
public class DfpUtils
{
    /**
     * The reason a load failed, for the log and the engine.
     */
    public static String errorReasonText(int errorCode)
    {
        // Only the four named constants get a fixed text; any other code keeps its number, so 7
        // gives "Unknown error 7".
        switch (errorCode)
        {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                return "Internal error";
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                return "Invalid request";
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                return "Network error";
            case AdRequest.ERROR_CODE_NO_FILL:
                return "No fill";
            default:
                return "Unknown error " + errorCode;
        }
    }
}
