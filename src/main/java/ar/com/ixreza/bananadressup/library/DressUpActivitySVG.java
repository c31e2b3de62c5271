/*
 * Runs the dress-up screen: a StageView that draws the actor, two item pickers held in a
 * ViewSwitcher, a draggable text bubble, and an action bar with save, mute, clear, random and
 * about entries. A horizontal fling on the monkey image or on either picker moves a wrapping index
 * through Actor.categories, loads that category into the off-screen picker, and switches to it.
 * Tapping an item puts it on the actor; when the ad bar is on, a premium item opens the upgrade
 * dialog instead. After every change to the actor's clothes both adapters are refreshed so the
 * selected backgrounds follow the actor. Saving enters a picture action mode that hides the
 * pickers, writes a PNG of the stage to external storage and offers it for sharing, while the
 * static tracker records events from onCreate until onDestroy stops its session.
 */
package ar.com.ixreza.bananadressup.library;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import ar.com.ixreza.bananadressup.view.Actor;
import ar.com.ixreza.bananadressup.view.ActorFrame;
import ar.com.ixreza.bananadressup.view.Category;
import ar.com.ixreza.bananadressup.view.Item;
import ar.com.ixreza.bananadressup.view.StageView;
import ar.com.ixreza.library.ChangeLog;
import ar.com.ixreza.library.IxreZaAddListener;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.google.ads.Ad;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Acts as the item click listener that setupPicker registers on both pickers, and as a
 * ViewSwitcher view factory whose makeView returns a bare ImageView.
 */
public class DressUpActivitySVG extends SherlockActivity implements AdapterView.OnItemClickListener, ViewSwitcher.ViewFactory {
    private static final String TAG = "DressUpActivity";

    public static final String PREFS_NAME = "DressUpActivityPreferences";

    private GestureDetector gestureDetector;
    private GestureDetector.OnGestureListener gestureListener;
    
    /**
     * Read from R.bool.showAdBar. Besides adding the banner, it also decides whether premium items
     * show a padlock and open the upgrade dialog instead of being worn.
     */
    private boolean showAdBar;

    private ViewSwitcher viewSwitcher;
    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(new ViewGroup.MarginLayoutParams(
            ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

    /**
     * adapter1 and adapter2 back picker1 and picker2. showPicker gives a new category to whichever
     * one the switcher shows next, and every clothing change refreshes both.
     */
    private ImageAdapter adapter1 = new ImageAdapter();
    private ImageAdapter adapter2 = new ImageAdapter();

    private Animation rightInAnimation;
    private Animation rightOutAnimation;
    private Animation putClothesAnimation;
    private Animation removeClothesAnimation;

    private Animation leftInAnimation;
    private Animation leftOutAnimation;
    private Animation randomAnimation;

    private AccelerometerListener accelerometerListener;
    private SoundManager soundManager;

    private ImageView mMonkeyImageView;

    /**
     * Direction codes that handleFling passes to showPicker to choose the left or the right
     * animation pair.
     */
    private static final int RIGHT = 1;
    private static final int LEFT = 0;
    /**
     * Index into Actor.categories of the picker last switched to. handleFling keeps it in
     * 0..length-1 by wrapping at both ends.
     */
    private int position = 0;

    private TextView mPickerNameTextView;

    private FrameLayout mFrame;

    private StageView stageView;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setupAnalytics();
				
        // The stage must exist before the pickers are set up, because ImageAdapter.setCategory
        // reads the actor's main stage frame through stageView.
        this.stageView = new StageView(this);
        // This handler later receives delayed empty messages whose what value is a sound resource
        // id, as the random animation's end listener sends.
        this.handler = StageView.getSoundHandler();
        this.soundManager = StageView.getSoundManager(getApplicationContext());
        this.setContentView(R.layout.dressup3);

        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        getSupportActionBar().setHomeButtonEnabled(true);

        // get the data on the last application run and update the current
        // configuration
        cl = new ChangeLog(this);
        // The change log dialog is shown only when ChangeLog reports a first run.
        if (cl.firstRun()) {
            cl.getLogDialog().show();
        }

        this.accelerometerListener = new AccelerometerListener(this);

        this.mPickerNameTextView = (TextView)findViewById(R.id.pickerName);
        this.mFrame = (FrameLayout)findViewById(R.id.frame);

        // The flag is read before setupAdBar and before any adapter draws its rows, because both
        // paths consult it.
        this.showAdBar = this.getResources().getBoolean(R.bool.showAdBar);
        if (this.showAdBar) {
            setupAdBar();
        } 

        setupAnimations();
        setupGestureDetector();
        
        this.viewSwitcher = (ViewSwitcher)findViewById(R.id.viewSwitcher);
       
        // Only the first picker gets a category here. The second keeps its empty list, so it shows
        // no rows until a fling loads a category into it.
        this.adapter1.setCategory(Category.EYEB);
        setupPicker(R.id.picker1, adapter1); // first Picker
        setupPicker(R.id.picker2, adapter2); // second Picker

        this.putClothesAnimation = AnimationUtils.loadAnimation(this, R.anim.put_dress);
        this.removeClothesAnimation = AnimationUtils.loadAnimation(this, R.anim.remove_dress);

        // Adds the stage filling the frame. ImageAdapter only needs the stageView field, which is
        // already set above.
        this.mFrame.addView(this.stageView, FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
        
        //Text Bubble
        this.textBubble = (EditText)findViewById(R.id.textBubble);
        // textBubble must be assigned before setupTextBubble, which attaches its listeners to it.
        setupTextBubble();
    }

    /**
     * Starts a tracker session for the "UAID" account with a dispatch period of 20 and tags it
     * with the device model and app version. The version name falls back to "Not Found" when the
     * package lookup throws.
     */
    private void setupAnalytics() {
        //Analytics
        String versionName = "Not Found";
        try{
            //Get the versionName from the application manifest!
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        }catch(PackageManager.NameNotFoundException e){
            Log.v(TAG, "Getting version name", e);
        }

        tracker = GoogleAnalyticsTracker.getInstance();
        tracker.startNewSession(getString(R.string.UAID), 20, this);
        tracker.trackPageView("/dressUpActivity");
        tracker.setCustomVar(1, "Model", Build.MODEL, 2);
        tracker.setCustomVar(2, "AppVersion", versionName, 2);
    }

    /**
     * Static so the anonymous listeners and inner classes can reach it. It is only assigned in
     * setupAnalytics, so the handlers that call it rely on onCreate having run.
     */
    public static GoogleAnalyticsTracker tracker;
    



    /**
     * Makes the bubble draggable by rewriting its top and left margins. The long-click listener
     * returns true so the EditText's own long-press handling does not start.
     */
    private void setupTextBubble() {
        this.textBubble.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        this.textBubble.setOnTouchListener(new View.OnTouchListener() {
            private float dx;
            private float dy;
            private boolean down = false;
            // The params are fetched once, cast to RelativeLayout params, then changed and applied
            // again on every move. This assumes the bubble sits in a RelativeLayout.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)DressUpActivitySVG.this.textBubble.getLayoutParams();

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    this.down = true;
                    // Stores the offset between the finger and the bubble's top-left corner, so
                    // the same point of the bubble stays under the finger. Example: left 100 and
                    // rawX 130 give dx 30; moving to rawX 200 sets the left margin to 170.
                    this.dx = event.getRawX() - DressUpActivitySVG.this.textBubble.getLeft();
                    this.dy = event.getRawY() - DressUpActivitySVG.this.textBubble.getTop();
                } else if (event.getAction() == MotionEvent.ACTION_MOVE && this.down) {
                    this.lp.setMargins((int)(event.getRawX() - this.dx), (int)(event.getRawY() - this.dy),
                            0, 0);
                    DressUpActivitySVG.this.textBubble.setLayoutParams(this.lp);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    this.down = false;
                }

                // Returning false lets the EditText still handle the touch itself, so it can take
                // focus and place the cursor.
                return false;
            }
        });
    }

    /**
     * Makes the donate text visible, hands it to the ad listener, appends a banner to the main
     * linear layout and requests an ad. A page view is tracked when the ad presents its screen.
     */
    private void setupAdBar() {
        final com.google.ads.AdSize size;
        if (this.getResources().getBoolean(R.bool.large)) {
            size = com.google.ads.AdSize.IAB_BANNER;
        } else if (this.getResources().getBoolean(R.bool.xlarge)) {
            size = com.google.ads.AdSize.SMART_BANNER;
        } else {
            size = com.google.ads.AdSize.SMART_BANNER;
        }

        final LinearLayout layout = (LinearLayout)findViewById(R.id.main);

        final TextView donateText = (TextView)findViewById(R.id.donateTextView);
        donateText.setVisibility(View.VISIBLE);
        
        final AdView adView = new AdView(this, size, getString(R.string.publisherId));
        adView.setAdListener(new IxreZaAddListener(donateText) {
            @Override
            public void onPresentScreen(Ad ad) {
                super.onPresentScreen(ad);
                tracker.trackPageView("/AdMobClick");
            }
        });
        layout.addView(adView);
        final AdRequest adRequest = new AdRequest();
        adView.loadAd(adRequest);
    }

    private void setupAnimations() {
        this.mMonkeyImageView = (ImageView)findViewById(R.id.monkey);
        this.mMonkeyImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // A plain tap acts like a left fling: dx 50 clears the 20 threshold and beats dy
                // 20, and dx is positive, so the next category slides in.
                handleFling(50, 20);                
            }
        });
        // onDown returns false, so a down event still reaches the view's click handling. An up
        // event that ends a handled fling returns true and is consumed, so a swipe does not also
        // fire the click.
        this.mMonkeyImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return DressUpActivitySVG.this.gestureDetector.onTouchEvent(event);
            }
        });

        this.rightInAnimation = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
        this.rightOutAnimation = AnimationUtils.loadAnimation(this, R.anim.push_right_out);

        this.leftInAnimation = AnimationUtils.loadAnimation(this, R.anim.push_left_in);
        this.leftOutAnimation = AnimationUtils.loadAnimation(this, R.anim.push_left_out);

        // While an in animation runs, the monkey drawable's level is set to 2 for right and 1 for
        // left. MonkeyListener puts it back to 0 when the animation ends.
        this.rightInAnimation.setAnimationListener(new MonkeyListener(this.mMonkeyImageView, 2));
        this.leftInAnimation.setAnimationListener(new MonkeyListener(this.mMonkeyImageView, 1));

        // random() starts this shake; the actual randomizing happens only when it ends.
        this.randomAnimation = AnimationUtils.loadAnimation(this, R.anim.shake2);
        this.randomAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                int resId;
                // Randomizes the clothes and refreshes both pickers before the mouth is read, so
                // the sound matches the new mouth.
                DressUpActivitySVG.this.randomImpl();

                // Play the sound of the current mouth
                final Item mouth = DressUpActivitySVG.this.stageView.getActor().getFirstItem(
                        Category.MOUTH);
                resId = mouth.getSoundId(getResources(), getPackageName());
                // The mouth's sound resource id goes as the message what, 300 ms later, through
                // the handler that StageView supplied.
                DressUpActivitySVG.this.handler.sendEmptyMessageDelayed(resId, 300);

                DressUpActivitySVG.this.stageView.getAnimatedBackground().changeColor();
            }
        });
    }

    /**
     * Of all the callbacks, only onFling acts. The others return false or do nothing, so ordinary
     * taps and scrolls pass through.
     */
    private void setupGestureDetector() {
        this.gestureListener = new GestureDetector.OnGestureListener() {

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                    float velocityY) {
                // Distances are start minus end, so a finger moving left gives a positive dx.
                // Example: x from 300 to 200 gives dx 100, which selects the next category.
                return handleFling(Math.round(e1.getX() - e2.getX()), Math.round(e1.getY() - e2.getY()));
            }

            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }
        };
        this.gestureDetector = new GestureDetector(this.gestureListener);
    }

    /**
     * Binds the adapter, registers this activity for item clicks, and sends the picker's touches
     * to the shared gesture detector. Because the detector's result is returned, only handled
     * flings are consumed and list scrolling and clicks still work.
     */
    private void setupPicker(int pickerResId, ImageAdapter adapter) {
        @SuppressWarnings("unchecked")
        AdapterView<ImageAdapter> picker = (AdapterView<ImageAdapter>)findViewById(pickerResId);
        picker.setAdapter(adapter);
        picker.setOnItemClickListener(this);
        picker.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return DressUpActivitySVG.this.gestureDetector.onTouchEvent(event);
            }
        });
    }

    private boolean handleFling(int dx, int dy) {
        // A fling needs a horizontal travel of at least 20 and must be no more vertical than
        // horizontal. Example: dx -30 with dy 10 passes, while dx 15 or dx 30 with dy 40 are
        // ignored and return false.
        if(Math.abs(dx) >= FLING_MIN_DISTANCE_HORIZONTAL &&
                Math.abs(dy) <= Math.abs(dx)){
            final Category[] categories = Actor.categories;
            final int direction;
            if (dx > 0) {
                if (this.position < categories.length - 1) {
                    this.position++;
                } else {
                    // Moving past the last category wraps to the first.
                    this.position = 0;
                }
                // LEFT (finger moved left) selects the left animations in showPicker; RIGHT
                // selects the right ones.
                direction = LEFT;
                tracker.trackEvent("Monkey", "Fling", "LEFT", dx);
            } else {
                if (this.position > 0) {
                    this.position--;
                } else {
                    // Moving back from index 0 wraps to the last category. Example: dx -30 at
                    // position 0 gives position categories.length - 1 and the RIGHT direction.
                    this.position = categories.length - 1;
                }
                direction = RIGHT;
                tracker.trackEvent("Monkey", "Fling", "RIGTH", dx);
            }
            showPicker(direction, categories[this.position]);
            return true;
        }
        return false;        
    }

    private void showPicker(int direction, Category category) {
        @SuppressWarnings("unchecked")
        final AdapterView<ImageAdapter> listView = (AdapterView<ImageAdapter>)this.viewSwitcher
        .getNextView();
        final int sound;
        // The animations must be set before showNext, which is the call that plays them. The next
        // picker's sound goes with the left pair and the previous picker's with the right pair.
        if (direction == LEFT) {
            this.viewSwitcher.setInAnimation(this.leftInAnimation);
            this.viewSwitcher.setOutAnimation(this.leftOutAnimation);
            sound = SoundManager.NEXT_PICKER;
        } else {
            this.viewSwitcher.setInAnimation(this.rightInAnimation);
            this.viewSwitcher.setOutAnimation(this.rightOutAnimation);
            sound = SoundManager.PREVIOUS_PICKER;
        }

        final ImageAdapter adapter = listView.getAdapter();
        adapter.setCategory(category);
        adapter.notifyDataSetChanged();
        // The label shows the dress_names entry for the category just set.
        this.mPickerNameTextView.setText(adapter.getName());

        this.viewSwitcher.showNext();
        this.soundManager.playSound(sound);
    }

    @Override
    public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
        // The item comes from the clicked picker's own adapter, so either picker works with this
        // one listener.
        final Item item = (Item)listView.getAdapter().getItem(position);
        // With the ad bar on, a premium item is not worn; the upgrade dialog opens instead and no
        // banana sound plays.
        if (item.premium && this.showAdBar) {
            showDialog(UPGRADE_DIALOG);
        } else {
            swapClothes(item, this.putClothesAnimation, this.removeClothesAnimation);
            this.soundManager.playBanana();
        }
        // Both adapters are refreshed whatever the branch, because wearing an item can change
        // which rows in either picker count as selected.
        this.adapter1.notifyDataSetChanged();
        this.adapter2.notifyDataSetChanged();
    }

    /**
     * Puts the item on the actor and tracks its category and name.
     */
    private void swapClothes(Item item, Animation putDress, Animation removeDress) {
        this.stageView.getActor().wearThis(item);
        tracker.trackEvent("Picker", item.category.name(), item.name, 0);
    }

    @Override
    public View makeView() {
        return new ImageView(this);
    }
    
    /** 
     * Adapter that renders the items of a category of the main actor frame.
     */
    public class ImageAdapter extends BaseAdapter {

        /**
         * Null until setCategory is called. getName indexes by its ordinal, so getName needs
         * setCategory first.
         */
        private Category mCategory;

        /**
         * Empty until setCategory, so getCount is 0 and the picker shows nothing.
         */
        List<Item> items = Collections.emptyList();

        public void setCategory(Category category) {
            this.mCategory = category;
            final ActorFrame actorFrame = DressUpActivitySVG.this.stageView.getActor().getMainStageFrame();
            // Replaces the list with the main stage frame's items for this category. Callers must
            // then call notifyDataSetChanged, as showPicker does.
            this.items = actorFrame.getItems(this.mCategory, true);
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public Object getItem(int position) {
            return this.items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public String getName() {
            final String[] names = DressUpActivitySVG.this.getResources().getStringArray(
                    R.array.dress_names);
            // R.array.dress_names must hold one entry per Category, in declaration order, because
            // the ordinal is the index.
            return names[this.mCategory.ordinal()];
        }

        /**
         * Reuses recycled wrappers. The ItemHolder kept in the tag avoids repeated findViewById
         * calls; a new wrapper is inflated and tagged only when none is given.
         */
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            FrameLayout imageWrapper = (FrameLayout)view;
            if (imageWrapper == null) {
                LayoutInflater inflater = (LayoutInflater)DressUpActivitySVG.this
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                imageWrapper = (FrameLayout)inflater.inflate(R.layout.item, null);
                
                final ItemHolder itemHolder = new ItemHolder();
                itemHolder.thumbView = (ImageView)imageWrapper.findViewById(R.id.item_container);
                itemHolder.padlockView = (ImageView) imageWrapper.findViewById(R.id.lock_content);
                imageWrapper.setTag(itemHolder);
            } 

            final Item item = (Item)this.getItem(position);
            final ItemHolder itemHolder = (ItemHolder)imageWrapper.getTag();
            // The padlock follows the same rule as onItemClick: shown only for premium items while
            // the ad bar is on. It uses INVISIBLE so the layout keeps its space.
            if (item.premium && DressUpActivitySVG.this.showAdBar) {
                itemHolder.padlockView.setVisibility(View.VISIBLE);
            } else {
                itemHolder.padlockView.setVisibility(View.INVISIBLE);
            }
            itemHolder.thumbView.setImageDrawable(item.drawable);
            // Rows for items the actor currently shows get the selected background. The refreshes
            // after every change keep this in step.
            if(item.isVisible())
                imageWrapper.setBackgroundResource(R.drawable.item_selected_bg);
            else
                imageWrapper.setBackgroundResource(R.drawable.item_bg);
            
            return imageWrapper;
        }
    }

    /**
     * View holder stored in each row wrapper's tag. It keeps the thumbnail and padlock views.
     */
    private static final class ItemHolder {
        private ImageView thumbView;
        private ImageView padlockView;
    }
    /**
     * Sets a drawable level on the given image while an animation runs and resets it to 0 when the
     * animation ends.
     */
    public class MonkeyListener implements Animation.AnimationListener {

        private ImageView mImageView;
        private int mLevel;

        public MonkeyListener(ImageView imageView, int level) {
            this.mImageView = imageView;
            this.mLevel = level;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            this.mImageView.getDrawable().setLevel(0);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
            this.mImageView.getDrawable().setLevel(this.mLevel);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.dress_up, menu);
        return true;
    }

    /**
     * A fixed folder under Pictures on external storage. createImageFile creates it on demand.
     */
    private File pictureFolder = new File(Environment.getExternalStorageDirectory().toString()
            + "/Pictures/IxreZa/");
    /**
     * Set anew by createShareIntent each time picture mode starts, and written by createImageFile.
     * It is null before the first save.
     */
    private File shareFile;
    private ChangeLog cl;
    private EditText textBubble;
    private Handler handler;
    /**
     * True after the window loses focus. onResume then leaves starting the accelerometer to
     * onWindowFocusChanged.
     */
    private boolean waitFocusChanged = false;
    
    /**
     * Builds an ACTION_SEND image intent that points at a new timestamped file, for example
     * share_banana_<millis>.png. The file does not exist yet; createImageFile writes it.
     */
    private Intent createShareIntent() {
        // Create share intent
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Funny banana");
        shareIntent.putExtra(Intent.EXTRA_TEXT,
                "This banana was made with Banana Dressup for android try it " + getString(R.string.liteUrl));
        this.shareFile = new File(this.pictureFolder,
                "share_banana_" + System.currentTimeMillis() + ".png");
        final Uri uri = Uri.fromFile(this.shareFile);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        return shareIntent;
    }

    /**
     * Renders the stage, the text bubble if shown, and the watermark into a PNG at shareFile. The
     * picture_frame view must already be laid out, because createBitmap throws for zero width or
     * height. Returns false, after a toast, when the file could not be written.
     */
    private boolean createImageFile() {
        final View container = findViewById(R.id.picture_frame);
        final View watermark = findViewById(R.id.watermark);
        // RGB_565 has no alpha channel, so the canvas is filled white first to give the image a
        // solid background.
        final Bitmap savedImage = Bitmap.createBitmap(container.getWidth(), container.getHeight(),
                Bitmap.Config.RGB_565);

        final Canvas c = new Canvas(savedImage);
        // DENSITY_NONE keeps drawing on the canvas from being scaled for screen density.
        c.setDensity(Bitmap.DENSITY_NONE);
        c.drawColor(Color.WHITE);
        this.stageView.getActor().draw(c);
        if (this.textBubble.getVisibility() == View.VISIBLE) {
            // save and restore undo the bubble's translation, so the watermark offset below is
            // measured from the origin again.
            c.save();
            c.translate(this.textBubble.getLeft(), this.textBubble.getTop());
            this.textBubble.draw(c);
            c.restore();
        }
        // The watermark is drawn last, after a translation to its own position, so nothing else is
        // affected by this translation.
        c.translate(watermark.getLeft(), watermark.getTop());
        watermark.draw(c);

        FileOutputStream out = null;
        try {
            // If the folder still cannot be created, opening the stream throws and the catch shows
            // the save_failed toast.
            if (!this.pictureFolder.exists()) {
                this.pictureFolder.mkdirs();
            }
            out = new FileOutputStream(this.shareFile);
            // PNG is lossless, so the quality value of 90 has no effect on the output.
            savedImage.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.flush();
            out.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.save_failed, Toast.LENGTH_SHORT).show();
            return false;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The bitmap is recycled in finally, so its pixels are freed on both success and
            // failure.
            savedImage.recycle();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        if (R.id.menu_save == item.getItemId()) {
            // The flash and shutter sound play before the action mode starts and the file is
            // written.
            this.stageView.flash();
            this.soundManager.playCameraShutter();
            // startActionMode runs before createImageFile. The callback's onCreateActionMode picks
            // the timestamped shareFile path that createImageFile then writes to; picture mode
            // closes again when that write fails.
            final ActionMode pictureMode = startActionMode(new PictureActionMode());
            if (!createImageFile()) {
                pictureMode.finish();
            }
            tracker.trackEvent("ActionBar", "Camera", null, 0);
            handled = true;
        } else if (android.R.id.home == item.getItemId()) {
            // showDialog builds the about dialog through onCreateDialog the first time and reuses
            // it afterwards.
            showDialog(ABOUT_DIALOG);
            tracker.trackEvent("ActionBar", "Home", "About", 0);
            handled = true;
        } else if (R.id.menu_speaker == item.getItemId()) {
            toggleMute();
            tracker.trackEvent("ActionBar", "Mute", null, 0);
            handled = false;
        } else if (R.id.menu_clear == item.getItemId()) {
            // The menu item's view is looked up by id just for the shake animation. clearAll skips
            // the animation when the lookup gives null.
            clearAll(findViewById(R.id.menu_clear));
            tracker.trackEvent("ActionBar", "Clear", null, 0);
            handled = false;
        } else if (R.id.menu_random == item.getItemId()) {
            // random starts the shake on this view; the clothes are randomized when that animation
            // ends.
            random(findViewById(R.id.menu_random));
            tracker.trackEvent("ActionBar", "Blender", null, 0);
            handled = false;
        }
        return handled;
    }

    /**
     * Picture mode: building it sets up the share provider, preparing it hides the pickers and
     * monkey and stops the accelerometer, and closing it restores them.
     */
    private final class PictureActionMode implements ActionMode.Callback {
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            final MenuInflater inflater = getSupportMenuInflater();
            inflater.inflate(R.menu.picture_action_mode, menu);

            final MenuItem actionItem = menu.findItem(R.id.menu_item_share_action_provider_action_bar);
            final ShareActionProvider actionProvider = (ShareActionProvider)actionItem
                    .getActionProvider();
            // The share provider keeps its history of chosen targets in this file.
            actionProvider.setShareHistoryFileName("share_history.xml");
            // Calling createShareIntent here picks the new shareFile path before createImageFile
            // runs.
            actionProvider.setShareIntent(createShareIntent());
            actionProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {
                @Override
                public boolean onShareTargetSelected(ShareActionProvider provider, Intent shareIntent) {
                    tracker.trackEvent("CameraMode", "Share", shareIntent.getComponent()
                            .toShortString(), 0);
                    tracker.trackPageView("/Share");
                    // Moving focus to the stage takes it off the text bubble before the image is
                    // rendered again.
                    DressUpActivitySVG.this.stageView.requestFocus();
                    // The image is rendered again when a target is chosen, so bubble text typed
                    // after the shutter ends up in the shared file. When that write fails the
                    // share is reported as handled, so no target gets a missing or partial file.
                    return !createImageFile();
                }
            });
            return true;
        }

        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Hides the picker controls and puts the stage in picture mode. Returning false
            // reports that the menu was not updated.
            DressUpActivitySVG.this.viewSwitcher.setVisibility(View.GONE);
            DressUpActivitySVG.this.mPickerNameTextView.setVisibility(View.GONE);
            DressUpActivitySVG.this.mMonkeyImageView.setVisibility(View.GONE);
            DressUpActivitySVG.this.stageView.setPictureMode(true);

            DressUpActivitySVG.this.accelerometerListener.stop();
            return false;
        }

        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // The comment item toggles the text bubble. An event is tracked only when the bubble
            // is shown.
            if (item.getItemId() == R.id.menu_comment) {
                if (DressUpActivitySVG.this.textBubble.getVisibility() == View.VISIBLE) {
                    DressUpActivitySVG.this.textBubble.setVisibility(View.GONE);
                } else {
                    DressUpActivitySVG.this.textBubble.setVisibility(View.VISIBLE);
                    tracker.trackEvent("CameraMode", "Comment", null, 0);
                }
            }
            return false;
        }

        public void onDestroyActionMode(ActionMode mode) {
            // Hides the bubble on exit, so the next picture starts without it until the comment
            // item is pressed again.
            DressUpActivitySVG.this.textBubble.setVisibility(View.GONE);
            DressUpActivitySVG.this.viewSwitcher.setVisibility(View.VISIBLE);
            DressUpActivitySVG.this.mPickerNameTextView.setVisibility(View.VISIBLE);
            DressUpActivitySVG.this.mMonkeyImageView.setVisibility(View.VISIBLE);
            DressUpActivitySVG.this.stageView.setPictureMode(false);

            DressUpActivitySVG.this.accelerometerListener.start();
        }
    }

    /**
     * Flips the sound manager's mute flag and confirms the new state with a toast.
     */
    public void toggleMute() {
        if (this.soundManager.mute) {
            this.soundManager.mute = false;
            Toast.makeText(DressUpActivitySVG.this, R.string.sound_on, Toast.LENGTH_SHORT).show();
        } else {
            this.soundManager.mute = true;
            Toast.makeText(DressUpActivitySVG.this, R.string.sound_off, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Strips the actor, refreshes both pickers so no row stays selected, shakes the given view if
     * there is one, and plays the clear sound.
     */
    public void clearAll(final View view) {
        this.stageView.getActor().clean();

        this.adapter1.notifyDataSetChanged();
        this.adapter2.notifyDataSetChanged();
        if (view != null) {
            view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake2));
        }
        this.soundManager.playClear();
    }

    public void random(View view) {
        view.startAnimation(this.randomAnimation);
        // The actor walks and the random sound plays at once. randomImpl runs later, when
        // randomAnimation ends.
        this.stageView.getActor().walk();
        this.soundManager.playRandom();
    }
    
    /**
     * Randomizes the actor and refreshes both pickers so their selected rows match the new outfit.
     */
    public void randomImpl() {
        this.stageView.getActor().randomize();
        this.adapter1.notifyDataSetChanged();
        this.adapter2.notifyDataSetChanged();
    }

    /**
     * Minimum horizontal travel, in pixels, for handleFling to switch pickers. A travel of 19 is
     * ignored.
     */
    private static final int FLING_MIN_DISTANCE_HORIZONTAL = 20;

    @Override
    protected void onResume() {
        super.onResume();
        // Starts the accelerometer only when focus was not lost. Otherwise onWindowFocusChanged
        // starts it once focus returns.
        if(!this.waitFocusChanged) {
            this.accelerometerListener.start();
            this.waitFocusChanged = false;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The accelerometer runs only while the window has focus. The flag records a loss of focus
        // for onResume.
        if (hasFocus) {
            this.accelerometerListener.start();
            this.waitFocusChanged = false;
        } else {
            this.accelerometerListener.stop();
            this.waitFocusChanged = true;
        }
    }

    @Override
    protected void onPause() {
        // Stopped before super.onPause so the listener is not left running while the activity is
        // paused.
        this.accelerometerListener.stop();
        super.onPause();
    }

    /**
     * Ids passed to showDialog and matched in onCreateDialog.
     */
    private static final int ABOUT_DIALOG = 1;
    private static final int UPGRADE_DIALOG = 2;
    @Override
    protected Dialog onCreateDialog(int id) {
        final AlertDialog dialog;
        if(id == ABOUT_DIALOG) {
            // The about dialog is the change log's full log dialog.
            dialog = this.cl.getFullLogDialog();
        } else if (id == UPGRADE_DIALOG) {
            dialog = new AlertDialog.Builder(this)
            .setInverseBackgroundForced(true)
            .setIcon(R.drawable.candado)
            .setTitle(R.string.upgrade_title)
            .setView(DressUpActivitySVG.this.getLayoutInflater().inflate(R.layout.upgrade_view, null))
            .setNegativeButton(R.string.no_upgrade_button,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // dismissDialog keeps the built dialog, so later showDialog calls
                            // reuse it instead of building a new one.
                            DressUpActivitySVG.this.dismissDialog(UPGRADE_DIALOG);
                        }
                    }
                    )
            .setPositiveButton(R.string.upgrade_button,  
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Opens the upgrade URL from resources with an ACTION_VIEW intent and
                            // tracks an /upgrade page view.
                            final Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse(DressUpActivitySVG.this.getString(R.string.upgradeUrl)));
                            DressUpActivitySVG.this.startActivity(goToMarket);
                            tracker.trackPageView("/upgrade");
                        }
                    }
                    ).create();
        } else {
            // Any id other than the two above is rejected with a RuntimeException.
            throw new RuntimeException("No dialog for id " + id);
        }
        
        return dialog;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean res;
        // Back always shows the exit confirmation. quitWithPID returns true, so the default back
        // handling never runs.
        if (keyCode==KeyEvent.KEYCODE_BACK){
            res = quitWithPID();
        } else {
            res = super.onKeyDown(keyCode, event);
        }
        return res;
    }

    private boolean quitWithPID() {
        new AlertDialog.Builder(this)
        .setTitle("Exit Banana DressUp")
        .setMessage("Are you sure you want to exit?")
        .setNegativeButton(android.R.string.cancel, null)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                DressUpActivitySVG.this.finish();
                // After finishing the activity, the process is killed as well, so nothing of the
                // app keeps running in it.
                android.os.Process.killProcess(android.os.Process.myPid());
            }}).show();
        return true;
    }
    @Override
    protected void onDestroy() {
        // Ends the tracker session that setupAnalytics started.
        super.onDestroy();
        tracker.stopSession();
    }
}
