package com.symetix.host;

import android.graphics.Bitmap;
import android.view.View;

import com.symetix.main.MainActivityTemplate;
import com.symetix.main.nkt.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * The start (not a test): starts the server stand-in, then runs MainActivity in Robolectric as
 * Android starts a launcher activity, waits for its init, prints the main screen's visible texts
 * and saves a screenshot. The external storage is target/start/sdcard, so a second start finds
 * the unpacked pack there.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    static final File OUT = new File("target/start");

    public static void main(String[] args) throws Exception {
        StubServer server = StubServer.start(new File(OUT, "packs"));
        Result result = new JUnitCore().run(Request.method(Start.class, "run"));
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        AppHost.mountStorage(Paths.get(new File(OUT, "sdcard").getAbsolutePath()));
        MainActivity main = AppHost.startMain().get();
        AppHost.stopAds();
        View root = main.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        AppHost.visibleTexts(root, texts);
        System.out.println("Main screen: " + String.join(" | ", texts));
        System.out.println("Location pack: " + MainActivityTemplate.currentMapDir());
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(shot));
        File png = new File(OUT, "main.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
