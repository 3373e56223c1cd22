/*
 * Checks that headset settings pages, Android settings screens and the video and picture players
 * start the expected activities. It also checks that player control calls broadcast the expected
 * extras, and that battery level and callbacks follow battery-changed broadcasts. startedActions()
 * drains every recorded activity start, so each assertion sees only what was started since the
 * previous drain.
 */
package com.welrato.DeviceManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.provider.Settings;

import com.welrato.DeviceManagerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreensMediaBatteryTest extends DeviceManagerTestBase {
    private static final String GAME = "com.example.game";
    /**
     * The action shared by every player control broadcast checked in the video test.
     */
    private static final String PLAY_CONTROL = "com.deepoon.dpnlauncher.PLAY_CONTROL";

    /** The actions of the activities started so far, oldest first. */
    private List<String> startedActions() {
        List<String> actions = new ArrayList<>();
        // getNextStartedActivity hands back the newest start first, so inserting at the front
        // restores start order; the loop stops when it returns null.
        for (Intent intent; (intent = nextStartedActivity()) != null; ) {
            actions.add(0, intent.getAction());
        }
        return actions;
    }

    @Test
    public void headsetSettingsPagesOpen() {
        // List.of evaluates its arguments left to right, so the pages are opened in this order.
        List<Boolean> opened = List.of(manager.openSettings(), manager.openWifiSetting(), manager.openBluetoothSetting(),
                manager.openControllerSetting(), manager.openBrightnessSetting(), manager.openSoundSetting(),
                manager.openGeneralSettings(), manager.openDeviceInfoSetting(), manager.openLanguageSetting(),
                manager.openScreenSetting(), manager.openApplicationSetting(), manager.openAboutTheMachine());
        // Every open call must report success.
        assertFalse(opened.contains(false));
        // Each page is started with the action held in the manager's matching public field, in
        // call order.
        assertEquals(List.of(manager.SettingPage, manager.WifiSetting, manager.BluetoothSetting, manager.ControllerSetting,
                manager.BrightnessSetting, manager.SoundSetting, manager.GeneralSettings, manager.DeviceInfoSetting,
                manager.LanguageSetting, manager.ScreenSetting, manager.ApplicationSetting, manager.AboutTheMachine),
                startedActions());
    }

    @Test
    public void androidSettingsScreensOpen() {
        // The settings package gets a launcher activity so that openAndroidSettings can resolve it
        // and start it by package.
        installLauncherApp("com.android.settings", "Settings");
        manager.openAndroidSettings();
        assertEquals("com.android.settings", nextStartedActivity().getComponent().getPackageName());

        manager.openAndroidWifiSetting();
        manager.openAndroidBluetoothSetting();
        manager.openAccountSettings();
        manager.openAirplaneModeSettings();
        manager.openApnSettings();
        manager.openApplicationDetail(GAME);
        manager.openDevelopmentSettings();
        manager.openApplicationsSettings();
        manager.openBatterySaverSettings();
        manager.openBluetoothSettings();
        manager.openDataRoamingSettings();
        manager.openDateSettings();
        manager.openDeviceInfoSettings();
        manager.openInternalStorageSettings();
        manager.openLocaleSettings();
        manager.openLocationSourceSettings();
        manager.openManageAllAppsSettings();
        manager.openManageAllInstalledAppsSettings();
        manager.openManageDefaultAppsSettings();
        manager.openManageWriteSettings(GAME);
        manager.openNetworkOperatorSettings();
        manager.openNightDisplaySettings();
        manager.openSecuritySettings();
        manager.openSystemSettings();
        manager.openRegulatoryInfoSettings();
        manager.openSoundSettings();
        manager.openVPNSettings();
        manager.openWebviewSettings();
        manager.openWifiSettings();
        manager.openDisplaySettings();
        // Both Wi-Fi calls and both Bluetooth calls use the same settings action.
        // openAccountSettings uses the add-account action and openSystemSettings uses
        // ACTION_SETTINGS, while night display is a literal action string.
        assertEquals(List.of(Settings.ACTION_WIFI_SETTINGS, Settings.ACTION_BLUETOOTH_SETTINGS,
                Settings.ACTION_ADD_ACCOUNT, Settings.ACTION_AIRPLANE_MODE_SETTINGS, Settings.ACTION_APN_SETTINGS,
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS,
                Settings.ACTION_APPLICATION_SETTINGS, Settings.ACTION_BATTERY_SAVER_SETTINGS,
                Settings.ACTION_BLUETOOTH_SETTINGS, Settings.ACTION_DATA_ROAMING_SETTINGS, Settings.ACTION_DATE_SETTINGS,
                Settings.ACTION_DEVICE_INFO_SETTINGS, Settings.ACTION_INTERNAL_STORAGE_SETTINGS,
                Settings.ACTION_LOCALE_SETTINGS, Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                Settings.ACTION_MANAGE_ALL_APPLICATIONS_SETTINGS, Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS,
                Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS, Settings.ACTION_MANAGE_WRITE_SETTINGS,
                Settings.ACTION_NETWORK_OPERATOR_SETTINGS, "android.settings.NIGHT_DISPLAY_SETTINGS",
                Settings.ACTION_SECURITY_SETTINGS, Settings.ACTION_SETTINGS, Settings.ACTION_SHOW_REGULATORY_INFO,
                Settings.ACTION_SOUND_SETTINGS, Settings.ACTION_VPN_SETTINGS, Settings.ACTION_WEBVIEW_SETTINGS,
                Settings.ACTION_WIFI_SETTINGS, Settings.ACTION_DISPLAY_SETTINGS), startedActions());

        manager.openApplicationDetail(GAME);
        // The application detail screen is given the package as a "package:" URI in the intent
        // data.
        assertEquals("package:" + GAME, nextStartedActivity().getDataString());
    }

    @Test
    public void screenThatNoAppHandlesLeavesCallerRunning() {
        // With activity checking on, starting an activity that nothing resolves throws. The
        // manager must catch that, return false from openSettings and leave no recorded start.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertFalse(manager.openSettings());
        manager.openAccountSettings();
        assertTrue(startedActions().isEmpty());
    }

    @Test
    public void videoPlaysReportsStateAndIsControlled() {
        List<String> states = new ArrayList<>();
        // The callback receives the broadcast's file name first and its status second, giving
        // "/sdcard/movie.mp4 PLAY".
        manager.registerMediaPlayerStateCallback((status, errmsg) -> states.add(status + " " + errmsg));
        // The path becomes the intent data, while mode, continue flag and previous activity become
        // extras.
        manager.playVideo("/sdcard/movie.mp4", 1, -1, GAME);
        Intent player = nextStartedActivity();
        assertEquals("com.deepoon.DpnLauncher.Main", player.getComponent().getClassName());
        assertEquals("/sdcard/movie.mp4", player.getDataString());
        assertEquals("playcontinue=-1,playmode=1,prevactivity=" + GAME, extras(player));
        Intent playing = new Intent("com.deepoon.dpnlauncher.PLAY_STATUS").putExtra("filename", "/sdcard/movie.mp4").putExtra("status", "PLAY");
        play(playing);
        assertEquals(List.of("/sdcard/movie.mp4 PLAY"), states);
        // After unregistering, a replayed status is not delivered; registering again must work and
        // resume delivery.
        manager.unregisterMediaPlayerStateCallback();
        play(playing);
        assertEquals(1, states.size());
        manager.registerMediaPlayerStateCallback((status, errmsg) -> states.add(status + " " + errmsg));
        play(playing);
        assertEquals(2, states.size());

        // Remembers how many broadcasts came before, so only those from the control calls below
        // are compared.
        int played = broadcasts().size();
        manager.pauseVideo("PAUSE_VIDEO");
        manager.switchPlayMode(2);
        manager.seekPlayer("20");
        manager.stopPlay();
        manager.mutePlayer("mute");
        manager.playWithLeftEye();
        manager.playWithRightEye();
        manager.playWithTwoEye();
        manager.setVolume(40);
        manager.freezeScreen(1);
        manager.blockTouch(1);
        manager.popNotification("hello");
        manager.setCurrentPkgname(GAME);
        List<String> sent = new ArrayList<>();
        for (Intent intent : broadcasts().subList(played, broadcasts().size())) {
            assertEquals(PLAY_CONTROL, intent.getAction());
            sent.add(extras(intent));
        }
        // The three eye calls are sent as playmode commands with values 256, 512 and 1024.
        // popNotification and setCurrentPkgname carry no controltype, only tokeninfo or
        // prevactivity.
        assertEquals(List.of("controltype=playcommand,operation=PAUSE_VIDEO",
                "controltype=playcommand,operation=playmode,playmode=2",
                "controltype=playcommand,operation=seek,time=20",
                "controltype=playcommand,operation=stop",
                "controltype=volumecommand,operation=mute",
                "controltype=playcommand,operation=playmode,playmode=256",
                "controltype=playcommand,operation=playmode,playmode=512",
                "controltype=playcommand,operation=playmode,playmode=1024",
                "controltype=volumecommand,operation=setvolume,value=40",
                "controltype=usercontrol,motionfreeze=1",
                "blocktouchpad=1,controltype=usercontrol",
                "tokeninfo=hello",
                "prevactivity=" + GAME), sent);
    }

    @Test
    public void picturePlays() {
        // Unlike video, the picture intent uses ACTION_VIEW and adds isPictureMode=true next to
        // the mode.
        manager.playPicture("/sdcard/pic.jpg", 3, GAME);
        Intent player = nextStartedActivity();
        assertEquals("com.deepoon.DpnLauncher.Main", player.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, player.getAction());
        assertEquals("/sdcard/pic.jpg", player.getDataString());
        assertEquals("isPictureMode=true,playmode=3,prevactivity=" + GAME, extras(player));
    }

    @Test
    public void batteryLevelAndCallbacks() {
        // No battery receiver is registered yet, so the level of 57 can only come from this sticky
        // battery intent.
        activity.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 57));
        assertEquals(57, manager.getBatteryLevel());

        List<String> levels = new ArrayList<>();
        manager.registerBatteryReceiver((level, status) -> levels.add(level + " " + status));
        // The callback gets the level and status extras; here that is 40 and the charging status.
        play(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 40)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        assertEquals("40 " + BatteryManager.BATTERY_STATUS_CHARGING, levels.get(levels.size() - 1));
        // sendBroadcast leaves the sticky value at 57, so a level of 40 shows the manager follows
        // the receiver's latest level.
        assertEquals(40, manager.getBatteryLevel());

        manager.unregisterBatteryReceiver();
        // After unregistering, this broadcast must not reach the callback.
        play(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 30));
        assertEquals(1, levels.size());
    }
}
