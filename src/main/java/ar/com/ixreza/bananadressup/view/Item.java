/*
 * Describes one wearable piece: its Picture, category, crop rectangle, group and drawing index. It
 * also holds a visible flag that ActorFrame toggles and draw obeys. ItemDrawable renders the crop
 * area into a cached bitmap, and getSoundId looks up a raw resource named after the item once.
 */
package ar.com.ixreza.bananadressup.view;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class Item implements Comparable<Item> {

	static private final String TAG = Item.class.getSimpleName();
	public final Category category;
	public final Picture picture;
	public final RectF cropRect;
	public final boolean premium;
	public final int index;
	public final String name;
	public final Drawable drawable;
	private boolean visible = true;
	private int soundId = -1;
	public final int group;
	public boolean last;
	private boolean selected = false;

	public Item(Picture picture, Category category, boolean premium, int index, String clothesName, RectF cropRect, int group) {
		this.picture = picture;
		this.category = category;
		this.premium = premium;
		this.index = index;
		this.name = clothesName;
		this.group = group;
		this.cropRect = cropRect;
		this.drawable = new ItemDrawable(this);
		// The Drawable bounds are the crop rectangle cut to ints, so by default ItemDrawable draws
		// at a scale near 1.
		this.drawable.setBounds(new Rect((int) this.cropRect.left, (int) this.cropRect.top, (int) this.cropRect.right, (int) this.cropRect.bottom));
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isTouched(float x, float y) {
		return cropRect.contains(x, y);
	}

	@Override
	public String toString() {
		return name + (premium ? " Premium" : "");
	}

	public void draw(Canvas canvas) {
		if (this.visible) picture.draw(canvas);
	}

	@Override
	public int compareTo(Item another) {
		// Puts non-premium before premium and treats items with the same flag as equal: a free
		// item compared with a premium one gives -1.
		return (premium == another.premium) ? 0 : (another.premium) ? -1 : 1;
	}

	private static class ItemDrawable extends Drawable {
		private static final String TAG = "ItemDrawable";
		private static Matrix matrix = new Matrix();
		private Item item;

		private Bitmap bitmap = null;

		public ItemDrawable(Item theItem) {
			this.item = theItem;
		}

		@Override
		public void draw(Canvas canvas) {
			// Rendered on the first draw and reused; later bound changes do not re-render it.
			// Scale fits the crop into the bounds and the translation centres it. Bounds of 200 by
			// 100 with a 100 by 100 crop at (50, 50) give scale min(2, 1) = 1, translateX (200 -
			// 100) / 2 - 50 = 0 and translateY -50.
			if (bitmap == null) {
				Rect bounds = getBounds();
				bitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
				Canvas c = new Canvas(bitmap);
				c.setDensity(canvas.getDensity());

				float scaleBaseW = (float) bounds.width() / item.cropRect.width();
				float scaleBaseH = (float) bounds.height() / item.cropRect.height();
				float scale = Math.min(scaleBaseW, scaleBaseH);
				c.clipRect(bounds);
				c.scale(scale, scale);
				float translateX = ((bounds.width() / scale) - item.cropRect.width()) / 2 - item.cropRect.left;
				float translateY = ((bounds.height() / scale) - item.cropRect.height()) / 2 - item.cropRect.top;
				c.translate(translateX, translateY);
				c.drawPicture(item.picture);
			}
			canvas.drawBitmap(bitmap, matrix, null);
		}

		@Override
		public void setAlpha(int alpha) {
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
		}

		@Override
		public int getOpacity() {
			return 0;
		}
	}

	public int getSoundId(Resources resources, String defPackage) {
		// -1 means not looked up yet. getIdentifier returns 0 when no raw resource has that name,
		// so a miss is cached as 0 and never retried.
		if (soundId == -1) soundId = resources.getIdentifier(name, "raw", defPackage);
		return soundId;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isVisible() {
		return visible;
	}

}
