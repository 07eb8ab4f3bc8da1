/*
 * Push-notification contract: initialize with context, activity and GL view, register, send tags,
 * and signal when GL is ready.
 */
package com.zaldelix.ctr.pushes;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;

public interface PushManagerInterface
{
    void initialize(Context context, Activity activity, GLSurfaceView view);
    void register();

    void setTag(String tag, String value);
    void setTags(String tags);

    void glInitialisedCallback();
}
