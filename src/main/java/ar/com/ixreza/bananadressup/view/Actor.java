/*
 * Keeps the dressed state of one character and renders it into a cached bitmap scaled to fit the
 * view. wearThis, clean and randomize update a per-category CategoryState. That state flips item
 * visibility in every ActorFrame, and invalidate drops the cached bitmap so the next draw rebuilds
 * it. The view calls draw each frame. It either plays the timed zoom in or out that zoom started,
 * or, when zoomed out and idle, the walk that walk started, applying its matrix to the canvas
 * before drawing the bitmap. The bitmap is fitted to the view only once changeSize has set
 * sizeMatrix.
 */
package ar.com.ixreza.bananadressup.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.FloatMath;
import android.util.SparseArray;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import ar.com.ixreza.bananadressup.library.R;
import ar.com.ixreza.bananadressup.provider.ItemProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Random;

/**
 * Actor es la clase que abstrae el contenido dibujado en un {@link StageView}
 * 
 */
public class Actor {

  /**
   * Every category except MODEL, in declaration order; the constructor, clean and randomize
   * iterate it.
   */
  static final public Category[] categories;
  static {
    Category[] values = Category.values();
    // Copying values[i] into slot i only fits the length-minus-one array because MODEL is the last
    // constant: of the eleven constants, indexes 0 to 9 are filled and MODEL at 10 is skipped.
    categories = new Category[values.length - 1];
    for ( int i = 0; i < values.length; i++ ) {
      Category c = values[ i ];
      if ( c != Category.MODEL ) {
        categories[ i ] = c;
      }
    }
  }

  /**
   * Frames that draw can pick from through currentPosition; loadFrames puts only the main frame in
   * it.
   */
  private ArrayList<ActorFrame> frames = null;
  private ActorFrame mainStageFrame;
  private int currentPosition = 0;
  public static final long FRAME_TIME = 5000l;
  private final Random random = new Random();
  /**
   * One CategoryState per entry of categories, created in the constructor, so there is no entry
   * for MODEL.
   */
  private HashMap<Category, CategoryState> clothesState = new HashMap<Category, CategoryState>();

  private static final int ZOOM_IN = 1;
  private static final int ZOOM_OUT = 2;
  int mH;
  int mW;

  private final boolean premiumVersion;
  /**
   * Cached rendering of the current frame; null or recycled means draw must rebuild it.
   */
  private Bitmap bitmap;
  /**
   * Bitmap retired when a zoom finishes, recycled when the next zoom finishes.
   */
  private Bitmap lastBitmap;

  private Animation animation;

  private long startTime;
  /**
   * zoomState is the direction of the last zoom call; zoomIdle stays false while draw is still
   * running that transition.
   */
  private int zoomState = ZOOM_OUT;
  private boolean zoomIdle = true;
  private AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();

  private Matrix matrix = new Matrix();
  private long duration = 500l;
  private Matrix sizeMatrix;
  private final Context context;

  private static final String TAG = "Actor";
  private WalkAnimation walkAnimation;

  public Actor( Context theContext ) {
    this.context = theContext;
    // Premium items are usable only when the showAdBar resource is false.
    premiumVersion = !this.context.getResources().getBoolean( R.bool.showAdBar );

    loadFrames();
    for ( Category category : categories ) {
      clothesState.put( category, new CategoryState() );
    }
  }

  /**
   * Synchronized with draw so the bitmap cannot be recycled while draw is painting it; the next
   * draw renders a fresh one.
   */
  public synchronized void invalidate() {
    if ( bitmap != null ) {
      bitmap.recycle();
    }
    bitmap = null;
  }

  /**
   * Takes the smaller of the two ratios so the whole model fits without cropping: a 400 by 800
   * model in a 1080 by 1920 view gives min(2.7, 2.4) = 2.4.
   */
  public void changeSize( int w, int h ) {
    Matrix matrix = new Matrix();
    Rect bounds = this.getBounds();
    float scaleBaseW = (float) w / bounds.right;
    float scaleBaseH = (float) h / bounds.bottom;
    float scale = Math.min( scaleBaseH, scaleBaseW );
    matrix.postScale( scale, scale );
    this.sizeMatrix = matrix;
    mW = w;
    mH = h;
    this.invalidate();
  }

  public void clean() {
    for ( Category category : Actor.categories ) {
      cleanCategory( category );
    }
    this.invalidate();
  }

  private void loadFrames() {
    frames = new ArrayList<ActorFrame>();
    // Creo los items predeterminados
    Item[] items = ItemProvider.getItems( context );

    mainStageFrame = new ActorFrame( premiumVersion, items );
    frames.add( mainStageFrame );
  }

  public ActorFrame getMainStageFrame() {
    return mainStageFrame;
  }

  /**
   * Only stored; createBitmap indexes frames with it, so it must name an existing frame.
   */
  public void changePosition( int position ) {
    currentPosition = position;
  }

  /**
   * Clears the categories in OVERLAPS first, so wearing BODY takes off TOP and PANTS, and wearing
   * TOP or PANTS takes off BODY. Passing an item that is already worn takes it off.
   */
  public void wearThis( Item item ) {
    Category[] categoryOverlaps = item.category.OVERLAPS;
    for ( Category category : categoryOverlaps ) {
      cleanCategory( category );
    }
    this.wearThisImpl( item );
    this.invalidate();
  }

  private void wearThisImpl( Item item ) {
    // Premium items are ignored unless this is the premium version.
    if ( item.premium == false || premiumVersion ) {
      clothesState.get( item.category ).wearItem( item );
    }
  }

  /**
   * Flips the visibility of the item's index in every frame, so one call hides a visible item or
   * shows a hidden one.
   */
  private void changeFrames( Item item ) {
    for ( ActorFrame stageFrame : frames ) {
      stageFrame.wearThis( item.index );
    }
  }

  /**
   * Each visible available item is sent back through wearThisImpl, which for a visible item
   * removes its group entry and toggles it hidden.
   */
  private void cleanCategory( Category category ) {
    ArrayList<Item> availableItems = mainStageFrame.getItems( category, false );

    for ( Item availableItem : availableItems ) {
      if ( availableItem.isVisible() ) {
        // Revierte la activeItems
        this.wearThisImpl( availableItem );
      }
    }
  }

  /**
   * Maps group number to the worn item of one category, so at most one item per group is worn at a
   * time.
   */
  private class CategoryState {
    private SparseArray<Item> activeItems = new SparseArray<Item>();

    public CategoryState() {
    }

    private void wearItem( Item item ) {
      // Putting on a hidden item first toggles off any item already active in the same group, then
      // records the new one. Taking off a visible item only removes its group entry. In both cases
      // the final changeFrames flips the item itself.
      if ( !item.isVisible() ) {
        Item remove = activeItems.get( item.group );
        if ( remove != null ) {
          Actor.this.changeFrames( remove );
        }
        activeItems.put( item.group, item );
      }
      else {
        activeItems.delete( item.group );
      }
      Actor.this.changeFrames( item );
    }
  }

  /**
   * Any running animation is cancelled so it does not draw over the zoom. Each call flips the
   * direction and leaves a transition pending for draw to time from startTime.
   */
  public void zoom() {
    if ( animation != null ) {
      animation.cancel();
    }
    if ( zoomState == ZOOM_IN ) {
      zoomState = ZOOM_OUT;
      zoomIdle = false;
    }
    else {
      zoomIdle = false;
      zoomState = ZOOM_IN;
    }
  }

  /**
   * The first call creates the walk animation; later calls restart it through recycle, including
   * after zoom has cancelled it.
   */
  public void walk() {
    if ( animation == null ) {
      walkAnimation = new WalkAnimation( interpolator );
      animation = walkAnimation;
    }
    else {
      walkAnimation.recycle();
    }
  }

  public void randomize() {
    for ( Category category : Actor.categories ) {
      // Elijo uno para cada categoría.
      ArrayList<Item> availableItems = mainStageFrame.getItems( category, false );
      // availableItems was read before cleaning, but cleaning only changes visibility, not the
      // list.
      this.cleanCategory( category );
      if ( category != Category.BODY ) {
        // The list already excludes premium items outside the premium version; nextInt throws if a
        // non-BODY category has no available item.
        Item item = availableItems.get( random.nextInt( availableItems.size() ) );
        clothesState.get( category ).wearItem( item );
      }
    }
    this.invalidate();
  }

  public Rect getBounds() {
    return new Rect( 0, 0, this.mainStageFrame.model.picture.getWidth(),
        this.mainStageFrame.model.picture.getHeight() );
  }

  /**
   * Returns the worn item with the smallest group number, since SparseArray keeps its keys sorted.
   */
  public Item getFirstItem( Category category ) {
    return clothesState.get( category ).activeItems.valueAt( 0 );
  }

  public synchronized void draw( Canvas canvas ) {
    // The walk only runs while zoomed out and idle; its step concatenates a transform onto the
    // canvas, which the bitmap drawn below inherits.
    if ( zoomState == ZOOM_OUT && zoomIdle && animation != null ) {
      // Dibujo animación
      animation.step( canvas );
    }
    if ( !zoomIdle ) {
      switch ( zoomState ) {
      case ZOOM_IN:
        // The first frame of a zoom in records the start time and posts the greeting sound.
        if ( startTime == 0 ) {
          startTime = System.currentTimeMillis();
          StageView.getSoundHandler().sendEmptyMessage( StageView.WHAT_SALUDO );
        }

        matrix.reset();
        // Progress goes from 0 past 1 over duration. Rotation grows from 0 to 30 degrees and scale
        // from 1 to 2, so at interpolation 0.5 the matrix is 15 degrees and 1.5x.
        float zoomProgress = (float) ( System.currentTimeMillis() - startTime ) / duration;
        float interpolation = interpolator.getInterpolation( zoomProgress );
        float degrees = 30 * interpolation;
        matrix.postRotate( degrees );
        float scale = 1 + ( 1 * interpolation );
        matrix.preScale( scale, scale );
        if ( zoomProgress > 1 ) {
          zoomIdle = true;
        }

        break;

      case ZOOM_OUT:
        if ( startTime == 0 ) {
          startTime = System.currentTimeMillis();
          // A zoom out starts by rendering the frame without the zoom matrix; the canvas transform
          // then takes that picture from 30 degrees and 2x back to 0 and 1x.
          bitmap = createBitmap( canvas, null );
        }
        zoomProgress = (float) ( System.currentTimeMillis() - startTime ) / duration;
        matrix.reset();
        interpolation = interpolator.getInterpolation( zoomProgress );
        degrees = 30 - ( 30 * interpolation );
        matrix.postRotate( degrees );
        scale = 2 - ( 1 * interpolation );
        matrix.postScale( scale, scale );
        if ( zoomProgress > 1 ) {
          zoomIdle = true;
        }
        break;
      }
    }
    // When a transition ends, its bitmap moves to lastBitmap and bitmap is cleared. The next line
    // re-renders with the final matrix baked in, since zoomIdle is now true, and later frames skip
    // canvas.concat.
    if ( zoomIdle && startTime != 0 ) {
      // Ahora es un bitmap real
      startTime = 0;
      if ( lastBitmap != null ) {
        lastBitmap.recycle();
      }
      lastBitmap = bitmap;
      bitmap = null;
    }
    if ( bitmap == null || bitmap.isRecycled() ) {
      bitmap = createBitmap( canvas, matrix );
    }
    // During a transition the matrix goes on the canvas rather than into the bitmap, so one bitmap
    // serves every frame of it.
    if ( !zoomIdle ) {
      canvas.concat( matrix );
    }
    canvas.drawBitmap( bitmap, 0, 0, null );
  }

  /**
   * Applies the view-fit scale, then the zoom matrix only when idle, then draws the current
   * frame's items onto a canvas-sized ARGB bitmap.
   */
  private Bitmap createBitmap( Canvas canvas, Matrix theMatrix ) {
    Bitmap b = Bitmap.createBitmap( canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888 );
    Canvas c = new Canvas( b );
    c.setDensity( canvas.getDensity() );
    c.setMatrix( this.sizeMatrix );
    if ( zoomIdle && theMatrix != null ) {
      c.concat( theMatrix );
    }
    frames.get( currentPosition ).draw( c );

    return b;
  }

  /**
   * Returns the category of the first visible item whose crop rectangle holds the point, or null.
   * Items come from a HashMap, so when rectangles overlap the winner is not fixed, and the visible
   * MODEL item can match too.
   */
  public Category categoryOnPosition( float x, float y ) {
    Collection<Item> items = mainStageFrame.getItems();
    Category c = null;
    for ( Item item : items ) {
      if ( item.isVisible() && item.isTouched( x, y ) ) {
        c = item.category;
        break;
      }
    }
    return c;
  }

  private static interface Animation {
    public void step( Canvas canvas );

    void cancel();

    void recycle();
  }

  /**
   * One 500 ms sway of sin(2π·t)·5 degrees, between -5 and 5, set to 0 at the end. Once ended,
   * step keeps applying that zero-rotation matrix.
   */
  private static class DanceAnimation implements Animation {

    private static final long duration = 500l;
    private boolean ended = false;
    private Matrix matrix = new Matrix();
    private long startTime = System.currentTimeMillis();
    private Interpolator interpolator;

    public DanceAnimation( Interpolator theInterpolator ) {
      this.interpolator = theInterpolator;
    }

    @Override
    public void step( Canvas canvas ) {
      if ( !ended ) {
        matrix.reset();
        float zoomProgress = ( System.currentTimeMillis() - startTime ) / (float) duration;
        float interpolation = (float) ( 2 * Math.PI * interpolator.getInterpolation( zoomProgress ) );
        float degrees = FloatMath.sin( interpolation ) * 5;
        if ( zoomProgress >= 1 ) {
          ended = true;
          degrees = 0;
        }
        matrix.postRotate( degrees );
      }
      canvas.concat( matrix );
    }

    @Override
    public void cancel() {
      ended = true;
    }

    @Override
    public void recycle() {
      ended = false;
      startTime = System.currentTimeMillis();
    }
  }

  /**
   * Two 500 ms rounds, swaying up to 5 degrees. The first round slides from 0 to 400 pixels via |0
   * + 800·t/2|. The second starts at initialX -400, so |-400 + 400·t| runs from 400 back to 0; for
   * example t = 0.25 gives 300.
   */
  private static class WalkAnimation implements Animation {

    private static final long duration = 500l;
    private boolean ended = false;
    private int initialX = 0;
    private double initialR = 0;
    private boolean firstRound = true;
    private Matrix matrix = new Matrix();
    private long startTime = System.currentTimeMillis();
    private Interpolator interpolator;

    public WalkAnimation( Interpolator theInterpolator ) {
      this.interpolator = theInterpolator;
    }

    @Override
    public void step( Canvas canvas ) {
      if ( !ended ) {
        matrix.reset();
        float zoomProgress = ( System.currentTimeMillis() - startTime ) / (float) duration;
        float interpolation = interpolator.getInterpolation( zoomProgress );
        double trigOffset = initialR + 2 * Math.PI * interpolation;

        float degrees = (float) Math.abs( trigOffset );
        degrees = (float) Math.sin( degrees ) * 5;

        float translation = Math.abs( initialX + ( 800 * interpolation ) / 2 );
        matrix.postRotate( degrees );
        matrix.postTranslate( translation, 0 );
        // Reaching progress 1 ends a round: after the first, step switches to the return
        // parameters and restarts the clock; after the second, it sets ended.
        if ( zoomProgress >= 1 ) {
          if ( firstRound ) {
            // Segunda vuelta: vuelve desde la izquierda
            ended = false;
            firstRound = false;
            initialX = -400;
            initialR = -2 * Math.PI;
          }
          else {
            ended = true;
          }
          startTime = System.currentTimeMillis();
        }
      }
      canvas.concat( matrix );
    }

    @Override
    public void recycle() {
      initialX = 0;
      initialR = 0;
      ended = false;
      firstRound = true;
      startTime = System.currentTimeMillis();
    }

    @Override
    public void cancel() {
      // Resetting to identity means the steps after a cancel add no offset.
      matrix.reset();
      ended = true;
    }

  }

}
