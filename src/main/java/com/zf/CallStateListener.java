/*
 * Tracks whether a phone call is in progress and tells the view and the sound player when one
 * starts or ends. Ringing and off-hook both count as being in a call, idle clears the flag, and
 * any other state is ignored.
 */
package com.zf;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.zf3.core.ZLog;

public class CallStateListener extends PhoneStateListener {
	
	private ZSoundPlayer soundPlayer;
	private ZView view;
	/**
	 * Read by ZView.onResume and onPause, which leave the renderer alone while this is true.
	 */
	private boolean inCall=false;

	public boolean isInCall() {
		return inCall;
	}

	public CallStateListener(ZView view,ZSoundPlayer soundManager) {
		this.soundPlayer=soundManager;
		this.view=view;
	}

	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		switch (state) {
		case TelephonyManager.CALL_STATE_IDLE:
			ZLog.debug("PhoneStateListener","CALL_STATE_IDLE");
			inCall=false;
			view.callFinished();
			soundPlayer.callFinished();
			break;
		case TelephonyManager.CALL_STATE_OFFHOOK:
			ZLog.debug("PhoneStateListener","CALL_STATE_OFFHOOK");
			inCall=true;
			view.callStarted();
			soundPlayer.callStarted();
			break;
		// Ringing is handled exactly like off-hook, so an incoming call pauses the game before it
		// is answered.
		case TelephonyManager.CALL_STATE_RINGING:
			ZLog.debug("PhoneStateListener","CALL_STATE_RINGING");
			inCall=true;
			view.callStarted();
			soundPlayer.callStarted();
			break;
		default:
			break;
		}
	}
}
