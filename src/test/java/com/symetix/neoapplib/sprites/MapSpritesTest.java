/*
 * Opens the map screen and checks what the map hands to the native renderer, read from the log
 * file named by NKT_NATIVE_LOG. MapBubble.addSprite writes a bubble PNG and logs an addSprite
 * line. TextureTextLib.loadTexture writes a glyph atlas PNG and a binary .rgn layout, then logs an
 * addToTTextHolder line. A second load must reuse the cached atlas, and the name arial without the
 * suffix fails. The second test checks that all glyphs of a three-character set fit inside the
 * atlas.
 */
package com.symetix.neoapplib.sprites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.symetix.host.AppHost;
import com.symetix.main.nkt.MainActivity;
import com.symetix.main.nkt.activities.MapActivity;
import com.symetix.neoapplib.data.DataSettings;
import com.symetix.neoapplib.data.MapManager;
import com.symetix.nkt.R;
import com.symetix.texturetext.TextureTextLib;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The renderer's bubble sprites and text atlas, asked for once the map is attached. */
@RunWith(RobolectricTestRunner.class)
public class MapSpritesTest {
    /**
     * System.getenv returns null when NKT_NATIVE_LOG is unset, and new File(null) then throws, so
     * the class fails to load without it.
     */
    private static final File LOG = new File(System.getenv("NKT_NATIVE_LOG"));

    @After
    public void tearDown() {
        AppHost.stopAds();
    }

    /**
     * Log line count before the test, so logged() ignores lines from earlier tests.
     */
    private long logStart;

    /** The lines with that prefix that the native stand-ins logged during this test. */
    private List<String> logged(String prefix) throws Exception {
        // Rereads the whole file on each call and skips the first logStart lines.
        return Files.readAllLines(LOG.toPath(), StandardCharsets.UTF_8).stream().skip(logStart)
                .filter(l -> l.startsWith(prefix)).collect(Collectors.toList());
    }

    @Test
    public void bubbleSpriteAndTextAtlasAreDrawnAndHandedToTheRenderer() throws Exception {
        // A missing log counts as empty.
        logStart = LOG.exists() ? Files.readAllLines(LOG.toPath(), StandardCharsets.UTF_8).size() : 0;
        AppHost.mountStorage(null);
        MainActivity main = AppHost.startMain().get();
        main.findViewById(R.id.button_map).performClick();
        Robolectric.buildActivity(MapActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        // Polls until the map data pointer is non-zero, once the map is attached.
        AppHost.waitFor(() -> MapManager.getMapDataPointer() != 0);

        MapBubble.addSprite(501, 100, 200, 1, 7, "Павильон 1");
        String png = DataSettings.getTempDir() + "bubble-dest501.png";
        Bitmap bubble = BitmapFactory.decodeFile(png);
        int w = bubble.getWidth();
        assertEquals(64, bubble.getHeight());
        // w & (w - 1) is 0 only for a power of two, e.g. 128 & 127 = 0; the bottom-right pixel
        // lies in the padding.
        assertEquals(0, w & (w - 1));
        assertEquals("padding stays transparent", 0, bubble.getPixel(w - 1, 63));
        List<String> sprites = logged("addSprite ");
        // Fields of the last addSprite line; f[0] is the word addSprite.
        String[] f = sprites.get(sprites.size() - 1).split(" ");
        // f[1] echoes the fourth argument, f[2] names the sprite after 501, f[4] is the texture id
        // 7, and f[5] and f[6] give the bitmap size.
        assertEquals("1 bubble-dest501 " + png + " 7 " + w + " 64",
                String.join(" ", f[1], f[2], f[3], f[4], f[5], f[6]));
        // f[7] must exceed 41 + 24 = 65 and not exceed the padded width.
        assertTrue(Integer.parseInt(f[7]) > 41 + 24 && Integer.parseInt(f[7]) <= w);
        // f[8] is 57, then the coordinates 100 and 200 as given.
        assertEquals("57 100 200", String.join(" ", f[8], f[9], f[10]));
        try {
            MapBubble.addSprite(502, 0, 0, 1, 0, "Павильон 2");
            // fail throws AssertionError, an Error that catch (Exception) does not swallow.
            fail("a texture id below 1 throws");
        } catch (Exception expected) {
        }

        // Two Cyrillic letters, a Latin letter, a digit and a period.
        int[] chars = {'А', 'б', 'W', '1', '.'};
        String sd = Environment.getExternalStorageDirectory().getAbsolutePath();
        assertTrue(TextureTextLib.loadTexture(chars, "arial_1500", 77L, "/nkt/fonts"));
        File atlas = new File(sd + "/nkt/fonts/arial_1500.png");
        Bitmap glyphs = BitmapFactory.decodeFile(atlas.getPath());
        int texWidth = glyphs.getWidth();
        int lit = 0;
        // Counts non-black pixels in the top-left 30 by 50 area, where the first glyph lies;
        // 0xff000000 is opaque black.
        for (int x = 0; x < 30; x++) for (int y = 0; y < 50; y++) lit += glyphs.getPixel(x, y) == 0xff000000 ? 0 : 1;
        assertTrue("the first glyph is drawn", lit > 20);
        // Read in order: a float, cell width, cell height, atlas width and glyph count, then for
        // each glyph its code point, x, y and a float. The first cell sits at 2,2 and the second
        // one cell width further right.
        try (DataInputStream rgn = new DataInputStream(new FileInputStream(sd + "/nkt/fonts/arial_1500.rgn"))) {
            assertTrue(rgn.readFloat() > 30);
            int cellWidth = rgn.readInt();
            int cellHeight = rgn.readInt();
            assertTrue(cellWidth > 4 && cellHeight > 30);
            assertEquals(texWidth, rgn.readInt());
            assertEquals(chars.length, rgn.readInt());
            assertEquals('А', rgn.readInt());
            assertEquals(2, rgn.readInt());
            assertEquals(2, rgn.readInt());
            assertTrue(rgn.readFloat() > 4);
            assertEquals('б', rgn.readInt());
            assertEquals(2 + cellWidth, rgn.readInt());
        }
        List<String> added = logged("addToTTextHolder 77 arial 15 " + atlas.getPath() + " ");
        assertEquals(1, added.size());
        // The line ends with the atlas width, then 5 and 5; five characters were given.
        assertTrue(added.get(0), added.get(0).endsWith(" " + texWidth + " 5 5"));

        // Backdating the PNG shows whether it is rewritten, since a second draw would reset its
        // time.
        assertTrue(atlas.setLastModified(1000000));
        assertTrue(TextureTextLib.loadTexture(chars, "arial_1500", 77L, "/nkt/fonts"));
        assertEquals("read from the cache, not drawn again", 1000000, atlas.lastModified());
        List<String> again = logged("addToTTextHolder 77 ");
        assertEquals(2, again.size());
        // The cached load logs the same line as the drawn one.
        assertEquals(again.get(0), again.get(1));
        assertFalse(TextureTextLib.loadTexture(chars, "arial", 77L, "/nkt/fonts"));
    }

    @Test
    public void aGlyphCountThatIsNoSquareStillFitsItsRowsInTheAtlas() throws Exception {
        AppHost.mountStorage(null);
        // Registers the arialuni.ttf asset under the name arial before any atlas is drawn.
        TextureTextLib.addFont(RuntimeEnvironment.getApplication().getAssets(), "arialuni.ttf", "arial");
        // Three characters, a count with no whole square root.
        int[] chars = "ЖШW".codePoints().toArray();
        assertTrue(TextureTextLib.loadTexture(chars, "arial_1500", 78L, "/nkt/atlas"));
        String rgnPath = Environment.getExternalStorageDirectory() + "/nkt/atlas/arial_1500.rgn";
        try (DataInputStream rgn = new DataInputStream(new FileInputStream(rgnPath))) {
            // Skips the leading float and the cell width, keeping cell height and atlas width.
            rgn.readFloat();
            rgn.readInt();
            int cellHeight = rgn.readInt();
            int texWidth = rgn.readInt();
            assertEquals(chars.length, rgn.readInt());
            for (int i = 0; i < chars.length; i++) {
                assertEquals(chars[i], rgn.readInt());
                rgn.readInt();
                int y = rgn.readInt();
                // Each cell's bottom edge must stay within texWidth, the only atlas size the file
                // records.
                assertTrue("glyph " + i + " at y " + y + " of " + texWidth, y + cellHeight <= texWidth);
                rgn.readFloat();
            }
        }
    }
}
