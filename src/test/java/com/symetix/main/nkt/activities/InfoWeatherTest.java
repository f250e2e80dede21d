/*
 * Checks that InfoActivity fills its weather panel from the server started in setUp. The test
 * opens the info screen from the main menu, waits for the temperature 12 and then expects the
 * dollar and euro lines in their shown format. setUp starts StubServer on target/test-packs-none,
 * and tearDown stops the ads and then the server.
 */
package com.symetix.main.nkt.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.symetix.host.AppHost;
import com.symetix.main.nkt.MainActivity;
import com.symetix.nkt.R;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** The info screen's weather panel: temperature and USD/EUR from geo/weather and geo/currency of the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class InfoWeatherTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // A fresh server is started before each test and stopped in tearDown after the ads.
        server = StubServer.start(new File("target/test-packs-none"));
    }

    @After
    public void tearDown() {
        AppHost.stopAds();
        server.stop();
    }

    @Test
    public void infoShowsTemperatureAndRatesFromTheServer() {
        AppHost.mountStorage(null);
        MainActivity main = AppHost.startMain().get();
        main.findViewById(R.id.button_info).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, intent).setup().get();
        TextView degree = info.findViewById(R.id.degree_text);
        // The temperature appears only after the server replies, so it is polled. The rates are
        // asserted right after that, with no wait of their own.
        AppHost.waitFor(() -> "12".equals(degree.getText().toString()));
        assertEquals("1 $ = 64,53 руб.", ((TextView) info.findViewById(R.id.dollar_text)).getText().toString());
        assertEquals("1 € = 72,9 руб.", ((TextView) info.findViewById(R.id.euro_text)).getText().toString());
    }
}
