/*
 * Fetches the context that ServiceLocator already holds and registers two services built from it:
 * a ZSystemInfo and a Preferences named "CTR2".
 */
package startup;

import android.content.Context;

import com.zf.Preferences;
import com.zf.ServiceLocator;
import com.zf.modules.device.ZSystemInfo;

/**
 * Registers the services ZView reads from the locator; runs after the locator has the activity.
 */
public class StartupTasks {
    public static void run() {
        Context context = ServiceLocator.getInstance().getContext();
        ServiceLocator.getInstance().register(ZSystemInfo.class, new ZSystemInfo(context));
        ServiceLocator.getInstance().register(Preferences.class, new Preferences(context, "CTR2"));
    }
}
