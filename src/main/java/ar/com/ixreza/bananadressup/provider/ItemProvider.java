/*
 * Serves a read-only SQLite table of dress-up items through a content provider and turns its rows
 * back into Item objects. The first time the database is opened, DatabaseHelper creates the table
 * and fills it by parsing a raw SVG resource with SVGParser. Each item's recorded Picture is
 * stored as a byte blob beside its category ordinal, flags and crop edges. query is the one
 * supported operation; getItems runs it through the ContentResolver at a URI whose authority
 * depends on the showAdBar resource flag, then decodes each row. Raising DATABASE_VERSION drops
 * the table and rebuilds it from the resource.
 */
package ar.com.ixreza.bananadressup.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Picture;
import android.graphics.RectF;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import ar.com.ixreza.bananadressup.library.R;
import ar.com.ixreza.bananadressup.svg.SVGParser;
import ar.com.ixreza.bananadressup.view.Category;
import ar.com.ixreza.bananadressup.view.Item;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Provides access to a database of items.
 * Each item has an id, picture, category, premium flag, index, name, group and crop rect.
 */
public class ItemProvider extends ContentProvider {
    /**
     * Log tag for the load timing and upgrade messages.
     */
    static final String TAG = "ItemProvider";
    
    private static final String AUTHORITY_LITE = "ar.com.ixreza.bananadressup.lite.ItemProvider";
    private static final String AUTHORITY = "ar.com.ixreza.bananadressup.ItemProvider";
    /**
     * When the showAdBar resource is true the lite authority is used, otherwise the full one;
     * getContentUri builds every query URI from this, so both builds address their own authority.
     */
    public static final String getAuthority(Context context) {
		Resources resources=context.getResources();
		boolean showAdBar = resources.getBoolean(R.bool.showAdBar);
		
		return showAdBar ? AUTHORITY_LITE : AUTHORITY;
	}

	/** The database that the provider uses as its underlying data store */
    private static final String DATABASE_NAME = "banana_items.db";

    /**
     * The database version
     */
    private static final int DATABASE_VERSION = 2;

    /** A projection map used to select columns from the database */
    private final HashMap<String, String> mItemsProjectionMap;

    /**
     * getItems returns this array when it is non-null and otherwise queries and decodes every row.
     */
    private static Item[] mItems=null;

    /**
     * Standard projection for the interesting columns of an item.
     */
    private static final String[] mProjection = new String[]{
    	ItemTable.COLUMN_NAME_CATEGORY,
    	ItemTable.COLUMN_NAME_GROUP,
    	ItemTable.COLUMN_NAME_INDEX,
    	ItemTable.COLUMN_NAME_NAME,
    	ItemTable.COLUMN_NAME_PICTURE,
    	ItemTable.COLUMN_NAME_PREMIUM,
    	ItemTable.COLUMN_NAME_RECTB,
    	ItemTable.COLUMN_NAME_RECTL,
    	ItemTable.COLUMN_NAME_RECTR,
    	ItemTable.COLUMN_NAME_RECTT
    };
    
    /**
     * Created in onCreate; the database file is opened lazily on the first getReadableDatabase
     * call in query.
     */
    private DatabaseHelper mOpenHelper;

    /**
     * Builds the projection map used to select columns from the database
     */
    public ItemProvider() {
        // Every column maps to itself, so the map acts as a whitelist: SQLiteQueryBuilder rejects
        // any requested column missing from it, which means mProjection's names must all appear
        // here.
        mItemsProjectionMap = new HashMap<String, String>();
        mItemsProjectionMap.put(ItemTable._ID, ItemTable._ID);
        mItemsProjectionMap.put(ItemTable.COLUMN_NAME_CATEGORY, ItemTable.COLUMN_NAME_CATEGORY);
        mItemsProjectionMap.put(ItemTable.COLUMN_NAME_GROUP, ItemTable.COLUMN_NAME_GROUP);
        mItemsProjectionMap.put(ItemTable.COLUMN_NAME_INDEX, ItemTable.COLUMN_NAME_INDEX);
        mItemsProjectionMap.put(ItemTable.COLUMN_NAME_NAME, ItemTable.COLUMN_NAME_NAME);
        mItemsProjectionMap.put(ItemTable.COLUMN_NAME_PICTURE, ItemTable.COLUMN_NAME_PICTURE);
        mItemsProjectionMap.put(ItemTable.COLUMN_NAME_PREMIUM, ItemTable.COLUMN_NAME_PREMIUM);
        mItemsProjectionMap.put(ItemTable.COLUMN_NAME_RECTB, ItemTable.COLUMN_NAME_RECTB);
        mItemsProjectionMap.put(ItemTable.COLUMN_NAME_RECTL, ItemTable.COLUMN_NAME_RECTL);
        mItemsProjectionMap.put(ItemTable.COLUMN_NAME_RECTR, ItemTable.COLUMN_NAME_RECTR);
        mItemsProjectionMap.put(ItemTable.COLUMN_NAME_RECTT, ItemTable.COLUMN_NAME_RECTT);
    }

    /**
     * This class helps open, create, and upgrade the database file.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

    	/**
    	 * Kept to open the raw SVG resource when the table is first filled.
    	 */
    	private Context mContext;
    	
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            mContext=context;
        }

        /**
         * Parses the banana raw resource and inserts one row per Item, reusing a single
         * ContentValues cleared each pass. Category is stored as its ordinal and getItems maps it
         * back with Category.values(), so reordering that enum misreads existing rows unless
         * DATABASE_VERSION is raised. premium is stored as 1 or 0, and the elapsed milliseconds
         * are logged at the end.
         */
        public void loadItems(SQLiteDatabase db) {
    		long startTime=System.currentTimeMillis();
    		Log.i(TAG,"Loading items into db...");
    		ArrayList<Item> items=SVGParser.parse(mContext.getResources().openRawResource(R.raw.banana),0,0,false);
    		// Initial capacity 10 matches the ten columns put per item; _ID is never set, so
    		// SQLite assigns it.
    		ContentValues values=new ContentValues(10);
    		for(Item item:items) {
    			values.clear();
    			values.put(ItemTable.COLUMN_NAME_CATEGORY, item.category.ordinal());
    			values.put(ItemTable.COLUMN_NAME_PREMIUM, item.premium ? 1 : 0);
    			values.put(ItemTable.COLUMN_NAME_INDEX, item.index);
    			values.put(ItemTable.COLUMN_NAME_NAME, item.name);
    			values.put(ItemTable.COLUMN_NAME_GROUP, item.group);
    			values.put(ItemTable.COLUMN_NAME_RECTB, item.cropRect.bottom);
        		values.put(ItemTable.COLUMN_NAME_RECTL, item.cropRect.left);
        		values.put(ItemTable.COLUMN_NAME_RECTR, item.cropRect.right);
        		values.put(ItemTable.COLUMN_NAME_RECTT, item.cropRect.top);
        		
        		ByteArrayOutputStream baos=new ByteArrayOutputStream();
            	// The Picture is serialized into memory and stored as a BLOB; getItems rebuilds it
            	// with Picture.createFromStream.
            	item.picture.writeToStream(baos);
            	try {
            		baos.flush();
            	} catch(IOException e) {
            		// A write failure aborts the whole load with an unchecked exception rather
            		// than storing a partial picture.
            		throw new RuntimeException("Error writing picture",e);
            	}
        		values.put(ItemTable.COLUMN_NAME_PICTURE, baos.toByteArray());
        		db.insert(ItemTable.TABLE_NAME, null, values);
    		}
    		Log.i(TAG,"Items loaded in "+(System.currentTimeMillis()-startTime));
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // SQLiteOpenHelper runs onCreate inside a transaction, so the table creation and every
            // insert from loadItems commit together.
            db.execSQL("CREATE TABLE " + ItemTable.TABLE_NAME + " ("
                    + ItemTable._ID + " INTEGER PRIMARY KEY,"
                    + ItemTable.COLUMN_NAME_PICTURE + " BLOB,"
                    + ItemTable.COLUMN_NAME_CATEGORY + " INTEGER,"
                    + ItemTable.COLUMN_NAME_PREMIUM + " INTEGER,"
                    + ItemTable.COLUMN_NAME_INDEX + " INTEGER,"
                    + ItemTable.COLUMN_NAME_NAME + " TEXT,"
                    + ItemTable.COLUMN_NAME_GROUP + " INTEGER,"
                    + ItemTable.COLUMN_NAME_RECTB + " REAL,"
                    + ItemTable.COLUMN_NAME_RECTL + " REAL,"
                    + ItemTable.COLUMN_NAME_RECTR + " REAL,"
                    + ItemTable.COLUMN_NAME_RECTT + " REAL);");
            
            // Filling the table here means the first open already has all items; the table is
            // never filled anywhere else.
            loadItems(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            // Dropping and recreating rebuilds every row from the SVG resource, e.g. going from
            // version 1 to 2.
            db.execSQL("DROP TABLE IF EXISTS " + ItemTable.TABLE_NAME);
            onCreate(db);
        }
    }

    @Override
    public boolean onCreate() {
        mOpenHelper = new DatabaseHelper(getContext());
        return false;
    }
    
    /**
     * The array is sized from cursor.getCount() and filled in cursor order. Each row's crop edges
     * are read as bottom, left, right, top and passed to RectF in its left, top, right, bottom
     * order. The category ordinal indexes Category.values(), and the picture blob is decoded back
     * into a Picture.
     */
    public static Item[] getItems(Context ctx) {
    	if(mItems==null) {
    		ContentResolver resolver = ctx.getContentResolver();
            Cursor cursor = resolver.query(ItemProvider.ItemTable.getContentUri(ctx), mProjection, null, null, null);
            Item[] items=new Item[cursor.getCount()];
            int count=0;
        	while(cursor.moveToNext()) {
        		byte[] pictureBlob=cursor.getBlob(cursor.getColumnIndex(ItemProvider.ItemTable.COLUMN_NAME_PICTURE));
        		int catOrdinal=cursor.getInt(cursor.getColumnIndex(ItemProvider.ItemTable.COLUMN_NAME_CATEGORY));
        		boolean premium=cursor.getInt(cursor.getColumnIndex(ItemProvider.ItemTable.COLUMN_NAME_PREMIUM))==1;
        		int index=cursor.getInt(cursor.getColumnIndex(ItemProvider.ItemTable.COLUMN_NAME_INDEX));
        		String name=cursor.getString(cursor.getColumnIndex(ItemProvider.ItemTable.COLUMN_NAME_NAME));
        		float rectb=cursor.getFloat(cursor.getColumnIndex(ItemProvider.ItemTable.COLUMN_NAME_RECTB));
            	float rectl=cursor.getFloat(cursor.getColumnIndex(ItemProvider.ItemTable.COLUMN_NAME_RECTL));
            	float rectr=cursor.getFloat(cursor.getColumnIndex(ItemProvider.ItemTable.COLUMN_NAME_RECTR));
            	float rectt=cursor.getFloat(cursor.getColumnIndex(ItemProvider.ItemTable.COLUMN_NAME_RECTT));
            	int group=cursor.getInt(cursor.getColumnIndex(ItemProvider.ItemTable.COLUMN_NAME_GROUP));
            	
            	RectF rect=new RectF(rectl,rectt,rectr,rectb);

            	Category category=Category.values()[catOrdinal];
            	
        		Picture picture=Picture.createFromStream(new ByteArrayInputStream(pictureBlob));
        		items[count++]=new Item(picture,category,premium,index,name,rect,group);
        	}
        	cursor.close();
        	return items;
    	}
    	return mItems;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // The URI, sortOrder and grouping are not used to filter or order; every query runs
        // against the items table with the caller's projection, selection and arguments.
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        qb.setTables(ItemTable.TABLE_NAME);
        qb.setProjectionMap(mItemsProjectionMap);

        SQLiteDatabase db = mOpenHelper.getReadableDatabase();

        /*
         * Get a cursor that uses the query builder to return items that match
         * the query
         */
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, null);
        // Registers the cursor to watch the request URI for change notifications.
        c.setNotificationUri(this.getContext().getContentResolver(), uri);

        return c;
    }

    @Override
    public String getType(Uri uri) {
    	// Returns the directory type for every URI, since the provider exposes only the one table.
    	return ItemTable.CONTENT_TYPE;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
    	// The table is filled only by DatabaseHelper, so writes through the provider are rejected.
    	throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    	throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    /**
     * Contract class for interacting with {@link ItemProvider}.
     */
    public static final class ItemTable implements BaseColumns {
        // This class cannot be instantiated
        private ItemTable() {}

        /**
         * TABLE NAME
         */
        public static final String TABLE_NAME = "items";

        /**
         * The MIME type providing a directory of items.
         *
         * <P>Type: TEXT</P>
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.ar.ixreza.bananadressup.item";

        private static final Uri getContentUri(Context context) {
        	return Uri.parse("content://" + getAuthority(context) + "/items");
        }
        
        /**
         * Column name for the picture
         *
         * <P>Type: BLOB</P>
         */
        public static final String COLUMN_NAME_PICTURE = "item_picture";

        /**
         * Column name for the category
         *
         * <P>Type: INTEGER</P>
         */
        public static final String COLUMN_NAME_CATEGORY = "item_category";

        /**
         * Column name for the premium flag
         *
         * <P>Type: INTEGER</P>
         */
        public static final String COLUMN_NAME_PREMIUM = "item_premium";

        /**
         * Column name for the item index
         *
         * <P>Type: INTEGER</P>
         */
        public static final String COLUMN_NAME_INDEX = "item_index";

        /**
         * Column name for the item name
         *
         * <P>Type: TEXT</P>
         */
        public static final String COLUMN_NAME_NAME = "item_name";

        /**
         * Column name for the item group
         *
         * <P>Type: INTEGER</P>
         */
        public static final String COLUMN_NAME_GROUP = "item_group";

        /**
         * Column names for the crop rect
         *
         * <P>Type: REAL</P>
         */
        public static final String COLUMN_NAME_RECTB = "item_rectb";
        public static final String COLUMN_NAME_RECTL = "item_rectl";
        public static final String COLUMN_NAME_RECTR = "item_rectr";
        public static final String COLUMN_NAME_RECTT = "item_rectt";
    }
}
