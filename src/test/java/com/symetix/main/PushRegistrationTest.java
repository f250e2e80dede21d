/*
 * Checks push registration across two starts. The first start has a Play services package and an
 * android id, and must store a 64-character registration id with appVersion 132. It must also
 * subscribe that id at the stub server under the device id. A second start, against a fresh
 * server, must reuse the stored id and subscribe nothing.
 */
package com.symetix.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import com.symetix.host.AppHost;
import com.symetix.neoapplib.data.DataSettings;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** Push registration with Play services present, subscribed at the server stand-in, kept and reused. */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {
    private StubServer server;

    @After
    public void tearDown() {
        AppHost.stopAds();
        // The server is started inside the test, so it is stopped here along with the advert
        // thread.
        server.stop();
    }

    @Test
    public void registersOnceSubscribesAndReusesTheIdOnTheNextStart() throws Exception {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        gms.applicationInfo = new ApplicationInfo();
        gms.applicationInfo.packageName = gms.packageName;
        // Installing a package under this name makes the package manager report Play services as
        // present.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
        // a device has an android id; Robolectric's has none
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        AppHost.mountStorage(null);
        server = StubServer.start(new File("target/test-packs-none"));

        SharedPreferences prefs = AppHost.startMain().get()
                .getSharedPreferences("MainActivityTemplate", Context.MODE_PRIVATE);
        // Registration finishes after the menu is shown, so the main looper is run until the key
        // appears in the prefs.
        AppHost.waitFor(() -> prefs.contains(MainActivityTemplate.PROPERTY_REG_ID));
        String id = prefs.getString(MainActivityTemplate.PROPERTY_REG_ID, "");
        assertEquals(64, id.length());
        assertEquals(132, prefs.getInt("appVersion", 0));
        assertEquals(id, server.tokenOf("a1b2c3d4e5f60718"));

        server.stop();
        server = StubServer.start(new File("target/test-packs-none"));
        // The in-memory id is cleared so that the id checked below must come from what the first
        // start kept.
        DataSettings.setPushRegId("");
        AppHost.startMain();
        assertEquals(id, DataSettings.getPushRegId());
        assertNull("no second subscribe", server.tokenOf("a1b2c3d4e5f60718"));
    }
}
