/*
 * Starts picture viewing by launching the same fixed player activity used for video. It passes the
 * image URI, the play mode, an isPictureMode flag set to true and an optional return package name.
 * The shared instance and its Handler on the creating thread's looper are built the same way as in
 * the video manager.
 */
package com.welrato.DeviceManager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.welrato.Utils.LogUtil;

public class DpvrPicturePlayerManager {

	private static final String TAG = "DpvrManager_picturePlayer";

	private static DpvrPicturePlayerManager picturePlayerManager = null;
	private Handler mHandler;

	public static DpvrPicturePlayerManager Instance() {
		if (picturePlayerManager == null) {
			picturePlayerManager = new DpvrPicturePlayerManager();
		}

		return picturePlayerManager;
	}

	public DpvrPicturePlayerManager() {
		Looper looper = Looper.myLooper();
		if (looper == null)
			looper = Looper.getMainLooper();
		mHandler = new Handler(looper);
	}

	/**
	 * 图片预览播放
	 * @param picturePath 指定播放视频路径
	 * @param playMode 播放模式(必须选择) 左眼 - Global_Static.LEFT_EYE_STATE;右眼 - Global_Static.RIGHT_EYE_STATE;双眼 - Global_Static.TWO_EYES_STATE
	 * @param mContext 全局Context
	 * @param packageName 指定回传Activity(packageName可以不填 例如不填 String packageName = "")
	 */
	public void playPicture(String picturePath, int playMode, Context mContext, String packageName) {
		Log(picturePath + "" + playMode + "" + packageName);
		// This flag is what sets the request apart from playVideo's; no playcontinue extra is
		// sent.
		boolean isPictureMode = true;
		Intent mIntent = new Intent();
		mIntent.setComponent(new ComponentName("com.deepoon.DpnLauncher", "com.deepoon.DpnLauncher.Main"));
		mIntent.setAction("android.intent.action.VIEW");
		Uri data = Uri.parse(picturePath);
		mIntent.setData(data);
		mIntent.putExtra("playmode", playMode);
		mIntent.putExtra("isPictureMode", isPictureMode);
		// A null or empty package name adds no prevactivity extra.
		if (!TextUtils.isEmpty(packageName))
			mIntent.putExtra("prevactivity", packageName);
		mContext.startActivity(mIntent);
	}

	private void Log(String msg) {
		LogUtil.i(TAG, msg);
	}

}
