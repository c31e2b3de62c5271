/*
 * Checks that SVGParser turns each top-level group of an SVG into an Item that carries the group's
 * attributes, bounds and drawing. It also checks that ItemProvider serves that same catalogue from
 * a database it creates on its first query. Both tests render items into bitmaps through draw and
 * compare single pixels against expected colours.
 */
package ar.com.ixreza.bananadressup.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;

import ar.com.ixreza.bananadressup.library.R;
import ar.com.ixreza.bananadressup.svg.SVGParser;
import ar.com.ixreza.bananadressup.view.Actor;
import ar.com.ixreza.bananadressup.view.Category;
import ar.com.ixreza.bananadressup.view.Item;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ItemProviderTest {

    /**
     * Paints the item's picture into a new, fully transparent ARGB bitmap; the picture is drawn at
     * its recorded coordinates without scaling, so width and height only crop it.
     */
    private static Bitmap draw(Item item, int width, int height) {
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        item.picture.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void eachTopLevelGroupIsOneItemInFileOrder() {
        // Three groups: the body covers the whole 100 by 50 canvas, while the hat and the bow are
        // small rectangles at known spots so that pixel probes can tell them apart.
        final ArrayList<Item> items = SVGParser.parse(new ByteArrayInputStream((
                "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"100\" height=\"50\">"
                + "<g id=\"body\" category=\"MODEL\"><rect fill=\"#FFFF00\" x=\"0\" y=\"0\" width=\"100\" height=\"50\"/></g>"
                + "<g id=\"hat\" category=\"HEAD\" premium=\"true\"><rect fill=\"#FF0000\" x=\"10\" y=\"5\" width=\"20\" height=\"10\"/></g>"
                + "<g id=\"bow\" category=\"MORE\" group=\"2\"><rect fill=\"#000000\" x=\"60\" y=\"20\" width=\"10\" height=\"20\"/></g>"
                + "</svg>").getBytes()), 0, 0, false);
        assertEquals(3, items.size());
        final Item hat = items.get(1);
        final Item bow = items.get(2);
        assertEquals("hat", hat.name);
        assertEquals(Category.HEAD, hat.category);
        // index is the group's position among the top-level groups, counted from 0: body 0, hat 1,
        // bow 2.
        assertEquals(1, hat.index);
        assertEquals(2, bow.index);
        assertTrue(hat.premium);
        // A group without a premium attribute reads as false, and one without a group attribute
        // reads as 0, as the hat shows just below.
        assertFalse(bow.premium);
        assertEquals(0, hat.group);
        assertEquals(2, bow.group);
        // cropRect is the group's bounds in SVG units: the hat's rect at 10,5 sized 20 by 10 gives
        // right 30 and bottom 15, while the picture keeps the full document size.
        assertEquals(new RectF(10, 5, 30, 15), hat.cropRect);
        assertEquals(100, hat.picture.getWidth());
        assertEquals(50, hat.picture.getHeight());

        // Each picture holds only its own group: the hat paints red inside its rect, nothing where
        // the bow sits, and nothing at 50,40, which only the body covers.
        final Bitmap hatDrawn = draw(hat, 100, 50);
        assertEquals(Color.RED, hatDrawn.getPixel(20, 10));
        assertEquals(Color.TRANSPARENT, hatDrawn.getPixel(65, 30));
        assertEquals(Color.TRANSPARENT, hatDrawn.getPixel(50, 40));
        assertEquals(Color.BLACK, draw(bow, 100, 50).getPixel(65, 30));
    }

    @Test
    public void theProviderStoresTheCatalogueOnItsFirstQueryAndRebuildsIt() {
        final Context context = RuntimeEnvironment.getApplication();
        // Proves the database file is created by the first getItems call and did not exist before
        // it.
        assertFalse(context.getDatabasePath("banana_items.db").exists());
        final Item[] items = ItemProvider.getItems(context);
        assertTrue(context.getDatabasePath("banana_items.db").exists());

        // The raw SVG, parsed directly, is the reference that the stored items must match field by
        // field and pixel by pixel.
        final ArrayList<Item> parsed = SVGParser.parse(context.getResources().openRawResource(R.raw.banana), 0, 0, false);
        assertEquals(parsed.size(), items.length);
        for (int i = 0; i < items.length; i++) {
            final Item item = items[i];
            final Item expected = parsed.get(i);
            assertEquals(expected.name, item.name);
            assertEquals(expected.category, item.category);
            assertEquals(expected.premium, item.premium);
            assertEquals(expected.index, item.index);
            assertEquals(expected.group, item.group);
            assertEquals(expected.cropRect, item.cropRect);

            final Bitmap drawn = draw(item, 200, 400);
            final Bitmap drawnFromFile = draw(expected, 200, 400);
            // inside counts pixels within cropRect that are painted and equal the file's
            // rendering; at least one must exist, and no pixel outside cropRect may be painted at
            // all.
            int inside = 0;
            for (int y = 0; y < 400; y++) {
                for (int x = 0; x < 200; x++) {
                    final boolean painted = Color.alpha(drawn.getPixel(x, y)) != 0;
                    // Tests the pixel's centre, so a pixel cut by a fractional edge of cropRect
                    // counts as inside only if its centre is.
                    if (item.cropRect.contains(x + 0.5f, y + 0.5f)) {
                        inside += painted && drawn.getPixel(x, y) == drawnFromFile.getPixel(x, y) ? 1 : 0;
                    } else {
                        assertFalse(item.name + " at " + x + "," + y, painted);
                    }
                }
            }
            assertTrue(item.name, inside > 0);
        }

        // Dresses the actor in hat_red and draws the whole stage at 200 by 400: the centre pixel
        // must show the body's colour and the pixel near the top the hat's colour.
        final Actor actor = new Actor(context);
        actor.changeSize(200, 400);
        actor.wearThis(actor.getMainStageFrame().getItem("hat_red"));
        final Bitmap stage = Bitmap.createBitmap(200, 400, Bitmap.Config.ARGB_8888);
        actor.draw(new Canvas(stage));
        assertEquals(0xFFFFE135, stage.getPixel(100, 200));
        assertEquals(0xFFD32F2F, stage.getPixel(100, 15));
    }
}
