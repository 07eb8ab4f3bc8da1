/*
 * Holds the analytics entry points the rest of the app calls, but most event and property methods
 * here only write a debug log line. The constructor fills a JSON object of base properties from
 * the system info. initEnum must run before the map-based logEvent, because that method tests the
 * client bitmask against the stored GOOGLE value. That overload is the one path with logic: an
 * "ecommerce" event whose map has id, price and currency goes on to logEcommerceEvent, which is an
 * empty hook here. getConversionData turns install UTM parameters into an iterator.
 */
package com.zf;

import android.app.Activity;
import android.content.Context;

import com.zf.analytics.ZInstallReceiver;
import com.zf.modules.device.ZSystemInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

import com.zf3.core.ZLog;
import util.ThreadPools;

public class ZAnalytics implements ZLifecycleListener
{
	protected Activity activity;
    protected Context app;
    protected Preferences prefs;
    protected String TAG = "Analytics";
    /**
     * Filled only by the constructor; if a put throws, the error is printed and the object keeps
     * the keys added before it.
     */
    protected JSONObject superprops = new JSONObject();
    private ThreadPoolExecutor longFunctionsExecutor = ThreadPools.newExecutor(1, 1);
    private final AtomicReference<Map<String, Object>> conversionDataAtomic = new AtomicReference<>();
    private final AtomicReference<Map<String, String>> appOpenAttributionAtomic = new AtomicReference<>();
    /**
     * Bit masks for the client argument; they stay 0 until initEnum runs, and a zero mask makes
     * every (client & mask) test fail.
     */
    protected int FLURRY;
    protected int PIXAPI;
    protected int APPSFLYER;
    protected int FACEBOOK;
    protected int GOOGLE;
	
	public ZAnalytics(Activity act, ZSystemInfo info, Preferences prefs)
	{
		activity = act;
        app = act.getApplicationContext();
        this.prefs = prefs;

        try 
        {
            superprops.put("app", "Cut the Rope 2");
            superprops.put("package", info.getPackageName());
            superprops.put("version", info.getAppVersion());
            superprops.put("market", "google");
		} 
        catch (JSONException e) 
        {
			e.printStackTrace();
		}
	}
	
    /**
     * Package-private lookup of a named option in the Preferences given to the constructor.
     */
    String getOption(String name) {
        return prefs.getString(name);
    }
    
    public void onStart()
    {

    }
    
    public void onStop()
    {

    }
    
    /**
     * Stores the caller's bit values so that later client arguments can be tested with a bitwise
     * AND; for example, flurry=1 and google=16 let client 17 address both.
     */
    public void initEnum(int flurry, int pixapi, int appsflyer, int facebook, int google)
    {
    	FLURRY = flurry;
    	PIXAPI = pixapi;
    	APPSFLYER = appsflyer;
    	FACEBOOK = facebook;
    	GOOGLE = google;
    }
    
    public void logEvent(String eventName, int client)
    {
        ZLog.debug(TAG, "Event fired: " + eventName);
    }
    
    public void logEvent(String eventName, String eventParams,  int client)
    {
    	ZLog.debug(TAG, "Event logged: " + eventName + " " + eventParams);
    }
    
    public void logEvent(String eventName, Map<String, String> eventParams,  int client)
    {
    	ZLog.debug(TAG, "Event logged (with params): " + eventName);
    	
    	// The test passes when client shares any bit with GOOGLE: with GOOGLE=4, client 6 gives 4
    	// and passes, while client 3 gives 0 and fails. Because && short-circuits, eventName is
    	// only read once the bit test passes.
    	if((client & GOOGLE) >= 1 && eventName.equals("ecommerce"))
    	{
    		String id =  eventParams.get("id");
    		String price =  eventParams.get("price");
    		String currency =  eventParams.get("currency");
    		
    		// All three keys are required; a map missing any of them is logged and dropped, so
    		// logEcommerceEvent never receives null.
    		if (id != null && price != null && currency != null) {
    			logEcommerceEvent(id, price, currency);
        		ZLog.debug(TAG, "Ecommerce event (" + id + ", " + price + ", " + currency + ")");
    		} else {
        		ZLog.debug(TAG, "Wrong ecommerce event params");    			
    		}
    	}
    }
    
    /**
     * Empty in this class, so the ecommerce path ends here unless a subclass overrides it.
     */
    public void logEcommerceEvent(String id, String price, String currency) { }
    
    public void setProperty(String property, String value)
    {
    	ZLog.debug(TAG, "Property set: " + property + " = " + value);
    }
    
    public void incrementProperty(String property, int value)
    {
    	ZLog.debug(TAG, "Property incremented: " + property + " += " + value);
    }
    
    public void logTutorialCompleted(int step)
    {
    	ZLog.debug(TAG, "Tutorial completed");
    }
    
    public void setCurrencyCode(String code, int client)
    {
    	ZLog.debug(TAG, "Currency set: " + code);
    }

    public void logPurchase(double price, String productTitle, String productId, int quantity) {
    	ZLog.debug(TAG, "Purchase logged: " + price + " " + productTitle);
    }
    
    public void logPurchaseWithVerification(double price, String productTitle, String signedData, String signature, String productId, int quantity) {
    	ZLog.debug(TAG, "Purchase with verification logged: " + price + " " + productTitle);
    }

    /**
     * Returns an empty string rather than null in this class.
     */
    public String getAppsflyerDeviceId() 
    {
        return "";
    }
    
	/**
	 * Always returns null here, so callers must handle a null iterator.
	 */
	public Iterator<Map.Entry<String, String>> getAppOpenAttribution()
	{
		return null;
	}

	/**
	 * Reads UTM parameters through a new ZInstallReceiver on each call and copies them into a
	 * fresh map. A null or empty result yields null rather than an empty iterator, so callers must
	 * check for it.
	 */
	public Iterator<Map.Entry<String, Object>> getConversionData()
	{
		Map<String, Object> dataMap;
		ZInstallReceiver installReceiver = new ZInstallReceiver();
		
		Map<String, String> utmMap = installReceiver.getUtmParams(activity);
		if (utmMap != null && utmMap.size() > 0) {
			dataMap = new HashMap<String, Object>();
			dataMap.putAll(utmMap);
		} else {
			dataMap = null;
		}
		
		if (dataMap == null) {
			return null;
		}
		
		return dataMap.entrySet().iterator();
	}

	@Override
	public void zOnPause() {
		
	}

	@Override
	public void zOnResume() {
		
	}

	@Override
	public void zOnDestroy() {
		
	}

	/**
	 * Takes two product-id maps but does nothing in this class.
	 */
	public void trackPayment(final Map<String, String> iaprodIdsToTitles, final Map<String, String> iaprodIdsToPricesResp) {
	}

}
