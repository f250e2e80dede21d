/*
 * Logs in against StubServer, adds two scans as leads in zone 101 and runs a synch. The test
 * checks that the server's leads are merged with the uploaded ones and that all end up synched. A
 * restarted server holds no session, so the next synch drops the login and leaves the new lead
 * unsynched; with no server at all, login reports status 2.
 */
package com.symetix.neoapplib.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.symetix.host.AppHost;
import com.symetix.main.MainActivityTemplate;
import com.symetix.neoapplib.barcode.Barcode;
import com.symetix.neoapplib.db.BarcodeDatabaseHelper;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** Login, lead synch against the server stand-in, logout on not_logged_in. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    private static final File NO_PACKS = new File("target/test-packs-none");
    private StubServer server;

    @After
    public void tearDown() {
        AppHost.stopAds();
        if (server != null) server.stop();
    }

    @Test
    public void loginThenSynchDownloadsUploadsAndMarksSynchedUntilTheSessionIsGone() throws Exception {
        server = StubServer.start(NO_PACKS);
        AppHost.mountStorage(null);
        AppHost.startMain();
        BarcodeDatabaseHelper leads = MainActivityTemplate.barcodeDbHelper;

        // Status 1 for a wrong password.
        assertEquals(1, Profile.loginToServer(new DefaultHttpClient(), "demo@expo.example", "nope").getStatus());
        ProfileLoginResponse ok = Profile.loginToServer(new DefaultHttpClient(), "demo@expo.example", "demo123");
        assertEquals(0, ok.getStatus());
        assertTrue(ok.getTemptoken().length() > 0);

        Profile.setAuthenticated(null, true);
        Profile.setCurrentExpoId(MainActivityTemplate.LOCATION_ID);
        // Zone 101 matches the scans below and the lookups that follow.
        Profile.setActiveScanZone(101);
        for (String code : new String[] {"1000004", "1000005"}) {
            Barcode scan = new Barcode(101, Long.parseLong(code) + 1444810000000L, code);
            scan.setComment("Send a catalogue");
            leads.add(scan);
        }
        AtomicInteger refreshed = new AtomicInteger();
        // Each completed synch bumps the counter that waitFor polls.
        Profile.addSynchListener(refreshed::incrementAndGet);
        Profile.restartSynch(leads);
        AppHost.waitFor(() -> refreshed.get() > 0);
        assertEquals(0, leads.getAllUnsynched(101).size());
        StringBuilder synched = new StringBuilder();
        // Each line holds code, comment and the surname taken from the lead's JSON; codes 1000001
        // and 1000002 come from the server with their own comments.
        for (Barcode b : leads.getAllSynched(101)) {
            synched.append(b.getBarcode()).append(' ').append(b.getComment()).append(' ')
                    .append(b.getData().replaceAll(".*\"surname\":\"(\\w+)\".*", "$1")).append('\n');
        }
        assertEquals("1000005 Send a catalogue Novak\n1000004 Send a catalogue Kim\n1000002 Call back on Monday Smith\n"
                + "1000001 Wants a price list Ivanov\n", synched.toString());

        server.stop(); // a restarted server knows no session
        server = StubServer.start(NO_PACKS);
        leads.add(new Barcode(101, 1444830000000L, "1000003"));
        Profile.restartSynch(null);
        AppHost.waitFor(() -> !Profile.isAuthenticated(null));
        // The lead added after the restart stays unsynched once the login is dropped.
        assertEquals("1000003", leads.getAllUnsynched(101).get(0).getBarcode());

        server.stop();
        server = null;
        // Status 2 when no server answers.
        assertEquals(2, Profile.loginToServer(new DefaultHttpClient(), "demo@expo.example", "demo123").getStatus());
    }
}
