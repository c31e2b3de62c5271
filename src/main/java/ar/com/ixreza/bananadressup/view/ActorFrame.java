/*
 * Indexes one frame's items by category, by name and by index, and draws the available ones. An
 * item is available if it is not premium, or always when premiumVersion is set. clothes holds only
 * available items, keyed by index, so index decides drawing order from back to front. Each item
 * starts hidden except the MODEL item, which is kept as model.
 */
package ar.com.ixreza.bananadressup.view;

import android.graphics.Canvas;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;

public class ActorFrame {
	public Item model;
	private SparseArray<ArrayList<Item>> clothesByCategory = new SparseArray<ArrayList<Item>>();
	private SparseArray<ArrayList<Item>> clothesAvailableByCategory = new SparseArray<ArrayList<Item>>();
	private HashMap<String, Item> clothesByName = new HashMap<String, Item>();
	private SparseArray<Item> clothes = new SparseArray<Item>();
	private final boolean premiumVersion;
	private static final String TAG = "ActorFrame";

	public ActorFrame(boolean premiumVersion, Item[] items) {
		this.premiumVersion = premiumVersion;
		for (Category category : Category.values()) {
			clothesByCategory.put(category.ordinal(), new ArrayList<Item>());
			clothesAvailableByCategory.put(category.ordinal(), new ArrayList<Item>());
		}
		for (Item item : items) {
			this.addItem(item);
		}
	}

	public void draw(Canvas canvas) {
		for (int i = 0; i < clothes.size(); i++) {
			clothes.valueAt(i).draw(canvas);
		}
	}

	/**
	 * Toggles the item and returns its new visibility. itemIndex must belong to an available item,
	 * because clothes.get returns null otherwise.
	 */
	public boolean wearThis(int itemIndex) {
		Item item = clothes.get(itemIndex);
		item.setVisible(!item.isVisible());
		return item.isVisible();
	}

	private void addItem(Item item) {
		clothesByCategory.get(item.category.ordinal()).add(item);
		clothesByName.put(item.name, item);
		if (item.premium == false || premiumVersion) {
			clothes.put(item.index, item);
			clothesAvailableByCategory.get(item.category.ordinal()).add(item);
		}
		// With more than one MODEL item, the last one added becomes model.
		if (item.category != Category.MODEL) {
			item.setVisible(false);
		}
		else {
			model = item;
		}
	}

	public Item getItem(int index) {
		return clothes.get(index);
	}

	public Item getItem(String name) {
		return clothesByName.get(name);
	}

	public Collection<Item> getItems() {
		return clothesByName.values();
	}

	/**
	 * With premium included, the stored list itself is sorted in place, non-premium first. The
	 * stable sort keeps the original order within each kind.
	 */
	public ArrayList<Item> getItems(Category category, boolean includePremium) {
		ArrayList<Item> collection;
		if (includePremium) {
			collection = clothesByCategory.get(category.ordinal());
			Collections.sort(collection);
		}
		else {
			collection = clothesAvailableByCategory.get(category.ordinal());
		}
		return collection;
	}
}
