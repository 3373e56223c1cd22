/*
 * Keeps one shared controller that, once Init has run, listens for a broadcast carrying a
 * brightness value and writes it into the system screen_brightness setting. Init must be called
 * before any broadcast is handled, and setBackBrightness can also be called directly with the same
 * effect.
 */
package com.welrato.DeviceManager;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.Settings;

public class BrightnessController {
	/**
	 * Set by the first Init call, so later calls return at once and the receiver is never
	 * registered twice.
	 */
	private boolean init = false;
	private static BrightnessController brightnessController;

	/**
	 * Created on the first call and reused after that, so every caller shares the same init flag
	 * and receiver.
	 */
	public static BrightnessController Instance() {
		if (brightnessController == null) {
			brightnessController = new BrightnessController();
		}
		return brightnessController;
	}

	private BrightnessController() {

	}

	public void Init(Context mContext) {
		if (init)
			return;
		init = true;
		// Only a sender that may write secure settings itself reaches the receiver, which is held by
		// the application so that it outlives the caller's Activity.
		mContext.getApplicationContext().registerReceiver(brightnessReceiver, new IntentFilter(
				"com.my.setBrightness"), Manifest.permission.WRITE_SECURE_SETTINGS, null);
	}

	private final BroadcastReceiver brightnessReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast without the brightnessValues extra falls back to 0, so it stores
			// brightness 0.
			setBackBrightness(context,
					intent.getIntExtra("brightnessValues", 0));
		}
	};

	/**
	 * Serves both the receiver and direct callers, and passes the value on without checking its
	 * range.
	 */
	public void setBackBrightness(Context context, int brightnessValues) {
		setBrightness(brightnessValues);
		saveBrightness(context, brightnessValues);
	}

	private void setBrightness(int brightness) {
	}

	private void saveBrightness(Context context, int brightness) {
		ContentResolver resolver = context.getContentResolver();
		Uri uri = Settings.System.getUriFor("screen_brightness");
		Settings.System.putInt(resolver, "screen_brightness", brightness);
		// Tells content observers registered on the screen_brightness URI that the value changed,
		// so they can read it again.
		resolver.notifyChange(uri, null);
	}

}
