/*
 * Fills a canvas with a repeating bitmap pattern that creeps one pixel right and down on each
 * draw. The constructor and changeColor both pick one of sixteen drawable resources at random,
 * decode it as RGB_565 and install it on the shared mPaint as a tiling BitmapShader. draw then
 * shifts the canvas by the growing offsets and paints the whole clip with that shader.
 */
package ar.com.ixreza.bananadressup.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.DrawFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Shader;

import java.util.Random;

/**
 * Draws a randomly chosen tiled pattern that scrolls diagonally by one pixel
 * on every draw call.
 */
public class AnimatedStageBackground {

	/**
	 * Accumulated scroll offsets; each draw adds 1 to both, so after 50 draws the pattern starts
	 * at (50, 50).
	 */
	private float mOffsetY;
	private float mOffsetX;

	/**
	 * Clears the dither and bitmap-filter flags while drawing, trading smoothness for speed on
	 * every frame.
	 */
	private final DrawFilter mFastDF;
	private final Paint mPaint;

	private Context context;
	private int[] patterns={
				R.drawable.wave,
				R.drawable.tartan_check,
				R.drawable.square_modern,
				R.drawable.snowman,
				R.drawable.pop_orange,
				R.drawable.dot_white_green,
				R.drawable.thunder,
				R.drawable.japanese_circle,
				R.drawable.heart,
				R.drawable.strawberry,
				R.drawable.scale,
				R.drawable.flowing_clouds,
				R.drawable.cherry,
				R.drawable.lemon,
				R.drawable.fish,
				R.drawable.cloud_sea
	};
	
	/**
	 * Shared by every instance, so all backgrounds draw their patterns from one random sequence.
	 */
	private static Random rnd=new Random();


    public AnimatedStageBackground(Context theContext) {
    	context = theContext;
        mFastDF = new PaintFlagsDrawFilter(Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG, 0);
        
        Shader shader = new BitmapShader(makeBitmap(), Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

        // Identity matrix for the pattern shader
        Matrix m = new Matrix();
        shader.setLocalMatrix(m);
        
        mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        mPaint.setShader(shader);
    }

    public void draw(Canvas c) {
        // save and restore keep the translation and draw filter from leaking into whatever the
        // caller draws afterwards.
        c.save();
        c.setDrawFilter(mFastDF);
        c.translate(mOffsetX+=1, mOffsetY+=1);
        // Because the shader tiles with REPEAT, drawPaint covers the whole clip however large the
        // offsets grow; the translation only moves where the tiles start.
        c.drawPaint(mPaint);
        c.restore();
    }

    
    private Bitmap makeBitmap() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 stores two bytes per pixel and drops alpha, half the memory of ARGB_8888.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        return BitmapFactory.decodeResource(context.getResources(),
        		patterns[rnd.nextInt(patterns.length)], options);
    }
    
    /**
     * Swaps in a freshly decoded random pattern while keeping the scroll offsets; one time in
     * sixteen the same pattern comes back and nothing visibly changes.
     */
    public void changeColor() {
        Shader shader = new BitmapShader(makeBitmap(), Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);        
        mPaint.setShader(shader);
    }
}
