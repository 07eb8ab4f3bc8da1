/*
 * Connects the framework's billing base class to Google Play in-app billing through IabHelper. The
 * constructor starts asynchronous setup, and its callback sets the inherited available flag;
 * purchase, restorePurchases and onActivityResult do nothing until that flag is true. A purchase
 * launches on the UI thread and its result reaches purchaseFinishedListener, which either grants
 * the product at once or consumes it first through consumeFinishedListener. Restore queries the
 * inventory and sends each owned item through the same grant-or-consume choice. Every call back
 * into the framework is posted with view.queueEvent so that it runs on the GL thread.
 */
package com.zaldelix.zframework.billing.google;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.zaldelix.zframework.ZLifecycle;
import com.zaldelix.zframework.ZOnActivityResultListener;
import com.zaldelix.zframework.billing.ZBillingManager;
import com.zaldelix.zframework.utils.ZLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Relies on the inherited products map, keyed by product id, whose values are cast to
 * HardcodeProductDescription throughout, so any other description type there throws
 * ClassCastException.
 */
public class ZGoogleBillingManager extends ZBillingManager implements ZLifecycle, ZOnActivityResultListener
{
	private final static String TAG = "GoogleBilling";
	
	protected final static int RC_REQUEST = 10001; // arbitrary request code for the purchase flow
	protected IabHelper billingHelper = null;
	/**
	 * Holds the product id of the latest purchase request; purchase and consume callbacks read it
	 * to name the product in cancel, error and already-owned reports, so a newer purchase call
	 * changes which product those reports name.
	 */
	protected String lastPurchaseProductId = "";
	/**
	 * Market id that is always consumed before being granted, even when its amount is 0, in both
	 * the restore path and the purchase path.
	 */
	protected static String TEST_PURCHASE_SUCCEDED = "android.test.purchased";
	protected static String TEST_PURCHASE_CANCELED = "android.test.canceled";
	
	public ZGoogleBillingManager(final Activity activity, GLSurfaceView view)
	{
		super(activity, view);
		
		billingHelper = new IabHelper(activity, "YOUR_BASE64_ENCODED_PUBLIC_KEY");		
		// The expression "release".contains("debug") is false, so debug logging stays off.
		billingHelper.enableDebugLogging("release".contains("debug"));
				
		ZLog.i(TAG, "Initialization");
		
		// Start to set up in-app billing 
		billingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() 
		{
	   		public void onIabSetupFinished(IabResult result) 
	   		{
	   			// Until this callback runs, available keeps its inherited value, and purchase and
	   			// restorePurchases check it and skip without any callback while it is false.
	   			available = result.isSuccess();
	   			if (!available)
	   			{     
                    ZLog.i(TAG, "Problem setting up in-app billing: " + result);
	   			}
	   			else
	   			{
	   				ZLog.i(TAG, "Setup Finished");
	   			}
	   		}
		});	   
	}
	
	/**
	 * Grants the product on the GL thread; an exception thrown by purchased is only printed, so a
	 * failed grant is never reported as a purchase error.
	 */
	public void doNativePurchase(final String productId)
	{
		view.queueEvent(new Runnable()
                        {
		                    public void run()
		                    {
		                        try
		                        {
		                            ZLog.i(TAG, "Item purchased is: " + productId);
		                            purchased(productId);
		                        }
		                        catch (Exception e)
		                        {
		                            e.printStackTrace();
		                        }
		                    }
                        });
	}

	IabHelper.QueryInventoryFinishedListener queryInventroryFinishedListener = new IabHelper.QueryInventoryFinishedListener()
	{
		public void onQueryInventoryFinished(final IabResult result, final Inventory inv)
        {
		    ZLog.i(TAG, "Query Inventory Finished");
		    
            if (result.isFailure())
            {
                ZLog.i(TAG, "Query Inventory Finished Failed " + result);
                view.queueEvent(new Runnable()
                                {
                                    public void run()
                                    {
                                        restoreRequestError(result.getMessage());
                                    }
                                });
            }
            else
            {
                // For each configured product, this reports the store price if the inventory has
                // one, then grants or consumes any purchase the inventory holds for its market id.
                for (final Map.Entry<String, ProductDescription> entry : products.entrySet()) 
                {
                    final ProductDescription pd = entry.getValue();
                    final SkuDetails details = inv.getSkuDetails(pd.marketid);
                    if (details != null){
    	                view.queueEvent(new Runnable()
                                        {
    	                                    public void run()
    	                                    {
    	                                        // The price comes from the store, while the amount
    	                                        // comes from the hardcoded description.
    	                                        productDataReceived(entry.getKey(), details.getPrice(), ((HardcodeProductDescription)entry.getValue()).amount);
    	                                    }
                                        });
                    }
                    
                    final Purchase purchase = inv.getPurchase(entry.getValue().marketid);
                    
                    if (purchase == null){
                    	ZLog.i(TAG, "Not Founded Purchase " + entry.getValue());
                        continue;
                    }
                    
                    // Non-consumable items are granted directly, everything else is consumed first
                    if (((HardcodeProductDescription)entry.getValue()).amount == 0 && !TEST_PURCHASE_SUCCEDED.equals(entry.getValue().marketid)){
                    	// Example: an owned product with amount 0 is granted right away on every
                    	// restore, while one with amount 5 is consumed and granted only after
                    	// onConsumeFinished succeeds.
                    	doNativePurchase(entry.getKey());
                    } else {
                    	try
                	   	{		
		                    // If consumeAsync throws, the exception is only logged, so that
		                    // product is neither granted nor reported as an error.
		                    billingHelper.consumeAsync(purchase, consumeFinishedListener);
                	   	} catch (Exception e) 
               	   		{
               	   			ZLog.e(TAG, "onQueryInventoryFinished", e);
               	   		}
                    }
                }

                // This is queued after the loop, but the consumes started inside it may still be
                // pending, so their grants can arrive after restoreRequestCompleted.
                view.queueEvent(new Runnable()
                        {
                    public void run()
                    {
                        restoreRequestCompleted();
                    }
                        });
            }
        }
	};
	
	IabHelper.OnConsumeFinishedListener consumeFinishedListener = new IabHelper.OnConsumeFinishedListener()
	{
		public void onConsumeFinished(final Purchase purchase, final IabResult result)
        {
		    ZLog.i(TAG, "Consume Finished");
		    
            if (result.isFailure()){
            	ZLog.i(TAG, "Consume Finished Failed " + purchase);
                view.queueEvent(new Runnable()
                                {
                                    public void run()
                                    {
                                        // Failures are reported against lastPurchaseProductId even
                                        // when the consume was started by a restore, in which case
                                        // that id may belong to another product or be empty.
                                        purchaseRequestError(lastPurchaseProductId, result.getMessage());
                                    }
                                });
            } else {
                // The store SKU is mapped back to the framework product id before granting.
                doNativePurchase(getProductIdByMarketId(purchase.getSku()));
            }
        }
	};
	
    IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
    {
        public void onIabPurchaseFinished(final IabResult result, final Purchase purchase)
    	{
    		ZLog.i(TAG, "Purchase Finished");
    		
            // 7: item already owned
            if(result.getResponse() == 7){
            	// An already-owned result is granted without consuming, using the id saved by
            	// purchase instead of reading the Purchase object.
            	doNativePurchase(lastPurchaseProductId);
        	} else if (result.isFailure()){
        		ZLog.i(TAG, "Purchase Finished Failed " + purchase);
        		view.queueEvent(new Runnable()
                                {
                                    public void run()
                                    {                                    	
                                        // -1005: user cancelled
                                        if(result.getResponse() == -1005)
                                        {
                                            purchaseCanceled(lastPurchaseProductId);
                                        }
                                        else
                                        {
                                            purchaseRequestError(lastPurchaseProductId, result.getMessage());
                                        }
                                    }
                                });
    		} else {    		    	   		   		
    			// A SKU with no matching product gives a null pd, which the next condition has to
    			// allow for.
    			final HardcodeProductDescription pd = (HardcodeProductDescription)products.get(getProductIdByMarketId(purchase.getSku()));  	
    	  	   	// Because && binds tighter than ||, the purchase is consumed when the product is
    	  	   	// known and has a nonzero amount, or whenever the SKU is the test one even if pd
    	  	   	// is null; every other case is granted directly.
    	  	   	if (pd != null && pd.amount != 0 || TEST_PURCHASE_SUCCEDED.equals(purchase.getSku()))
    	  	   	{
		  	   	  	try 
		  	   		{		
		              	 billingHelper.consumeAsync(purchase, consumeFinishedListener);
					} catch (Exception e) 
		  	   		{
		  	   			ZLog.e(TAG, "onIabPurchaseFinished()", e);
		  	   		}
    	  	   	}
    	  	   	else
		  	   	{
    	  		   	doNativePurchase(getProductIdByMarketId(purchase.getSku()));
		  	   	}    			
    		}
    	}
    };
	
	/**
	 * A request for an unknown product, or one made before setup succeeds, is dropped with no
	 * callback at all.
	 */
	public void purchase(final String productId) 
	{
    	ZLog.i(TAG, "Requesting purchase for " + productId);
		
		if(hasProduct(productId) && available)
    	{   	
			lastPurchaseProductId = productId;	
    	    
    	    ((Activity)activity).runOnUiThread(new Runnable()
                                                   {
                                                       public void run()
                                                       {
                                                           try
                                                           {
                                                               // The purchase flow is started from the UI thread;
                                                               // its outcome returns through onActivityResult under
                                                               // RC_REQUEST and then reaches
                                                               // purchaseFinishedListener.
                                                               billingHelper.launchPurchaseFlow(activity, getProductMarketId(productId), RC_REQUEST, purchaseFinishedListener);
                                                           } 
                                                           catch(Exception e)
                                                           {
                                                               e.printStackTrace();
                                                           }
                                                       }
                                                   });
    	}
	}
    
    /**
     * The list follows the iteration order of the products map, and two products that share a
     * market id add it twice.
     */
    public List<String> getSkus()
    {
        List<String> list = new ArrayList<String>();
        for (final Map.Entry<String, ProductDescription> entry : products.entrySet()) {
            list.add(entry.getValue().marketid);
        }
        
        return list;
    };
    
    public void restorePurchases()
    {
    	ZLog.i(TAG, "Restoring purchases");
	    	
        if(billingHelper != null && available){
        	ZLog.i(TAG, "Restore Transactions");        	
        	((Activity)activity).runOnUiThread(new Runnable()
                                                   {
                                                       public void run()
                                                       {                                                           
                                                           // Passing true also fetches SKU details, which the
                                                           // inventory listener needs in order to report store
                                                           // prices.
                                                           billingHelper.queryInventoryAsync(true, getSkus(), queryInventroryFinishedListener);
                                                       }
                                                   });
        }
    }
    
    /**
     * Works in two phases: first it reports the hardcoded prices on the calling thread and signals
     * completion, then it queries store prices on the UI thread and reports them again on the GL
     * thread.
     */
    public void requestProductsData()
    {	
    	ZLog.i(TAG, "Requesting products data");
    	    
	    for(final Map.Entry<String, ProductDescription> entry : products.entrySet())
	    {
	        final String productId = entry.getKey();
	        
	        final HardcodeProductDescription hardcode = (HardcodeProductDescription)entry.getValue();
	        
	        ZLog.i(TAG, "Received product data for " + productId + ": price = " + hardcode.price + ", amount = " + hardcode.amount);

	        // These first-phase calls run synchronously on the caller's thread, not through
	        // queueEvent.
	        productDataReceived(productId, hardcode.price, hardcode.amount);
	    }
	    
	    ZLog.i(TAG, "Products data request completed");
	    
	    productDataRequestCompleted();
		
    	((Activity)activity).runOnUiThread(new Runnable()
				                                {
				                                    public void run()
				                                    {
				                                    	try
				                                        {
				                                    		final List<SkuData> list = new ArrayList<SkuData>();            
		                                            		
				                                    		Inventory inv = new Inventory();
					                                    	// Fills inv with details for the "inapp" item type;
					                                    	// only a return value of 0 lets the loop below read
					                                    	// them.
					                                    	int r = billingHelper.querySkuDetails("inapp",  inv, getSkus());
					                                    	// 0: OK
					                                    	if (r == 0){
										        		        for (final Map.Entry<String, ProductDescription> entry : products.entrySet()) 
										        		        {
										        		            final ProductDescription pd = entry.getValue();
										        		            final SkuDetails details = inv.getSkuDetails(pd.marketid);
										        		            if (details != null){
										        		                // Results are gathered on this thread and delivered
										        		                // later in one queued batch, so the framework
										        		                // callbacks stay on the GL thread.
										        		                list.add(new SkuData(entry.getKey(),details.getPrice(), ((HardcodeProductDescription)entry.getValue()).amount));
										        		            }
										        		        }
					                                    	}
					                                    	
						        					        view.queueEvent(new Runnable()
					                                                      {
					                                                          public void run()
					                                                          {
					                                                        	  for (final SkuData skuData : list) 
					  		        		                        		        {
					                                                        		  productDataReceived(skuData.id,skuData.price, skuData.amount);
					  		        		                        		        }
					                                                          	// This is the second completion call; if the query
					                                                          	// returns nonzero the list is empty, and only this
					                                                          	// call is made.
					                                                          	productDataRequestCompleted();
					                                                          }
					                                                      });
				                                        }
				                                        catch(Exception e)
				                                        {
				                                        	// If anything here throws, the queued second phase
				                                        	// never runs, and only the hardcoded data from the
				                                        	// first phase is reported.
				                                        	Log.e(TAG, "", e); 
				                                        }	
				                                    }
				                                });
		
    }
    
    /**
     * Both flags return false, so the framework is not asked to show processing for this store.
     */
    public boolean showProcessingOnPurchase()
    {
    	return false;
    }
    
    public boolean showProcessingOnProductsRequest()
    {
    	return false;
    }
    
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data)
    {    	
        if(billingHelper == null || !available)
        {
            // has not been set up, so ignore result
            return false;
        }

        // Returns true only when the helper recognises the result; exceptions are logged and
        // treated as not handled.
        try
        {
            // Pass on the activity result to the helper for handling
            if(!billingHelper.handleActivityResult(requestCode, resultCode, data))
            {
                // not handled by the billing helper
                return false;
            }
            else 
            {
                return true;  
            }
        } catch (Exception e) {
        	ZLog.e(TAG, "onActivityResult()", e);
			return false;
		}
    }
    
    @Override
    public void zOnDestroy()
    {
        try
        {
            if(billingHelper != null)
            {
                // Called only on destroy; after this the helper is not recreated, so this manager
                // should not be used again.
                billingHelper.dispose();
            }
        } catch (Exception e){
        	ZLog.e(TAG, "zOnDestroy", e);
        }
    }
    
    @Override
    public void zOnPause()
    {
        
    }
    
    @Override
    public void zOnResume()
    {
        
    }
    
    /**
     * Carries a product id, a store price and an amount from the UI-thread query to the GL-thread
     * delivery, so that no Inventory object is read on the GL thread.
     */
    private class SkuData
	{
		public final String id;
		public final String price;
		public final int amount;
		
		public SkuData(final String id, final String price, final int amount)
		{
			this.id = id;
			this.price = price;
			this.amount = amount;
		}
	}
}
