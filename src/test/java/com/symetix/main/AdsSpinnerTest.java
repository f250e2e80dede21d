/*
 * Walks the main screen's advert slot through one full rotation. Each step waits until the slot
 * shows a different advert and identifies it by comparing pixels against the three advert files in
 * the current pack's data/ads folder. It then taps the advert and checks the intent that was
 * started. The last step checks that the rotation wraps back to the first advert.
 */
package com.symetix.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.symetix.host.AppHost;
import com.symetix.main.nkt.activities.CompanyDescriptionActivity;
import com.symetix.main.nkt.activities.EventDescriptionActivity;
import com.symetix.nkt.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The adverts rotate in position order; a tap opens the company card, the event card or the browser. */
@RunWith(RobolectricTestRunner.class)
public class AdsSpinnerTest {

    @After
    public void tearDown() {
        // MainActivity's init starts the rotation thread, and it would outlive the test unless it
        // is stopped here.
        AppHost.stopAds();
    }

    /** The advert image the view shows, "" for none. */
    private static String shown(ImageView view) {
        // The drawable is null until the first advert has loaded; the loop then matches nothing
        // and returns "".
        BitmapDrawable d = (BitmapDrawable) view.getDrawable();
        for (String image : new String[] {"ad_company@2x.png", "ad_event@2x.png", "ad_web@2x.png"}) {
            // The path depends on currentMapDir, so the pack must already be unpacked, as it is
            // once startMain has returned.
            String file = MainActivityTemplate.currentMapDir() + "/data/ads/" + image;
            // sameAs compares pixels, so a match does not depend on which Bitmap object the view
            // holds.
            if (d != null && d.getBitmap().sameAs(BitmapFactory.decodeFile(file))) return image;
        }
        return "";
    }

    /** Waits for the advert after {@code previous}, checks it is {@code image}, taps it. */
    private static Intent next(Activity main, String previous, String image) {
        ImageView view = main.findViewById(R.id.advertise_img);
        // Waiting only for a non-empty image would return at once while the previous advert is
        // still shown, so the condition also asks for a change.
        AppHost.waitFor(() -> !shown(view).isEmpty() && !shown(view).equals(previous));
        assertEquals(image, shown(view));
        while (shadowOf(main).getNextStartedActivity() != null) ;
        // The pending started intents are drained just before this click, so the next
        // getNextStartedActivity returns the intent this tap started.
        view.performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void advertsRotateInPositionOrderAndOpenTheirTargets() {
        AppHost.mountStorage(null);
        Activity main = AppHost.startMain().get();

        // With previous "", any advert at all ends the first wait.
        Intent company = next(main, "", "ad_company@2x.png");
        assertEquals(CompanyDescriptionActivity.class.getName(), company.getComponent().getClassName());
        assertEquals(101, company.getIntExtra("id", -1));
        assertArrayEquals(new int[] {101}, company.getIntArrayExtra("idList"));

        Intent event = next(main, "ad_company@2x.png", "ad_event@2x.png");
        assertEquals(EventDescriptionActivity.class.getName(), event.getComponent().getClassName());
        assertEquals(201, event.getIntExtra("id", -1));

        Intent web = next(main, "ad_event@2x.png", "ad_web@2x.png");
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://example.com", web.getDataString());

        // A fourth step after the web advert brings the company advert back, which proves the
        // rotation wraps; its intent is not checked.
        next(main, "ad_web@2x.png", "ad_company@2x.png");
    }
}
