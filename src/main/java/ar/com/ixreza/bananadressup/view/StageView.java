/*
 * Paints the stage: the animated background, or plain white in picture mode, then the shared
 * Actor, then a fading white flash. onDraw ends by invalidating, so the view redraws without
 * stopping and the Actor's timed zoom and walk move on each frame. The Actor, sound handler and
 * SoundManager are static and created lazily, so every StageView shares them. getSoundManager must
 * run before any sound message is handled, because the handler reads the static field directly.
 */
package ar.com.ixreza.bananadressup.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import ar.com.ixreza.bananadressup.library.AnimatedStageBackground;
import ar.com.ixreza.bananadressup.library.DressUpActivitySVG;
import ar.com.ixreza.bananadressup.library.SoundManager;

public class StageView extends View {
	private static final String TAG = "StageView";

	/**
	 * Static, so the dressed state outlives this view; the constructor creates it only when none
	 * exists.
	 */
	public static Actor actor = null;
	private AnimatedStageBackground background;

	public void setPictureMode(boolean enable) {
		pictureMode = enable;
	}

	private boolean pictureMode;
	private int flashAlpha = 0;

	long now;

	public static final int WHAT_SALUDO = -1;
	private static SoundManager soundManager;
	private static Handler handler;

	public StageView(Context context) {
		super(context);
		background = new AnimatedStageBackground(context);
		if (StageView.actor == null) {
			StageView.actor = new Actor(context);
		}
		setFocusable(true);
		setFocusableInTouchMode(true);
		setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!pictureMode) {
					actor.zoom();
					DressUpActivitySVG.tracker.trackEvent("Stage", "click", "hola", 0);
				}
			}
		});
		setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					InputMethodManager mgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
					mgr.hideSoftInputFromWindow(StageView.this.getWindowToken(), 0);
				}
			}
		});
	}

	public static Handler getSoundHandler() {
		if (StageView.handler == null) {
			// new Handler() binds to the looper of the thread that first calls this, and
			// Actor.draw calls it from onDraw. A what of WHAT_SALUDO plays the greeting; any other
			// value goes to playBoca.
			StageView.handler = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					if (msg.what == StageView.WHAT_SALUDO)
						StageView.soundManager.playSaludo();
					else
						StageView.soundManager.playBoca(msg.what);
				}

			};
		}
		return StageView.handler;
	}

	public static SoundManager getSoundManager(Context context) {
		if (StageView.soundManager == null) {
			StageView.soundManager = new SoundManager(context);
		}
		return StageView.soundManager;
	}

	public void flash() {
		// onDraw lowers it by 255 / 15 = 17 per frame, so it hits exactly 0 after 15 frames and
		// the flash stops.
		flashAlpha = 255;
	}

	public AnimatedStageBackground getAnimatedBackground() {
		return background;
	}

	public Actor getActor() {
		return actor;
	}

	private void drawFrame(Canvas c) {
		// save and restore undo the transforms Actor.draw concatenates, so the flash covers the
		// view untransformed.
		c.save();
		actor.draw(c);
		c.restore();

	}

	int framesCount = 0;
	int framesCountAvg = 0;
	long framesTimer = 0;
	Paint fpsPaint = new Paint();

	@Override
	protected void onDraw(Canvas canvas) {
		if (canvas != null) {
			super.onDraw(canvas);
			if (!pictureMode) {
				background.draw(canvas);
			}
			else {
				canvas.drawColor(Color.WHITE);
			}
			drawFrame(canvas);
			if (flashAlpha != 0) {
				canvas.drawColor(Color.argb(flashAlpha, 255, 255, 255));
				flashAlpha -= 255 / 15;
			}
		}
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// In picture mode the actor keeps its previous size and cached bitmap.
		if (!pictureMode) actor.changeSize(w, h);
	}

}
