package com.zaldelix.ctr2;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.RelativeLayout;

import com.zf.ZActivity;
import com.zf.ZView;

/**
 * The game's launcher activity.
 */
public class CTR2Activity extends ZActivity {
    static {
        System.loadLibrary("ctr2");
    }

    @Override
    protected ZView createView(RelativeLayout layout) {
        return new CTR2View(this, layout);
    }

    @Override
    protected void setUpIntentInterpreter() {
        setIntentInterpreter(new LocalPushIntentInterpreter());
    }

    @Override
    public void onResume() {
        super.onResume();
        SensorManager sensors = (SensorManager) getSystemService(SENSOR_SERVICE);
        sensors.registerListener(this, sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    public void onPause() {
        ((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(this);
        super.onPause();
    }
}
