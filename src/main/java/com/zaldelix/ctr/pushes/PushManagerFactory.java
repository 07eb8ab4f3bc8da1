/*
 * Builds the app's push manager; the only implementation returned is PushManagerOneSignal, tied to
 * the given view.
 */
package com.zaldelix.ctr.pushes;

import android.opengl.GLSurfaceView;

import com.zf.log.Logger;

public class PushManagerFactory
{
    public static PushManagerInterface createManager(GLSurfaceView view)
    {
        Logger.debug("PushManager", "create One signal Manager");
        return new PushManagerOneSignal(view);
    }
}
