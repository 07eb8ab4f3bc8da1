/*
 * Links the Burstly ad SDK to an activity through the ZLifecycle callbacks. The constructor
 * initialises BurstlyDecorator, then Burstly, with a publisher id chosen from ZBuildConfig.target.
 * Resume, pause and destroy are then forwarded to Burstly for that same activity.
 */
package com.zaldelix.zframework.ads;

import android.app.Activity;

import com.burstly.lib.conveniencelayer.Burstly;
import com.zaldelix.zbuild.ZBuildConfig;
import com.zaldelix.zframework.ZLifecycle;
import com.zaldelix.zframework.ads.interstitial.BurstlyDecorator;

public class BurstlyLifecycle implements ZLifecycle {
  private Activity activity;
  
  public BurstlyLifecycle(Activity activity) {
    this.activity = activity;
    
    // init burstly
    BurstlyDecorator.init(activity);
    
    // calling of Burstly.init
    Burstly.init(activity, ZBuildConfig.target.startsWith("debug") ? ZBuildConfig.id_burstly_pub_debug : ZBuildConfig.id_burstly_pub);
    
    // Uses contains rather than the startsWith test used for the id, so a target such as "mytest"
    // turns logging on but keeps the release publisher id.
    if (ZBuildConfig.target.contains("debug") || ZBuildConfig.target.contains("test")) {
      Burstly.setLoggingEnabled(true);
    } else {
      Burstly.setLoggingEnabled(false);
    } 
  }

  @Override
  public void zOnDestroy() {
    BurstlyDecorator.deinit();
    Burstly.onDestroyActivity(activity);
  }

  @Override
  public void zOnResume() {
    Burstly.onResumeActivity(activity);
  }

  @Override
  public void zOnPause() {
    Burstly.onPauseActivity(activity);
  }
  

}
