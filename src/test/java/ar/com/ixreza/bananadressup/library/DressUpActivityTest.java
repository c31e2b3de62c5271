/*
 * Exercises the dress-up screen through the events a user makes: taps on the picker grids, menu
 * clicks, flings, key presses and accelerometer events. Each test starts from a fresh launch. It
 * then reads results from three places: which items of StageView.actor's main stage frame are
 * visible, which raw sounds Robolectric's SoundPool shadow recorded, and how many pixels of a
 * drawn bitmap match a colour. Time moves forward through idle, which advances the main looper's
 * clock, except where real sleeps and wall-clock loops are used.
 */
package ar.com.ixreza.bananadressup.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static android.content.Context.SENSOR_SERVICE;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import ar.com.ixreza.bananadressup.Start;
import ar.com.ixreza.bananadressup.view.Actor;
import ar.com.ixreza.bananadressup.view.Category;
import ar.com.ixreza.bananadressup.view.Item;
import ar.com.ixreza.bananadressup.view.StageView;

import com.google.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DressUpActivityTest {
    /**
     * Counted with no tolerance in ARGB_8888 drawings, so items drawn over the banana lower the
     * count.
     */
    private static final int YELLOW = 0xFFFFE135;
    private DressUpActivitySVG activity;

    @Before
    public void launch() throws Exception {
        final SensorManager sensors = (SensorManager)RuntimeEnvironment.getApplication()
                .getSystemService(SENSOR_SERVICE);
        // Added before launch so that getDefaultSensor finds an accelerometer when the listener
        // registers; the shake helper sends its events to this sensor.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        this.activity = Start.launch();
        // Dialogs and sounds left over from launching are forgotten, so the assertions see only
        // what the test itself triggers.
        ShadowDialog.reset();
        shadowOf(soundPool()).clearPlayed();
    }

    private SoundPool soundPool() {
        // Reaches the private soundPool field of the shared sound manager, the pool whose plays
        // the shadow records.
        return ReflectionHelpers.getField(StageView.getSoundManager(null), "soundPool");
    }

    private boolean played(int rawId) {
        return shadowOf(soundPool()).wasResourcePlayed(rawId);
    }

    private void idle(long millis) {
        // Runs the main-looper tasks due within millis and moves the Robolectric clock, which
        // SystemClock.uptimeMillis reads, forward by that much.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private Actor actor() {
        return StageView.actor;
    }

    private Item item(String name) {
        return actor().getMainStageFrame().getItem(name);
    }

    private GridView picker() {
        // The switcher alternates between two grids, so a grid taken before a category switch may
        // no longer be the one shown; callers fetch it again after each switch.
        return (GridView)((ViewSwitcher)this.activity.findViewById(R.id.viewSwitcher)).getCurrentView();
    }

    private String pickerName() {
        return ((TextView)this.activity.findViewById(R.id.pickerName)).getText().toString();
    }

    private void tap(String name) {
        final GridView picker = picker();
        // Clicks the child at the matching adapter position, which assumes every item is laid out
        // with its child index equal to its position. A name that is not found throws
        // AssertionError.
        for (int i = 0; i < picker.getCount(); i++) {
            if (((Item)picker.getItemAtPosition(i)).name.equals(name)) {
                picker.performItemClick(picker.getChildAt(i), i, i);
                idle(50);
                return;
            }
        }
        throw new AssertionError(name + " is not in the picker");
    }

    private void showCategory(String name) {
        // At most one monkey tap per category, enough to go round once; the assertion fails if the
        // name never comes up.
        for (int i = 0; i < Actor.categories.length && !name.equals(pickerName()); i++) {
            this.activity.findViewById(R.id.monkey).performClick();
            idle(50);
        }
        assertEquals(name, pickerName());
    }

    private static int yellowPixels(Bitmap bitmap) {
        return pixels(bitmap, YELLOW, 0, 0, bitmap.getWidth());
    }

    /** The pixels in the columns fromX to toX that are within tolerance of the colour in each channel. */
    private static int pixels(Bitmap bitmap, int color, int tolerance, int fromX, int toX) {
        int count = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = fromX; x < toX; x++) {
                final int pixel = bitmap.getPixel(x, y);
                // Alpha is not compared. Example with tolerance 8: channels (200, 100, 50) against
                // (205, 95, 50) differ by 5, 5 and 0, so that pixel counts.
                count += Math.abs(Color.red(pixel) - Color.red(color)) <= tolerance && Math.abs(Color.green(pixel)
                        - Color.green(color)) <= tolerance && Math.abs(Color.blue(pixel) - Color.blue(color))
                        <= tolerance ? 1 : 0;
            }
        }
        return count;
    }

    /** The pixels of about this colour in a saved picture, which is saved as RGB_565. */
    private static int savedPixels(Bitmap bitmap, int color) {
        // RGB_565 keeps 5 bits of red and blue and 6 of green, so a saved channel can be off by up
        // to 7; a tolerance of 8 covers that rounding.
        return pixels(bitmap, color, 8, 0, bitmap.getWidth());
    }

    private Bitmap screen() {
        final Bitmap screen = Start.screenOf(this.activity);
        // Idling after the draw lets running animations move on before the next picture is taken.
        idle(20);
        return screen;
    }

    /** Draws the stage alone, leaving the animations of the other views to Robolectric. */
    private Bitmap stage() {
        final View stage = ((ViewGroup)this.activity.findViewById(R.id.frame)).getChildAt(0);
        final Bitmap bitmap = Bitmap.createBitmap(stage.getWidth(), stage.getHeight(), Bitmap.Config.ARGB_8888);
        stage.draw(new android.graphics.Canvas(bitmap));
        return bitmap;
    }

    private void fling(View view, float fromX, float toX, float fromY, float toY) {
        // All three events share one down time and span only 20 ms, so the gesture reads as fast.
        // For example, fling(picker, 100, 300, 50, 60) moves 200 px right and 10 px down.
        final long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2,
                (fromY + toY) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    private int worn() {
        int count = 0;
        for (Item item : actor().getMainStageFrame().getItems()) {
            // The model is never counted, so a bare banana gives 0.
            count += item.isVisible() && item.category != Category.MODEL ? 1 : 0;
        }
        return count;
    }

    @Test
    public void splashLoadsTheBananaAndOpensTheDressUpScreen() {
        // The splash screen is finishing because it handed over to the dress-up screen; more than
        // 1000 yellow pixels means the banana was drawn.
        assertNotNull(((ImageView)Start.splash.findViewById(R.id.background)).getDrawable());
        assertTrue(Start.splash.isFinishing());
        assertEquals(Category.MODEL, actor().getMainStageFrame().model.category);
        assertTrue(yellowPixels(screen()) > 1000);
    }

    @Test
    public void pickerShowsFreeItemsFirstAndLocksPremiumOnes() {
        final GridView picker = picker();
        assertEquals("Eyebrows", pickerName());
        // Eyebrows comes first and has two items: the free one at position 0 and the premium one
        // at 1, whose lock is the only one shown.
        assertEquals(2, picker.getChildCount());
        assertFalse(((Item)picker.getItemAtPosition(0)).premium);
        assertTrue(((Item)picker.getItemAtPosition(1)).premium);
        assertEquals(View.INVISIBLE, picker.getChildAt(0).findViewById(R.id.lock_content).getVisibility());
        assertEquals(View.VISIBLE, picker.getChildAt(1).findViewById(R.id.lock_content).getVisibility());
        assertEquals(R.drawable.item_bg, shadowOf(picker.getChildAt(0).getBackground()).getCreatedFromResId());
        tap("eyebrows_thin");
        assertEquals(R.drawable.item_selected_bg,
                shadowOf(picker().getChildAt(0).getBackground()).getCreatedFromResId());
    }

    @Test
    public void tappingAFreeItemWearsItAndTappingAgainTakesItOff() {
        final int before = yellowPixels(screen());
        tap("eyebrows_thin");
        assertTrue(item("eyebrows_thin").isVisible());
        assertTrue(played(R.raw.banana_geru));
        // Worn eyebrows cover some of the banana, so there must be at least 50 fewer yellow
        // pixels; taking them off restores the count to within 10.
        assertTrue(yellowPixels(screen()) < before - 50);
        tap("eyebrows_thin");
        assertFalse(item("eyebrows_thin").isVisible());
        assertEquals(before, yellowPixels(screen()), 10);
    }

    @Test
    public void itemsOfOneGroupReplaceEachOtherAndOtherGroupsStay() {
        showCategory("More");
        // glasses and monocle share a group, so the monocle replaces the glasses, while the
        // bowtie, in another group, stays on.
        tap("glasses");
        tap("bowtie");
        tap("monocle");
        assertFalse(item("glasses").isVisible());
        assertTrue(item("monocle").isVisible());
        assertTrue(item("bowtie").isVisible());
    }

    @Test
    public void bodyTakesOffTopAndPantsAndTheyTakeOffBody() {
        // wearThis is called directly, so no category switching is needed.
        actor().wearThis(item("shirt_green"));
        actor().wearThis(item("pants_blue"));
        actor().wearThis(item("dress_pink"));
        assertFalse(item("shirt_green").isVisible());
        assertFalse(item("pants_blue").isVisible());
        assertTrue(item("dress_pink").isVisible());
        actor().wearThis(item("pants_blue"));
        assertFalse(item("dress_pink").isVisible());
        assertTrue(item("pants_blue").isVisible());
    }

    @Test
    public void premiumItemOpensTheUpgradeDialogAndIsNotWorn() {
        tap("eyebrows_bushy");
        // A premium item is not worn and makes no wearing sound; an upgrade dialog shows instead.
        assertFalse(item("eyebrows_bushy").isVisible());
        assertFalse(played(R.raw.banana_geru));
        final AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(50);
        assertFalse(dialog.isShowing());
        tap("eyebrows_bushy");
        // The positive button is clicked through the earlier reference, so the second tap must
        // show that same dialog again; the button opens the upgrade URL with ACTION_VIEW.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(50);
        final Intent market = shadowOf(this.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals(Uri.parse(this.activity.getString(R.string.upgradeUrl)), market.getData());
    }

    /** The monkey's level on the first frame of the picker's switch; it is back at 0 when the switch ends. */
    private int monkeyLevelWhileSwitching() {
        final ImageView monkey = (ImageView)this.activity.findViewById(R.id.monkey);
        // runOneTask runs only the first queued task, so the level read is the one set at the
        // start of the switch.
        shadowOf(Looper.getMainLooper()).runOneTask();
        final int level = monkey.getDrawable().getLevel();
        // A full second lets the switch finish before the check that the level is back at 0.
        idle(1000);
        assertEquals(0, monkey.getDrawable().getLevel());
        return level;
    }

    @Test
    public void flingsAndMonkeyTapsMoveBetweenCategoriesAndWrap() {
        final View monkey = this.activity.findViewById(R.id.monkey);
        // A monkey tap moves from Eyebrows to Eyes with the ahah sound, and that switch shows
        // level 1; the next fling shows level 2.
        monkey.performClick();
        assertEquals("Eyes", pickerName());
        assertEquals(Category.EYES, ((Item)picker().getItemAtPosition(0)).category);
        assertTrue(played(R.raw.ahah));
        assertEquals(1, monkeyLevelWhileSwitching());

        fling(picker(), 100, 300, 50, 60);
        assertEquals(2, monkeyLevelWhileSwitching());
        fling(picker(), 100, 300, 50, 60);
        assertEquals("More", pickerName());
        assertEquals(Category.MORE, ((Item)picker().getItemAtPosition(0)).category);
        assertTrue(played(R.raw.wiii));
        // A fling on the monkey itself also switches, and from More it lands on Eyebrows.
        fling(monkey, 300, 100, 20, 25);
        assertEquals("Eyebrows", pickerName());

        // A 10 px fling is too short, and one that goes 40 px across but 100 px down is mostly
        // vertical, so neither one switches.
        fling(picker(), 100, 110, 20, 20);
        fling(picker(), 100, 140, 20, 120);
        assertEquals("Eyebrows", pickerName());
    }

    private boolean greeted() {
        // True if any one of the greeting sounds played, since any of them counts as a greeting.
        for (int greeting : new int[] {R.raw.hola, R.raw.hola2, R.raw.hi, R.raw.alo, R.raw.nijao, R.raw.conichiwa,
                R.raw.aniawaseo}) {
            if (played(greeting)) {
                return true;
            }
        }
        return false;
    }

    /** Draws the stage frame after frame for 600 ms, and returns the last frame. */
    private Bitmap frames() {
        // The wall clock, not the looper's, bounds the loop, so the stage is drawn again and again
        // over real time before the final idle.
        final long end = System.currentTimeMillis() + 600;
        Bitmap stage = stage();
        while (System.currentTimeMillis() < end) {
            stage = stage();
        }
        idle(20);
        return stage;
    }

    @Test
    public void tappingTheBananaZoomsInWithAGreetingAndAgainZoomsOut() throws Exception {
        final View stage = ((ViewGroup)this.activity.findViewById(R.id.frame)).getChildAt(0);
        final int normal = yellowPixels(stage());
        stage.performClick();
        final int zoomed = yellowPixels(frames());
        assertTrue(greeted());
        // Example: with 5000 yellow pixels at rest, zooming in must change the count by more than
        // 500, and zooming out must bring it back to within 100.
        assertTrue(Math.abs(zoomed - normal) > normal / 10);
        stage.performClick();
        assertEquals(normal, yellowPixels(frames()), normal / 50);
    }

    @Test
    public void blenderShakesWalksAndThenMixesTheOutfitWithTheMouthSound() throws Exception {
        final Paint background = ReflectionHelpers.getField(((StageView)((ViewGroup)this.activity
                .findViewById(R.id.frame)).getChildAt(0)).getAnimatedBackground(), "mPaint");
        final android.graphics.Shader pattern = background.getShader();
        final View blender = this.activity.findViewById(R.id.menu_random);
        final Bitmap before = stage();
        shadowOf(this.activity).clickMenuItem(R.id.menu_random);
        assertTrue(played(R.raw.licuadora));
        assertFalse(shadowOf(blender).getAnimations().isEmpty());
        Thread.sleep(300);
        final Bitmap walking = stage();
        // The banana starts in the left 120 columns and walks out of them, leaving less than half
        // its yellow there; nothing is worn until the mix.
        assertTrue(pixels(before, YELLOW, 0, 0, 120) > 1000);
        assertTrue(pixels(walking, YELLOW, 0, 0, 120) < pixels(before, YELLOW, 0, 0, 120) / 2);
        assertEquals(0, worn());
        // After 2500 ms the mix is done: one item in every category but the model, the mouth
        // item's sound played and the background pattern replaced.
        idle(2500);
        assertEquals(Actor.categories.length - 1, worn());
        final Item mouth = actor().getFirstItem(Category.MOUTH);
        assertTrue(played(mouth.getSoundId(this.activity.getResources(), this.activity.getPackageName())));
        assertNotSame(pattern, background.getShader());
    }

    @Test
    public void clearTakesEverythingOff() {
        // randomImpl dresses the banana directly, giving clear something to remove.
        this.activity.randomImpl();
        assertTrue(worn() > 0);
        shadowOf(this.activity).clickMenuItem(R.id.menu_clear);
        assertEquals(0, worn());
        assertTrue(played(R.raw.borrar));
    }

    @Test
    public void speakerMutesAndUnmutes() {
        shadowOf(this.activity).clickMenuItem(R.id.menu_speaker);
        assertEquals("Sound off", ShadowToast.getTextOfLatestToast());
        // While muted, clearing and wearing make no sound; unmuting brings the clear sound back.
        shadowOf(this.activity).clickMenuItem(R.id.menu_clear);
        tap("eyebrows_thin");
        assertFalse(played(R.raw.borrar));
        assertFalse(played(R.raw.banana_geru));
        shadowOf(this.activity).clickMenuItem(R.id.menu_speaker);
        assertEquals("Sound on", ShadowToast.getTextOfLatestToast());
        shadowOf(this.activity).clickMenuItem(R.id.menu_clear);
        assertTrue(played(R.raw.borrar));
    }

    private File savedPicture() {
        final File[] pictures = new File(Environment.getExternalStorageDirectory(), "Pictures/IxreZa").listFiles();
        // Exactly one picture must be in the folder; the camera test deletes it before sharing to
        // check that sharing writes a new one.
        assertEquals(1, pictures.length);
        return pictures[0];
    }

    private View actionView(String text) {
        final ArrayList<View> views = new ArrayList<View>();
        // Finds views by their visible text; the first match is returned, and an empty result
        // throws.
        this.activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        return views.get(0);
    }

    private void shake(float acceleration) {
        final SensorManager sensors = (SensorManager)this.activity.getSystemService(SENSOR_SERVICE);
        // Values are (acceleration, 0, g): shake(30) measures about 3.2 g, above the threshold,
        // while shake(0) measures exactly 1 g, a device at rest.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(
                sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[] {acceleration, 0, SensorManager.GRAVITY_EARTH}).build());
    }

    @Test
    public void cameraSavesAndSharesAPictureWithTheTextBubble() throws Exception {
        final android.content.pm.ResolveInfo target = new android.content.pm.ResolveInfo();
        target.activityInfo = new android.content.pm.ActivityInfo();
        target.activityInfo.packageName = "com.example.share";
        target.activityInfo.name = "com.example.share.ShareActivity";
        target.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        shadowOf(this.activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("image/*"), target);
        shadowOf(this.activity).clickMenuItem(R.id.menu_save);
        assertTrue(played(R.raw.camera_shutter));
        // Saving hides the picker, its name and the monkey, so the saved picture shows the stage
        // only.
        assertEquals(View.GONE, this.activity.findViewById(R.id.viewSwitcher).getVisibility());
        assertEquals(View.GONE, this.activity.findViewById(R.id.pickerName).getVisibility());
        assertEquals(View.GONE, this.activity.findViewById(R.id.monkey).getVisibility());
        final Bitmap saved = BitmapFactory.decodeFile(savedPicture().getPath());
        assertTrue(savedPixels(saved, YELLOW) > 1000);
        assertTrue(savedPixels(saved, 0xFF6D4C41) > 0);
        assertEquals(0, savedPixels(saved, Color.BLACK));

        // the stage is white, doesn't zoom and the accelerometer is off
        idle(50);
        final Bitmap screen = screen();
        ((ViewGroup)this.activity.findViewById(R.id.frame)).getChildAt(0).performClick();
        screen();
        assertFalse(greeted());
        shake(30);
        assertEquals(0, worn());
        final View frame = this.activity.findViewById(R.id.frame);
        final int[] corner = new int[2];
        frame.getLocationInWindow(corner);
        // The frame's top-left corner, one pixel in, must be white in the picture taken before the
        // tap.
        assertEquals(Color.WHITE, screen.getPixel(corner[0] + 1, corner[1] + 1));

        final Class<?> model = Class.forName("com.actionbarsherlock.widget.ActivityChooserModel");
        // ActivityChooserModel is reached by reflection; get with the history file name returns
        // the model whose intent the share action uses.
        final Object chooser = ReflectionHelpers.callStaticMethod(model, "get",
                ReflectionHelpers.ClassParameter.from(android.content.Context.class, this.activity),
                ReflectionHelpers.ClassParameter.from(String.class, "share_history.xml"));
        final Intent share = ReflectionHelpers.callInstanceMethod(chooser, "getIntent");
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(this.activity.getString(R.string.liteUrl)));
        assertEquals(Uri.fromFile(savedPicture()), share.getParcelableExtra(Intent.EXTRA_STREAM));

        actionView("Comment").performClick();
        final TextView bubble = (TextView)this.activity.findViewById(R.id.textBubble);
        assertEquals(View.VISIBLE, bubble.getVisibility());
        bubble.setText("Hello banana");
        idle(50);
        final long now = SystemClock.uptimeMillis();
        // Dragging from (5, 5) to (45, 65) moves the bubble by 40 and 60, so it is expected at
        // left 40 and top 60.
        bubble.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        bubble.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 45, 65, 0));
        bubble.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 45, 65, 0));
        idle(50);
        assertEquals(40, bubble.getLeft());
        assertEquals(60, bubble.getTop());

        savedPicture().delete();
        // The old file is deleted first, so savedPicture finds only the one written when target 0
        // is chosen; unlike the first save, this picture has black pixels.
        ReflectionHelpers.callInstanceMethod(chooser, "chooseActivity", ReflectionHelpers.ClassParameter.from(int.class, 0));
        assertTrue(savedPixels(BitmapFactory.decodeFile(savedPicture().getPath()), Color.BLACK) > 0);

        actionView("Comment").performClick();
        assertEquals(View.GONE, bubble.getVisibility());
        // The action mode's close button is found by Android's own resource id; closing it brings
        // back the picker and the monkey, and shakes work again.
        this.activity.getWindow().getDecorView().findViewById(android.content.res.Resources.getSystem()
                .getIdentifier("action_mode_close_button", "id", "android")).performClick();
        idle(50);
        assertEquals(View.VISIBLE, this.activity.findViewById(R.id.viewSwitcher).getVisibility());
        assertEquals(View.VISIBLE, this.activity.findViewById(R.id.monkey).getVisibility());
        shake(30);
        assertEquals(Actor.categories.length - 1, worn());
    }

    @Test
    public void backAsksBeforeExiting() {
        // Back only opens a confirmation; the activity finishes once the dialog's positive button
        // is pressed.
        this.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        final AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(this.activity.isFinishing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(50);
        assertTrue(this.activity.isFinishing());
    }

    @Test
    public void adBarShowsTheDonateTextUntilAnAdComesAndGoesWhenOpened() {
        final LinearLayout main = (LinearLayout)this.activity.findViewById(R.id.main);
        // The ad is the last child of main; on a normal screen it is 50 dp high, converted to
        // pixels here with the display density.
        final AdView ad = (AdView)main.getChildAt(main.getChildCount() - 1);
        assertEquals(View.GONE, this.activity.findViewById(R.id.donateTextView).getVisibility());
        assertEquals(View.VISIBLE, ad.getVisibility());
        assertEquals(Math.round(50 * this.activity.getResources().getDisplayMetrics().density), ad.getHeight());
        ad.performClick();
        assertEquals(View.GONE, ad.getVisibility());
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "large")
    public void largeScreensGetTheIabBanner() {
        final LinearLayout main = (LinearLayout)this.activity.findViewById(R.id.main);
        final View ad = main.getChildAt(main.getChildCount() - 1);
        // With the large qualifier, the banner is 60 dp high.
        assertEquals(Math.round(60 * this.activity.getResources().getDisplayMetrics().density), ad.getHeight());
    }

    @Test
    public void aShakeMixesTheOutfitOnceAndStillnessChangesNothing() {
        // Each accepted mix refreshes both picker adapters once, so the counter rises by 2 per
        // mix.
        final int[] refreshes = new int[1];
        for (int picker : new int[] {R.id.picker1, R.id.picker2}) {
            ((GridView)this.activity.findViewById(picker)).getAdapter().registerDataSetObserver(
                    new android.database.DataSetObserver() {
                        @Override
                        public void onChanged() {
                            refreshes[0]++;
                        }
                    });
        }
        // A reading of exactly 1 g is stillness and wears nothing.
        shake(0);
        assertEquals(0, worn());
        shake(30);
        assertEquals(Actor.categories.length - 1, worn());
        assertEquals(2, refreshes[0]);
        // A second shake within the same second is ignored, and after 1100 ms of idle the next one
        // counts.
        shake(30);
        assertEquals(2, refreshes[0]);
        idle(1100);
        shake(30);
        assertEquals(4, refreshes[0]);
        // Losing window focus must stop shakes from mixing, so the count stays at 4.
        this.activity.onWindowFocusChanged(false);
        idle(1100);
        shake(30);
        assertEquals(4, refreshes[0]);
    }
}
