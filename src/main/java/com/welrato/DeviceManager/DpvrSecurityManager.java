/*
 * Writes device settings through the ContentResolver of the context given to CreateInstance: the
 * system ADB switch and a secure setting that locks app installation.
 */
package com.welrato.DeviceManager;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

public class DpvrSecurityManager {
	
	private static final String TAG = "DpvrManager_Security";
	
	private static DpvrSecurityManager securityManager = null;	
	private Context mContext = null;
	private ContentResolver contentResolver = null;
	private final String APP_LOCK = "dpvr_app_install_lock";
	
	
	private DpvrSecurityManager(Context context)
	{
		mContext = context;

		contentResolver = mContext.getContentResolver();
	}
	
	public static DpvrSecurityManager CreateInstance(Context context) {
		if (securityManager == null) {
			securityManager = new DpvrSecurityManager(context);
		}
		return securityManager;
	}
	
	/**
	 * Returns null until CreateInstance has run.
	 */
	public static DpvrSecurityManager getInstance() {
		return securityManager;
	}

	
	/**
	 * 设置ADB
	 * @param enable true默认开启ADB，false默认关闭ADB
	 */
	public void enableADB(boolean enable)
	{
		int value = enable ? 1 : 0;
		if (contentResolver != null) {
			// Writing global settings requires a system-granted permission such as
			// WRITE_SECURE_SETTINGS.
			Settings.Global.putInt(contentResolver, Settings.Global.ADB_ENABLED, value);
		}
	}
	
	/**
	 * 设置是否允许安装APK
	 */
	public void enableInstallApk(boolean enable)
	{
		// Inverted because the key is a lock: enable true writes 0, false writes 1.
		int value = enable ? 0 : 1;
		if (contentResolver != null ) {
			Settings.Secure.putInt(contentResolver, APP_LOCK, value);
		}
	}
	
}
