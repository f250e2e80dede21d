package com.symetix.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.symetix.main.AdsSpinner;
import com.symetix.main.nkt.MainActivity;
import com.symetix.nkt.R;

import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host's part of a start, as Android does it: external storage mounted, the launcher activity
 * created and resumed, the main looper run while the init's background work goes on.
 */
public final class AppHost {
    private AppHost() {}

    /** Mounts external storage, at {@code sdcard} when given, else Robolectric's own folder. */
    public static void mountStorage(Path sdcard) {
        if (sdcard != null) ShadowEnvironment.setExternalStorageDirectory(sdcard);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Starts MainActivity and waits until its init has shown the main menu. */
    public static ActivityController<MainActivity> startMain() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity activity = main.get();
        waitFor(() -> activity.findViewById(R.id.main_layout).getVisibility() == View.VISIBLE);
        return main;
    }

    /** Runs the main looper until the condition holds; fails after 30 s. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Stops the advert rotation thread that MainActivity's init started. */
    public static void stopAds() {
        AdsSpinner.stop();
    }

    /** The texts of the visible TextViews under a view, in layout order. */
    public static void visibleTexts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) out.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) visibleTexts(group.getChildAt(i), out);
        }
    }
}
