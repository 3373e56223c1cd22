/*
 * Controls a separate video player by broadcasting commands on one action, each tagged with a
 * control type and an operation. Playback starts by launching a fixed activity with the video URI.
 * The player reports status as broadcasts, which one receiver forwards to every registered
 * MediaPlayerCallback. That receiver is registered on the application context the first time a
 * callback is added or a video is played. It runs on a Handler bound to the looper of the thread
 * that built the instance, or to the main looper when that thread has none, so callbacks arrive on
 * that thread.
 */
package com.welrato.DeviceManager;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.welrato.Utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class DpvrMediaPlayerManager {

	private static final String TAG = "DpvrManager_mediaPlayer";
	/**
	 * 广播播放器action
	 */
	private final static String ACTION_PLAY_CONTROL = "com.deepoon.dpnlauncher.PLAY_CONTROL";

	private static DpvrMediaPlayerManager mediaPlayerManager = null;
	/**
	 * Delivery thread for status broadcasts, fixed at construction.
	 */
	private Handler mHandler;
	/**
	 * Callbacks in the order they were added; duplicates are kept and each copy is called.
	 */
	private List<PluginCallback.MediaPlayerCallback> callbackList;
	/**
	 * Prevents registering the receiver twice; set and cleared only alongside registerReceiver and
	 * unregisterReceiver.
	 */
	private boolean registered = false;
	private MediaPlayerStateReceiver stateReceiver;
	/**
	 * Size snapshot taken for each broadcast in onReceive.
	 */
	private int callbackSize = 0;

	/**
	 * Not synchronized; the constructor is public, so other instances with their own callback
	 * lists can exist.
	 */
	public static DpvrMediaPlayerManager Instance() {
		if (mediaPlayerManager == null) {
			mediaPlayerManager = new DpvrMediaPlayerManager();
		}

		return mediaPlayerManager;
	}

	public DpvrMediaPlayerManager() {
		// Looper.myLooper is null on a thread that never prepared a looper, such as a plain worker
		// thread.
		Looper looper = Looper.myLooper();
		if (looper == null)
			looper = Looper.getMainLooper();
		mHandler = new Handler(looper);
		callbackList = new ArrayList<PluginCallback.MediaPlayerCallback>();
	}

	/**
	 * 注册播放广播
	 * <p>
	 * 注册 MediaPlayerCallback 回调
	 * 
	 * @param mContext
	 * @param callback
	 */
	public void registerPlayStateCallback(Context mContext, PluginCallback.MediaPlayerCallback callback) {
		// A null callback only makes sure the receiver is registered, which is how playVideo uses
		// it.
		if (callback != null) {
			callbackList.add(callback);
		}

		if (registered) {
			return;
		}

		// Held by the application, so unregisterPlayStateCallback works from any caller's context.
		stateReceiver = new MediaPlayerStateReceiver();
		mContext.getApplicationContext().registerReceiver(stateReceiver, new IntentFilter("com.deepoon.dpnlauncher.PLAY_STATUS"), null, mHandler);
		registered = true;

	}

	/**
	 * 注销播放广播，并清除所有 MediaPlayerCallback 回调
	 */
	public void unregisterPlayStateCallback(Context mContext) {
		// Callbacks are dropped even when no receiver is registered.
		callbackList.clear();
		if (!registered) {
			return;
		}
		mContext.getApplicationContext().unregisterReceiver(stateReceiver);
		registered = false;
	}

	/**
	 * 播放视频文件
	 * 
	 * @param videoPath   指定视频路径
	 * @param playMode    播放模式(必须选择使用) 具体可选择Global_Static
	 * @param mContext    全局上下文
	 * @param time        是否从指定时间开始播放,暂时不用填,填-1
	 * @param packageName 指定上一次的包名(可以不填)
	 */
	public void playVideo(String videoPath, int playMode, Context mContext, int time, String packageName) {
		Log(videoPath + "" + playMode + "" + packageName);
		// Registers the status receiver before launching, so status broadcasts from this playback
		// reach the callbacks.
		registerPlayStateCallback(mContext, null);
		Intent mIntent = new Intent();
		mIntent.setComponent(new ComponentName("com.deepoon.DpnLauncher", "com.deepoon.DpnLauncher.Main"));
		mIntent.setAction("android.intent.action.VIEW");
		// Uri.parse does not validate its input; a plain file path becomes a URI with no scheme.
		Uri data = Uri.parse(videoPath);
		mIntent.setData(data);
		mIntent.putExtra("playmode", playMode);
		// The time is sent exactly as given; -1 is the value the parameter description asks for.
		mIntent.putExtra("playcontinue", time);
		if (!TextUtils.isEmpty(packageName))
			mIntent.putExtra("prevactivity", packageName);
		mContext.startActivity(mIntent);
	}

	/**
	 * 左眼播放
	 * 
	 * @param mContext
	 */
	public void playWithLeftEye(Context mContext) {
		// Sends the same playmode command as switchPlayMode, with a fixed value.
		playWithEyeState(mContext, 256);
	}

	/**
	 * 右眼播放
	 * 
	 * @param mContext
	 */
	public void playWithRightEye(Context mContext) {
		playWithEyeState(mContext, 512);
	}

	
	/**
	 * 双眼播放
	 * 
	 * @param mContext
	 */
	public void playWithTwoEyes(Context mContext) {
		playWithEyeState(mContext, 1024);
	}
	
	private void playWithEyeState(Context mContext, int PlayMode) {
		Log.d(TAG, "playWithEyeState: " + PlayMode);
		Intent intent = new Intent(ACTION_PLAY_CONTROL);
		intent.putExtra("controltype", "playcommand");
		intent.putExtra("operation", "playmode");
		intent.putExtra("playmode", PlayMode);
		mContext.sendBroadcast(intent);
	}

	/**
	 * 暂停和继续播放
	 * 
	 * @param mContext
	 * @param PauseOrNot 暂停与继续(必须选择使用) 具体可选择Global_Static
	 */
	public void pauseVideo(Context mContext, String PauseOrNot) {
		Log("pauseVideo : " + PauseOrNot);
		Intent intent = new Intent(ACTION_PLAY_CONTROL);
		intent.putExtra("controltype", "playcommand");
		// The operation string is passed through unchanged, so it must be a value the player
		// recognises.
		intent.putExtra("operation", PauseOrNot);
		mContext.sendBroadcast(intent);
	}
	
	/**
	 * 切换3D方式
	 * 
	 * @param mContext
	 * @param playMode 播放方式 (必须选择使用) 具体使用参照Global_Static
	 */
	public void switchPlayMode(Context mContext, int playMode) {
		Log("switchPlayMode :" + playMode);
		Intent intent = new Intent(ACTION_PLAY_CONTROL);
		intent.putExtra("controltype", "playcommand");
		intent.putExtra("operation", "playmode");
		intent.putExtra("playmode", playMode);
		mContext.sendBroadcast(intent);
	}

	/**
	 * 跳转视频播放时间
	 * 
	 * @param mContext
	 * @param seekTime_s 跳转的目标时间,时间格式为HH:MM:SS.sss，秒取到千分位
	 */
	public void seekPlayer(Context mContext, String seekTime_s) {
		Log("seek :" + seekTime_s);
		Intent intent = new Intent(ACTION_PLAY_CONTROL);
		intent.putExtra("controltype", "playcommand");
		intent.putExtra("operation", "seek");
		// Sent as a string; for example, 90.5 seconds is "00:01:30.500".
		intent.putExtra("time", seekTime_s);
		mContext.sendBroadcast(intent);
	}

	/**
	 * 停止视频播放
	 * 
	 * @param mContext
	 */
	public void stopPlay(Context mContext) {
		Log("stop play");
		Intent intent = new Intent(ACTION_PLAY_CONTROL);
		intent.putExtra("controltype", "playcommand");
		intent.putExtra("operation", "stop");
		mContext.sendBroadcast(intent);
	}

	/**
	 * 静音或取消静音
	 * 
	 * @param mContext
	 * @param muteOrNot 静音与取消静音 (必须选择使用) 具体可选择Global_Static
	 */
	public void mutePlayer(Context mContext, String muteOrNot) {
		Log("mute:" + muteOrNot);
		Intent intent = new Intent(ACTION_PLAY_CONTROL);
		intent.putExtra("controltype", "volumecommand");
		intent.putExtra("operation", muteOrNot);
		mContext.sendBroadcast(intent);
	}

	/**
	 * 设置音量大小
	 * 
	 * @param mContext
	 * @param volumeValue 音量 取值范围[0, 100]
	 */
	public void setVolume(Context mContext, int volumeValue) {
		Log("set volume : " + volumeValue);
		Intent intent = new Intent(ACTION_PLAY_CONTROL);
		intent.putExtra("controltype", "volumecommand");
		intent.putExtra("operation", "setvolume");
		intent.putExtra("value", volumeValue);
		mContext.sendBroadcast(intent);
	}

	/**
	 * 冻结视频画面
	 * 
	 * @param mContext
	 * @param freezeOrNot 1 - 冻结视频画面 0 - 解冻视频画面 -1 - 默认忽略该画面
	 */
	public void freezeScreen(Context mContext, int freezeOrNot) {
		// Only 0 logs as unfreeze; the value, including -1, is sent as given.
		Log("freezeScreen : " + (freezeOrNot == 0 ? "unfreeze" : "freeze"));

		Intent intent = new Intent(ACTION_PLAY_CONTROL);
		intent.putExtra("controltype", "usercontrol");
		intent.putExtra("motionfreeze", freezeOrNot);
		mContext.sendBroadcast(intent);
	}

	/**
	 * 阻塞视频操作(触摸板，头控，按键控制)
	 * 
	 * @param mContext
	 * @param blockOrNot 1 - 阻塞触摸板操作功能 0 - 释放触摸板操作功能 -1 - 默认忽略该功能
	 */
	public void blockTouch(Context mContext, int blockOrNot) {
		Log("blockTouch:" + (blockOrNot == 0 ? "release touch" : "block touch"));
		Intent intent = new Intent(ACTION_PLAY_CONTROL);
		intent.putExtra("controltype", "usercontrol");
		intent.putExtra("blocktouchpad", blockOrNot);
		mContext.sendBroadcast(intent);
	}

	/**
	 * 弹出系统通知
	 * 
	 * @param mContext
	 * @param msg 通知内容
	 */
	public void popNotification(Context mContext, String msg) {
		Log("popNoti:" + msg);
		Intent intent = new Intent(ACTION_PLAY_CONTROL);
		// Carries no controltype extra, unlike the play and volume commands.
		intent.putExtra("tokeninfo", msg);
		mContext.sendBroadcast(intent);
	}

	/**
	 * 设置启动时的PkgName
	 * 
	 * @param mContext
	 * @param pkgName 填入发起方的包名，退出唤回时使用
	 */
	public void setCurrentPkgname(Context mContext, String pkgName) {
		Intent intent = new Intent(ACTION_PLAY_CONTROL);
		// Like popNotification, this sends no controltype, only the package name.
		intent.putExtra("prevactivity", pkgName);
		mContext.sendBroadcast(intent);
	}

	/**
	 * 监听系统media的状态广播
	 */
	class MediaPlayerStateReceiver extends BroadcastReceiver {

		String filename = "";
		String status = "";

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent == null || TextUtils.isEmpty(intent.getAction()))
				return;

			// Checks the action again, although the filter admits only this one.
			if (intent.getAction().equals("com.deepoon.dpnlauncher.PLAY_STATUS")) {
				// 视频播放中
				// filename:当前播放的文件
				filename = intent.getStringExtra("filename");
				// status:
				// 当前播放状态(current_playedtime:seektime),OPEN_FILE尝试打开文件但是还没开始播放,PLAY正常播放，Stop-正常停止
				status = intent.getStringExtra("status");
				Log(filename + "  " + status);
				// The count is read once per broadcast, so callbacks added while the loop runs are
				// first called on the next broadcast.
				callbackSize = callbackList.size();
				for (int i = 0; i < callbackSize; i++) {
					// Either value may be null when the broadcast lacks that extra.
					callbackList.get(i).OnMediaPlayerState(filename, status);
				}
			}
		}

	}

	private void Log(String msg) {
		LogUtil.i(TAG, msg);
	}

}
