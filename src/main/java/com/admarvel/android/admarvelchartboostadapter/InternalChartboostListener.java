/*
 * Receives Chartboost SDK delegate callbacks and turns them into calls on an AdMarvel interstitial
 * adapter listener: cached, displayed, clicked, rewarded, dismissed and failed-to-load. The
 * listener, the ad and the mediation activity are held only through weak references. The
 * constructor or updateListener sets them, updateActivityContext can replace the activity, and
 * each callback checks they are still reachable before using them. Cache and load-failure
 * callbacks act only while the static AdMarvelChartboostAdapter.cacheRequestPending flag is set,
 * and clear it first, so each pending request yields at most one receive or fail report. When no
 * listener is reachable at dismiss or load failure, a state broadcast carrying WEBVIEW_GUID is
 * sent through the mediation activity's application context instead.
 */
package com.admarvel.android.admarvelchartboostadapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.ads.AdMarvelInterstitialAdapterListener;
import com.admarvel.android.ads.AdMarvelMediationActivity;
import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.AdMarvelUtils.AdMarvelVideoEvents;
import com.admarvel.android.ads.AdMarvelUtils.SDKAdNetwork;
import com.admarvel.android.ads.nativeads.AdMarvelNativeAd;
import com.admarvel.android.ads.nativeads.AdMarvelNativeImage;
import com.admarvel.android.util.Logging;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.InPlay.CBInPlay;
import com.chartboost.sdk.Model.CBError;
import com.chartboost.sdk.Model.CBError.CBImpressionError;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class InternalChartboostListener extends ChartboostDelegate {

	/**
	 * Held weakly so this delegate does not keep the host listener alive; being a raw
	 * WeakReference, every use null-checks both the reference and get() and casts the result.
	 */
	private WeakReference adMarvelInterstitialAdapterListener;
	private WeakReference adMarvelAdReference;
	/**
	 * Stays null unless a context or activity passed in is an AdMarvelMediationActivity; while
	 * null, dismiss cannot finish the activity, clicks fire no pixel and the broadcast fallback is
	 * skipped.
	 */
	private WeakReference adMarvelMediationActivityWeakReference;
	/**
	 * True while a video is on screen. willDisplayVideo and didDisplayRewardedVideo set it;
	 * completion or close clears it. If it is still true at didCloseRewardedVideo, the video was
	 * closed without completing.
	 */
	private boolean isDisplayingrewardVideo = false;
	/**
	 * Sent as the WEBVIEW_GUID extra of the fallback state broadcast.
	 */
	private String WEBVIEW_GUID = null;

	/**
	 * Any context that is not an AdMarvelMediationActivity leaves the activity reference null.
	 */
	@SuppressWarnings("rawtypes")
	public InternalChartboostListener(
            AdMarvelInterstitialAdapterListener adMarvelInterstitialAdapterListener, AdMarvelAd adMarvelAd, Context interstitialAdContext, String WEBVIEW_GUID) {
    	this.adMarvelInterstitialAdapterListener = new WeakReference(adMarvelInterstitialAdapterListener);
        this.adMarvelAdReference = new WeakReference(adMarvelAd);
        if (interstitialAdContext instanceof Activity) {
            Activity activity = (Activity)interstitialAdContext;
    			if (activity instanceof AdMarvelMediationActivity) {
    				adMarvelMediationActivityWeakReference = new WeakReference(((AdMarvelMediationActivity)activity));
    			}
        }
    	
        this.WEBVIEW_GUID = WEBVIEW_GUID;
        
    }
	
    /**
     * Leaves every reference null, so until updateListener runs, callbacks only log; the cache and
     * failure handlers still clear the pending flag.
     */
    public InternalChartboostListener() {
	}

	/**
	 * Replaces the listener and ad references. The activity reference is replaced only when the
	 * new context is a mediation activity; otherwise the previous one is kept.
	 */
	@SuppressWarnings("unchecked")
	public void updateListener(AdMarvelInterstitialAdapterListener adMarvelInterstitialAdapterListener, AdMarvelAd adMarvelAd, Context interstitialAdContext, String WEBVIEW_GUID) {
	    	this.adMarvelInterstitialAdapterListener = new WeakReference(adMarvelInterstitialAdapterListener);
	        this.adMarvelAdReference = new WeakReference(adMarvelAd);
	        
	        if (interstitialAdContext instanceof Activity) {
	            Activity activity = (Activity)interstitialAdContext;
	    			if (activity instanceof AdMarvelMediationActivity) {
	    				adMarvelMediationActivityWeakReference = new WeakReference(((AdMarvelMediationActivity)activity));
	    			}
	        }
	        this.WEBVIEW_GUID = WEBVIEW_GUID;
	        
    }
    
    /**
     * Collects extras into a map and hands it to the native ad: "displayName" from the app name
     * and "icon" wrapping the app icon bitmap. For example, a name with no icon gives a one-entry
     * map. If either argument is null nothing is pushed, yet the result is still true. False comes
     * back only when an exception escapes, e.g. from updateNativeAdFromAdapter.
     */
    boolean updateAdMarvelNativeAd(AdMarvelNativeAd nativeAdMarvelAd, CBInPlay cbInPlay) {
    	
    	try {
			HashMap<String, Object> extrasHashMap = new HashMap<String, Object>();
			
			if (nativeAdMarvelAd != null && cbInPlay != null) {
	    		
				if (cbInPlay.getAppName() != null) {
					extrasHashMap.put("displayName", cbInPlay.getAppName());
				}
	    		if (cbInPlay.getAppIcon() != null) {
	    			// Icon failures are caught here so the display name still reaches the native
	    			// ad.
	    			try {
	    				Bitmap appSmallIcon = cbInPlay.getAppIcon();
	    				
		    			AdMarvelNativeImage nativeImage = new AdMarvelNativeImage();
		    			if(appSmallIcon != null){
		    				nativeImage.setBitmap(appSmallIcon);
		    			}
		    			extrasHashMap.put("icon", nativeImage);


	    			}
	    			catch (Exception e) {
	    				e.printStackTrace();
					}
	    			
	    		}
	    		
	    		
	    		nativeAdMarvelAd.updateNativeAdFromAdapter(extrasHashMap);
	    	}
			
			return true;
    	}
    	catch (Exception e) {
    		e.printStackTrace();
		}
    	
    	return false;
    }

    // This method will be called when the Chartboost SDK has a video
    // view to display.
    @Override
    public void willDisplayVideo(String location) {
        Logging.log("Chartboost : willDisplayVideo - " + location);
        // Lets a later didCloseRewardedVideo without completion report a withheld reward.
        isDisplayingrewardVideo = true;
    }

    @Override
    public void didCacheInterstitial(String location) {
        Logging.log("Chartboost SDK : didCacheInterstitial:" + location);
    	// Interstitial and rewarded caching share this one flag. It is cleared before notifying,
    	// so a second cache event for the same request is ignored even if the listener or ad is
    	// gone.
    	if (AdMarvelChartboostAdapter.cacheRequestPending) {
            AdMarvelChartboostAdapter.cacheRequestPending = false;
        	if (adMarvelInterstitialAdapterListener != null && adMarvelInterstitialAdapterListener.get() != null) {
        		// Both the listener and the ad must still be reachable; the ad supplies the app id
        		// passed with the receive callback.
        		if (adMarvelAdReference != null && adMarvelAdReference.get() != null) {
        			((AdMarvelInterstitialAdapterListener) adMarvelInterstitialAdapterListener.get()).onReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork.CHARTBOOST, ((AdMarvelAd) adMarvelAdReference.get()).getAppId(), ((AdMarvelAd) adMarvelAdReference.get()));
            		Logging.log("Chartboost SDK : onReceiveInterstitialAd");
    	        }
        	}	
    	}
    }
    
    @Override
    public void didCacheRewardedVideo(String location) {
        Logging.log("Chartboost SDK : didCacheRewardedVideo - " + location);
    	// A cached rewarded video is reported through the same onReceiveInterstitialAd path as an
    	// interstitial.
    	if (AdMarvelChartboostAdapter.cacheRequestPending) {
            AdMarvelChartboostAdapter.cacheRequestPending = false;
        	if (adMarvelInterstitialAdapterListener != null && adMarvelInterstitialAdapterListener.get() != null) {
        		if (adMarvelAdReference != null && adMarvelAdReference.get() != null) {
                    ((AdMarvelInterstitialAdapterListener)adMarvelInterstitialAdapterListener.get()).onReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork.CHARTBOOST, ((AdMarvelAd) adMarvelAdReference.get()).getAppId(), ((AdMarvelAd) adMarvelAdReference.get()));
                    Logging.log("Chartboost SDK : onReceiveRewardedAd");
    	        }
        	}	
    	}
    }
    
    @Override
    public void didDisplayInterstitial(String location) {
        Logging.log("Chartboost SDK : didDisplayInterstitial");
    	// Without a listener the display is only logged; no fallback broadcast is sent here.
    	if (adMarvelInterstitialAdapterListener != null && adMarvelInterstitialAdapterListener.get() != null) {
            ((AdMarvelInterstitialAdapterListener)adMarvelInterstitialAdapterListener.get()).onInterstitialDisplayed();
            Logging.log("Chartboost SDK : onInterstitialDisplayed");
    	} else {
            Logging.log("Chartboost SDK : onInterstitialDisplayed .. No listener Found");
    	}
    }
    
    @Override
    public void didDisplayRewardedVideo(String location) {
    	// Set here as well as in willDisplayVideo, so the flag is on even if only this callback
    	// arrives.
    	isDisplayingrewardVideo = true;
        Logging.log("Chartboost : didDisplayRewardedVideo");
    	if (adMarvelInterstitialAdapterListener != null && adMarvelInterstitialAdapterListener.get() != null) {
            ((AdMarvelInterstitialAdapterListener)adMarvelInterstitialAdapterListener.get()).onInterstitialDisplayed();
            Logging.log("Chartboost : onInterstitialDisplayed");
    	} else {
            Logging.log("Chartboost SDK : onInterstitialDisplayed .. No listener Found");
    	}
    }
    
    @Override
    public void didClickInterstitial(String location) {
        Logging.log("Chartboost SDK : didClickInterstitial");
        // The click is forwarded first. Then, only if both the ad and the mediation activity are
        // reachable, the ad fires its "open" custom event pixel with the activity's base context.
        if (adMarvelInterstitialAdapterListener != null && adMarvelInterstitialAdapterListener.get() != null) {
            ((AdMarvelInterstitialAdapterListener) adMarvelInterstitialAdapterListener.get()).onClickInterstitialAd("");
            Logging.log("Chartboost SDK :  onClickInterstitialAd");
        }
        else {
            Logging.log("Chartboost SDK : onClickInterstitialAd .. No listener Found");
        }
        if (adMarvelAdReference != null && adMarvelAdReference.get() != null && adMarvelMediationActivityWeakReference != null && adMarvelMediationActivityWeakReference.get() != null) {
            ((AdMarvelAd) adMarvelAdReference.get()).firePixelOfCustomAdEvents("open", ((AdMarvelMediationActivity)adMarvelMediationActivityWeakReference.get()).getBaseContext(), null);
        }
    }
    
    @Override
    public void didClickRewardedVideo(String location){
    	// Handles a rewarded video click the same way as an interstitial click.
    	if (adMarvelInterstitialAdapterListener != null && adMarvelInterstitialAdapterListener.get() != null) {
            ((AdMarvelInterstitialAdapterListener) adMarvelInterstitialAdapterListener.get()).onClickInterstitialAd("");
            Logging.log("Chartboost : noFill - onClickInterstitialAd");
        }
        else {
            Logging.log("Chartboost SDK : onClickInterstitialAd .. No listener Found");
        }
        if (adMarvelAdReference != null && adMarvelAdReference.get() != null && adMarvelMediationActivityWeakReference != null && adMarvelMediationActivityWeakReference.get() != null) {
            ((AdMarvelAd) adMarvelAdReference.get()).firePixelOfCustomAdEvents("open", ((AdMarvelMediationActivity)adMarvelMediationActivityWeakReference.get()).getBaseContext(), null);
        }
    }
    
    @Override
    public void didCompleteRewardedVideo(String location, int reward){
    	
    	// Cleared before reporting, so a following didCloseRewardedVideo does not send a second,
    	// negative reward.
    	isDisplayingrewardVideo = false;
    	Logging.log("Chartboost : didCompleteRewardedVideo - " + reward);
    	// A reward is reported only for ads flagged as reward interstitials: reward 10 gives
    	// onReward(true), and 0 or a negative value gives onReward(false).
    	if (adMarvelAdReference != null && adMarvelAdReference.get() != null && ((AdMarvelAd)adMarvelAdReference.get()).isRewardInterstitial()) {
    		if (reward > 0) {
        		if (adMarvelInterstitialAdapterListener != null && adMarvelInterstitialAdapterListener.get() != null) {
                    ((AdMarvelInterstitialAdapterListener)adMarvelInterstitialAdapterListener.get()).onReward(true, SDKAdNetwork.CHARTBOOST, "complete");
    	        }
    		}
    		else {
        		if (adMarvelInterstitialAdapterListener != null && adMarvelInterstitialAdapterListener.get() != null) {
                    ((AdMarvelInterstitialAdapterListener)adMarvelInterstitialAdapterListener.get()).onReward(false, SDKAdNetwork.CHARTBOOST, "complete");
    	        }
    		}
    	}
    	
    	// The COMPLETE video event goes to the listener whether or not the ad is a reward
    	// interstitial.
    	if (adMarvelInterstitialAdapterListener != null && adMarvelInterstitialAdapterListener.get() != null) {
            ((AdMarvelInterstitialAdapterListener)adMarvelInterstitialAdapterListener.get()).onAdMarvelVideoEvent(AdMarvelVideoEvents.COMPLETE, null);
            Logging.log("Chartboost : onAdMarvelVideoEvent Complete");
    	}
    }
    
    @Override
    public void didCloseInterstitial(String location) {
        // Only logged; teardown and the close notification happen in didDismissInterstitial.
        Logging.log("Chartboost SDK : didCloseInterstitial");

    }
    
    @Override
    public void didCloseRewardedVideo(String location) {
    		Logging.log("Chartboost SDK: didCloseRewardedVideo - " + location);
    	// Still set means the video was shown but never completed, so a reward is reported as not
    	// earned. Clearing the flag makes repeated closes report only once.
    	if (isDisplayingrewardVideo) {
    		isDisplayingrewardVideo = false;
    		
    		if (adMarvelInterstitialAdapterListener != null && adMarvelInterstitialAdapterListener.get() != null) {
            ((AdMarvelInterstitialAdapterListener)adMarvelInterstitialAdapterListener.get()).onReward(false, SDKAdNetwork.CHARTBOOST, "complete");
    		}
    	}
    }
    
    @Override
    public void didDismissInterstitial(String location) {
        Logging.log("Chartboost SDK : didDismissInterstitial");
        try {
			// Exceptions from finish are caught so the close notification below still runs.
			if (adMarvelMediationActivityWeakReference != null && adMarvelMediationActivityWeakReference.get() != null ) {
				((AdMarvelMediationActivity) adMarvelMediationActivityWeakReference.get()).finish();
				Logging.log("Chartboost SDK : Closing MediationActivity");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
        // The listener gets onCloseInterstitialAd. Without one, the state broadcast below is the
        // only signal that the ad closed.
        if (adMarvelInterstitialAdapterListener != null && adMarvelInterstitialAdapterListener.get() != null) {
            ((AdMarvelInterstitialAdapterListener)adMarvelInterstitialAdapterListener.get()).onCloseInterstitialAd();
            Logging.log("Chartboost SDK : onCloseInterstitialAd");
        } else {
            Logging.log("Chartboost SDK : onCloseInterstitialAd .. No listener Found");
			if (adMarvelMediationActivityWeakReference != null && adMarvelMediationActivityWeakReference.get() != null) {
				// Sent through the application context rather than the activity, which may have
				// just been asked to finish above.
				Intent intent = new Intent();
				intent.setAction("com.admarvel.adreceiver.STATE");
				intent.putExtra("WEBVIEW_GUID", WEBVIEW_GUID);
				Activity activity = ((AdMarvelMediationActivity) adMarvelMediationActivityWeakReference.get());
				activity.getApplicationContext().sendBroadcast(intent);
			}
        }
    }
    
    @Override
    public void didDismissRewardedVideo(String location) {
    	Logging.log("Chartboost SDK: didDismissRewardedVideo - " + location);
        // Same finish, notify and fallback sequence as didDismissInterstitial.
        try {
			if (adMarvelMediationActivityWeakReference != null && adMarvelMediationActivityWeakReference.get() != null ) {
				((AdMarvelMediationActivity) adMarvelMediationActivityWeakReference.get()).finish();
				Logging.log("Chartboost SDK : Closing MediationActivity");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
        if (adMarvelInterstitialAdapterListener != null && adMarvelInterstitialAdapterListener.get() != null) {
            ((AdMarvelInterstitialAdapterListener)adMarvelInterstitialAdapterListener.get()).onCloseInterstitialAd();
            Logging.log("Chartboost SDK: onCloseInterstitialAd");
        } else {
            Logging.log("Chartboost SDK: onCloseInterstitialAd .. No listener Found");
			if (adMarvelMediationActivityWeakReference != null && adMarvelMediationActivityWeakReference.get() != null) {
				Intent intent = new Intent();
				intent.setAction("com.admarvel.adreceiver.STATE");
				intent.putExtra("WEBVIEW_GUID", WEBVIEW_GUID);
				Activity activity = ((AdMarvelMediationActivity) adMarvelMediationActivityWeakReference.get());
				activity.getApplicationContext().sendBroadcast(intent);
			}
        }
    }
    
    
    @Override
    public void didFailToLoadInterstitial(String location,
            CBImpressionError e) {
        Logging.log("Chartboost SDK : didFailToLoadInterstitial");
    	// A failure counts only while a request is pending. It is reported with code 205 and
    	// AdMarvelUtils.getErrorReason(205); the Chartboost error e is not passed on.
    	if (AdMarvelChartboostAdapter.cacheRequestPending) {
            AdMarvelChartboostAdapter.cacheRequestPending = false;
	        if (adMarvelInterstitialAdapterListener != null && adMarvelInterstitialAdapterListener.get() != null
	        		&& adMarvelAdReference != null && adMarvelAdReference.get() != null) {
	        		((AdMarvelInterstitialAdapterListener) adMarvelInterstitialAdapterListener.get()).onFailedToReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork.CHARTBOOST, ((AdMarvelAd) adMarvelAdReference.get()).getAppId(), 205, AdMarvelUtils.getErrorReason(205), ((AdMarvelAd) adMarvelAdReference.get()));
	        		Logging.log("Chartboost : onFailedToReceiveInterstitialAd");
			} else {
	             // With no listener or ad, the state broadcast is sent instead, as on dismiss.
	             Logging.log("Chartboost SDK : onFailedToReceiveInterstitialAd .. No listener Found");
		    	if (adMarvelMediationActivityWeakReference != null && adMarvelMediationActivityWeakReference.get() != null) {
	    		Intent intent = new Intent();
	    		intent.setAction("com.admarvel.adreceiver.STATE");
	    		intent.putExtra("WEBVIEW_GUID", WEBVIEW_GUID);
	    		Activity activity = ((AdMarvelMediationActivity) adMarvelMediationActivityWeakReference.get());
	    		activity.getApplicationContext().sendBroadcast(intent);
		    	}
			}
    	}
    }
    
    @Override
    public void didFailToLoadRewardedVideo(String location,
            CBImpressionError e) {
        Logging.log("Chartboost : didFailToLoadRewardedVideo - " + location);
    	// A rewarded video load failure is reported the same way, through
    	// onFailedToReceiveInterstitialAd with code 205.
    	if (AdMarvelChartboostAdapter.cacheRequestPending) {
            AdMarvelChartboostAdapter.cacheRequestPending = false;
	        if (adMarvelInterstitialAdapterListener != null && adMarvelInterstitialAdapterListener.get() != null
	        		&& adMarvelAdReference != null && adMarvelAdReference.get() != null) {
	        		((AdMarvelInterstitialAdapterListener) adMarvelInterstitialAdapterListener.get()).onFailedToReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork.CHARTBOOST, ((AdMarvelAd) adMarvelAdReference.get()).getAppId(), 205, AdMarvelUtils.getErrorReason(205), ((AdMarvelAd) adMarvelAdReference.get()));
	        		Logging.log("Chartboost : onFailedToReceiveRewardedAd");
			} else {
	             Logging.log("Chartboost SDK : onFailedToReceiveRewardedAd .. No listener Found");
		    	if (adMarvelMediationActivityWeakReference != null && adMarvelMediationActivityWeakReference.get() != null) {
	    		Intent intent = new Intent();
	    		intent.setAction("com.admarvel.adreceiver.STATE");
	    		intent.putExtra("WEBVIEW_GUID", WEBVIEW_GUID);
	    		Activity activity = ((AdMarvelMediationActivity) adMarvelMediationActivityWeakReference.get());
	    		activity.getApplicationContext().sendBroadcast(intent);
		    	}
			}
    	}
    }
    
    @Override
    public boolean shouldDisplayInterstitial(String location) {
        Logging.log("Chartboost SDK : shouldDisplayInterstitial");
        // Never blocks Chartboost from showing a cached interstitial.
        return true;
    }

    // Called before requesting an interstitial via the API.
    @Override
    public boolean shouldRequestInterstitial(String location) {
        Logging.log("Chartboost SDK : shouldRequestInterstitial");
        return true;
    }
    
    @Override
    public boolean shouldDisplayRewardedVideo(String location) {
        Logging.log("Chartboost SDK : shouldDisplayRewardedVideo - " + location);
        // Never blocks a rewarded video from showing.
        return true;
    }

	/**
	 * More Apps callbacks are passive: the should-methods return true and the event callbacks do
	 * nothing.
	 */
	@Override
	public boolean shouldDisplayMoreApps(String location) {
		return true;
	}

	@Override
	public void didCloseMoreApps(String location) {
		
	}

	@Override
	public void didClickMoreApps(String location) {
		
	}

	@Override
	public void didCacheMoreApps(String location) {
		
	}

	@Override
	public boolean shouldRequestMoreApps(String location) {
		return true;
	}

	@Override
	public void didFailToLoadMoreApps(String location,
			CBImpressionError error) {
		
	}

	/**
	 * Failures to record a click are ignored and not passed to the listener.
	 */
	@Override
	public void didFailToRecordClick(String uri, CBError.CBClickError error) {
		
	}

	@Override
	public void didDisplayMoreApps(String location) {
		
	}

	@Override
	public void didDismissMoreApps(String location) {
		
	}
	
	/**
	 * Lets the host point this delegate at the mediation activity currently on screen, so dismiss
	 * finishes it and broadcasts through it. Activities of any other type are ignored and the
	 * previous reference is kept.
	 */
	public void updateActivityContext(Activity activity) {
        if (activity instanceof AdMarvelMediationActivity) {
            adMarvelMediationActivityWeakReference = new WeakReference(((AdMarvelMediationActivity)activity));
        }
    }
}
