/*
 * Checks that the update-ready broadcast reaches a registered callback and sets the stored update
 * flag. It also checks that the boot-complete broadcast clears the flag without calling back, and
 * that after unregistering, the callback hears nothing more.
 */
package com.welrato.DeviceManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.welrato.DeviceManagerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FotaUpdateTest extends DeviceManagerTestBase {

    @Test
    public void updateReadyReachesCallbackAndBootCompleteClearsFlag() {
        List<Boolean> calls = new ArrayList<>();
        // On a fresh manager, with no update broadcast played yet, registration is expected to
        // return false.
        assertFalse(manager.registerUpdateReceiver(calls::add));

        Intent updateReady = new Intent("action.deepoon.fota.downloadupdate");
        play(updateReady);
        assertEquals(List.of(true), calls);
        assertTrue(manager.queryFotaUpdate());

        // Boot-complete only clears the flag: the callback list must stay at one entry.
        play(new Intent("action.deepoon.fota.bootcomplete"));
        assertFalse(manager.queryFotaUpdate());
        assertEquals(1, calls.size());

        manager.unregisterUpdateReceiver();
        // After unregistering, replaying the same update-ready broadcast must not add to the list.
        play(updateReady);
        assertEquals(1, calls.size());
    }

    @Test
    public void manifestReceiverStoresFlagWithoutRegistering() {
        // No receiver is registered here, so the flag can only be set by a receiver declared in
        // the manifest, which Robolectric also delivers to.
        play(new Intent("action.deepoon.fota.downloadupdate"));
        assertTrue(manager.queryFotaUpdate());
    }
}
