/*
 * Checks the language, time zone, date and time requests and the network time reset. The manager
 * sends each request as a broadcast whose "change" bundle names a command and its values.
 * changes() filters the recorded broadcasts down to those bundles. resetSystemTimeThrough routes
 * the web request to a local server acting as HTTP proxy, runs the AsyncTask inline and drains the
 * main looper, so every change is recorded before the assertions run.
 */
package com.welrato.DeviceManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.LocaleList;
import android.os.Looper;

import com.welrato.DeviceManagerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LanguageTimeTest extends DeviceManagerTestBase {
    /**
     * Only broadcasts with this action carry change bundles; others, such as the request to close
     * settings, are skipped by changes().
     */
    private static final String TIME_CONTROL = "com.welrato.intent.action.DEVICE_TIMEZONE_CONTROL";

    /** The "change" bundles sent to the system's language and time service, oldest first. */
    private List<Bundle> changes() {
        List<Bundle> changes = new ArrayList<>();
        for (Intent intent : broadcasts()) {
            if (TIME_CONTROL.equals(intent.getAction())) {
                changes.add(intent.getBundleExtra("change"));
            }
        }
        return changes;
    }

    @Test
    public void languageIsSentAndSettingsClosed() {
        manager.setLanguage("en", "US");
        Bundle change = changes().get(0);
        assertEquals("language", change.getString("command"));
        assertEquals(new LocaleList(new Locale("en", "US")), change.getParcelable("language"));
        // The close-settings request is sent after the language change, so it is the last
        // broadcast recorded.
        assertEquals("closeApk", lastBroadcast().getStringExtra("operation"));
        assertEquals("com.android.settings", lastBroadcast().getStringExtra("packageName"));

        assertTrue(Arrays.asList(manager.getSupportLanguageList()).contains("en"));
        assertTrue(Arrays.asList(manager.getCountriesByLanguage("en")).contains("US"));
        assertEquals(Locale.getDefault().getLanguage(), manager.getCurrentLanguage());
        assertEquals(Locale.getDefault().getCountry(), manager.getCurrentCountry());
    }

    @Test
    public void unknownLanguageSendsNothingAndMissingCountryTakesTheFirst() {
        // An unsupported language code sends no change at all, so the next change seen is the one
        // for French.
        manager.setLanguage("qq", "US");
        assertTrue(changes().isEmpty());
        manager.setLanguage("fr", null);
        LocaleList sent = changes().get(0).getParcelable("language");
        // With a null country, the locale takes the first country that getCountriesByLanguage
        // lists for the language.
        assertEquals(new Locale("fr", manager.getCountriesByLanguage("fr")[0]), sent.get(0));
    }

    @Test
    public void timeZoneDateAndTimeAreSent() {
        manager.setSystemTimeZone("Asia/Shanghai");
        manager.setSystemDate(2026, 11, 16);
        manager.setSystemTime(6, 35);
        List<String> sent = new ArrayList<>();
        for (Bundle change : changes()) {
            sent.add(extras(change));
        }
        // extras() sorts keys, so "command" always comes first, e.g.
        // "command=date,day=16,month=11,year=2026"; the values are passed through unchanged.
        assertEquals(List.of("command=timezone,timezone=Asia/Shanghai", "command=date,day=16,month=11,year=2026",
                "command=time,hour=6,minute=35"), sent);

        manager.printCurSystemTime();
        // Only the newest entry under this log tag is checked, since earlier calls may also have
        // logged under it.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("DpvrManager_Language:");
        assertTrue(logs.get(logs.size() - 1).msg.startsWith("curSystemTime = "));
    }

    /** Asks for the network time through the HTTP proxy on this machine's port. */
    private void resetSystemTimeThrough(int proxyPort) {
        try {
            // The standard JVM proxy properties send the plain HTTP request to the local port,
            // whatever host the manager asks for.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(proxyPort));
            // Runs the task's background work on the calling thread, so the request finishes
            // inside resetSystemTime.
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            manager.resetSystemTime();
            // Delivers whatever the task posted back to the main thread, so the date and time
            // changes are recorded before returning.
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // Cleared in finally so that later requests, in this test or others, are not routed to
            // a closed port.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    @Test
    public void resetSystemTimeTakesTheWebTimeOnlyWithANetwork() throws Exception {
        // The web address's time is answered by a server on this machine, reached as the HTTP proxy.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Serves exactly one request: it skips header lines up to the blank line, then answers
            // with only a Date header and an empty body.
            new Thread(() -> {
                try (Socket client = server.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.US_ASCII));
                    // If the client closes early, readLine returns null and the resulting
                    // exception is swallowed by the catch below.
                    while (!request.readLine().isEmpty()) { }
                    client.getOutputStream().write(("HTTP/1.1 200 OK\r\nDate: Tue, 15 Dec 2026 08:30:45 GMT\r\n"
                            + "Content-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                } catch (Exception ignored) {
                }
            }).start();
            // The reset runs synchronously, so the server is still open and its thread has
            // answered before try-with-resources closes it.
            resetSystemTimeThrough(server.getLocalPort());
        }
        // The expected fields are computed from the same instant in the default time zone, so the
        // assertion holds in any zone; MONTH is Calendar's zero-based value, matching how the date
        // command is sent.
        Calendar web = Calendar.getInstance();
        web.setTimeInMillis(1797323445000L);
        assertEquals(List.of("command=date,day=" + web.get(Calendar.DAY_OF_MONTH) + ",month=" + web.get(Calendar.MONTH)
                        + ",year=" + web.get(Calendar.YEAR), "command=time,hour=" + web.get(Calendar.HOUR_OF_DAY)
                        + ",minute=" + web.get(Calendar.MINUTE)),
                List.of(extras(changes().get(0)), extras(changes().get(1))));

        // A server that closes without an answer, then one that refuses, changes nothing.
        int port;
        // This server accepts and at once closes every connection, so the request gets no answer;
        // closing the socket ends the loop with an exception.
        try (ServerSocket closing = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closing.getLocalPort();
            new Thread(() -> {
                try {
                    while (true) closing.accept().close();
                } catch (Exception ignored) {
                }
            }).start();
            resetSystemTimeThrough(port);
        }
        // The port is closed by now, so this connection is refused.
        resetSystemTimeThrough(port);
        // Both failures leave only the date and time changes from the first reset.
        assertEquals(2, changes().size());

        // With no active network, the reset must not send anything even after the looper is
        // drained.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        manager.resetSystemTime();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, changes().size());
    }
}
