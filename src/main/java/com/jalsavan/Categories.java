package com.jalsavan;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.widget.ImageView;

import androidx.collection.ArrayMap;

import com.jalsavan.util.Storage;
import com.squareup.picasso.Picasso;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Group 1 is the standard game. Its category ids 1 to 21 use bundled resources, and every other
 * category image is drawn at runtime and stored as a file.
 */
public class Categories {
	static String active = "activated";
	static String inactive = "";
	static String ss8 = "big";
	static int standardGameCategoriesCount = 21;
	static int standardGameGroupId = 1;
	
	public static void createCategories(final JSONArray groups, final boolean overWrite, final Context ctx) {
		L.debug("createCategories");
		Runnable r = new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < groups.length(); i++) {
					try {
						JSONObject tmp = groups.getJSONObject(i);
						int groupId = tmp.getInt("id");
						L.debug("createCategories groupId " + groupId);
						JSONArray questionCategories = tmp.getJSONArray("questionCategories");
						createCategoriesFromQuestionCategories(questionCategories, groupId, overWrite, ctx);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		};
		// This runs off the calling thread on AsyncTask's shared executor. A JSON error skips the
		// rest of that group only.
		AsyncTask.execute(r);
	}
	
	/**
	 * Create a category from the questionCategories getGroups API
	 * 
	 * @param questionCategories
	 * @param groupId
	 * @param overWrite
	 * @throws JSONException
	 */
	public static void createCategoriesFromQuestionCategories(JSONArray questionCategories,
																int groupId, boolean overWrite, Context ctx)
	throws JSONException {
		for (int j = 0; j < questionCategories.length(); j++) {
			JSONObject tmpCategory = questionCategories.getJSONObject(j);
			int categoryId = tmpCategory.getInt("id");
			String categoryName = tmpCategory.getString("name");
			// This is equivalent to skipping only standard-group categories 1 to 21, which have
			// bundled images.
			if (groupId != standardGameGroupId ||
			   (groupId == standardGameGroupId &&
				categoryId > standardGameCategoriesCount)) {
				L.debug("ss3 createCategoriesFromQuestionCategories " + groupId + " " + tmpCategory.getInt("id") + " " + tmpCategory.getString("name"));
				createCategory(ctx, groupId, categoryId, categoryName, overWrite);
			}
		}
	}
	
	/**
	 * Create and store a Category
	 * 
	 * @param ctx
	 * @param groupId
	 * @param categoryId
	 * @param categoryName
	 * @param overWrite
	 */
	private static void createCategory(Context ctx, int groupId, int categoryId,
										String categoryName, boolean overWrite) {
		/*** active Category pic ***/
		File file = Storage.retrieveCategoryPicFromExternalStorage(groupId, categoryId, active);
		// Three variants are kept per category: active ("activated"), inactive ("") and big
		// ("big"). With overWrite the old file is deleted and always redrawn, even when the delete
		// fails. Without it, an existing file is kept.
		if (overWrite & (file != null)) {
			file.delete();
			file = null;
		}
		if (file == null || !file.exists()) {
			int resourceId = Categories.getGroupsCategories(ctx, categoryId, active);
			Bitmap pictureBitmap = Categories
					.drawMultilineTextToBitmap(ctx, resourceId, categoryName, active);
			
			Storage.saveCategoryPicToExternalStorage(pictureBitmap, groupId, categoryId, active);
		}
		
		/*** inactive Category pic ***/
		file = Storage.retrieveCategoryPicFromExternalStorage(groupId, categoryId, "");
		if (overWrite & (file != null)) {
			file.delete();
			file = null;
		}
		if (file == null || !file.exists()) {
			int resourceId = Categories.getGroupsCategories(ctx, categoryId, inactive);
			Bitmap pictureBitmap = Categories
					.drawMultilineTextToBitmap(ctx, resourceId, categoryName, inactive);
			
			Storage.saveCategoryPicToExternalStorage(pictureBitmap, groupId, categoryId, "");
		}
		
		/*** big Category pic ***/
		file = Storage.retrieveCategoryPicFromExternalStorage(groupId, categoryId, ss8);
		if (overWrite & (file != null)) {
			file.delete();
			file = null;
		}
		if (file == null || !file.exists()) {
			int resourceId = Categories.getSS8GroupsCategories(ctx, categoryId);
			Bitmap pictureBitmap = Categories
					.drawMultilineTextToBitmap(ctx, resourceId, categoryName, ss8);
			
			Storage.saveCategoryPicToExternalStorage(pictureBitmap, groupId, categoryId, ss8);
		}
	}
	
	private static int getGroupsCategories(Context ctx, int categoryId, String activeOrNot) {
		int ret = 0;
		// One of 10 backgrounds is chosen by the last digit, for example 23 gives 3. Java's
		// remainder is negative for negative ids, so those fall back to 0.
		int tmpCategoryId = categoryId % 10;
		if (tmpCategoryId < 0 || tmpCategoryId > 9) tmpCategoryId = 0;
		
		TypedArray categoryImages = ctx.getResources().obtainTypedArray(R.array.groups_category_inactive);
		if (activeOrNot.equals(Categories.active)) {
			// The first array must be recycled before it is replaced, because otherwise it is
			// never released.
			categoryImages.recycle();
			categoryImages = ctx.getResources()
				.obtainTypedArray(R.array.groups_category_active);
		}
		
		ret = categoryImages.getResourceId(tmpCategoryId, 0);
		categoryImages.recycle();
		
		return ret;
	}
	
	private static int getSS8GroupsCategories(Context ctx, int categoryId) {
		int ret = 0;
		int tmpCategoryId = categoryId % 10;
		if (tmpCategoryId < 0 || tmpCategoryId > 9) tmpCategoryId = 0;
		
		TypedArray categoryImages = ctx.getResources()
				.obtainTypedArray(R.array.answer4questions_groups);
		ret = categoryImages.getResourceId(tmpCategoryId, 0);
		categoryImages.recycle();

		return ret;
	}
	
	/**
	 * This returns "" when the group or category is not cached. If ids repeat, the last match
	 * wins.
	 */
	private static String getCategoryName(int groupId, int categoryId) {
		String ret = "";
		
		JSONArray categories = Cache.retrieveRawGroups();
		if (categories == null) return ret;
		
		for (int i = 0; i < categories.length(); i++) {
			try {
				JSONObject tmp = categories.getJSONObject(i);
				int id = tmp.getInt("id");
				if (id != groupId) continue;
				JSONArray questionCategories = tmp.getJSONArray("questionCategories");
				for (int j = 0; j < questionCategories.length(); j++) {
					JSONObject tmp2 = questionCategories.getJSONObject(j);
					if (categoryId == tmp2.getInt("id"))
						ret = tmp2.getString("name");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return ret;
	}
	
	public static Boolean getCategoryExist(ArrayMap<String, Integer> map, int groupId, int categoryId) {
		Boolean ret = false;
		Integer exists = map.get(groupId + "|" + categoryId);
		if (exists != null && exists.equals(1))
			ret = true;
		return ret;
	}
	
	/**
	 * Load big category pic for SS8, if category not exist it will create it
	 * 
	 * @param ctx
	 * @param categoryId
	 * @param imageView
	 */
	public static void getCategoryForSS8(Context ctx, int categoryId, ImageView imageView) {
		int groupId = LocalStorage.getActiveGroup();
		
		int densityPixelSize = 320;
		// This converts 320dp to pixels, rounded to the nearest whole pixel. For example, density
		// 2.0 gives 640.
		int pixelSize = (int) (ctx.getResources().getDisplayMetrics().density * densityPixelSize + 0.5f);
		if (groupId != standardGameGroupId ||
		   (groupId == standardGameGroupId &&
		    categoryId > standardGameCategoriesCount)) {
			File file = Storage.retrieveCategoryPicFromExternalStorage(groupId, categoryId, ss8);
			// A missing file is drawn and saved synchronously on the calling thread before
			// loading.
			if (file == null) {
				createCategory(ctx, groupId, categoryId, getCategoryName(groupId, categoryId), false);
				file = Storage.retrieveCategoryPicFromExternalStorage(groupId, categoryId, ss8);
			}
			Picasso.get().load(file).resize(pixelSize, pixelSize).into(imageView);
		} else {
			TypedArray standardGroupCategories = ctx.getResources()
					.obtainTypedArray(R.array.answer4questions);
			// Server category ids start at 1, so the index is id - 1.
			int image = standardGroupCategories.getResourceId(categoryId - 1, 0);
			standardGroupCategories.recycle();
			// Above API 10 the bundled image is set directly. On older devices it goes through
			// Picasso at pixelSize.
			if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1){
				imageView.setImageResource(image);
			}else{
				Picasso.get().load(image).resize(pixelSize, pixelSize).into(imageView);
			}
		}
	}
	
	/**
	 * Get the matching Background for the category
	 * 
	 * @param ctx
	 * @param categoryId
	 * @return background resource id, -1 if the category has none
	 */
	public static int getCategoryBackgroundForSS8(Context ctx, int categoryId) {
		int groupId = LocalStorage.getActiveGroup();
		
		// -1 means no background. Only standard-group categories 1 to 21 have one.
		int ret = -1;
		if (groupId == standardGameGroupId &&
		    categoryId <= standardGameCategoriesCount) {
			ctx.getResources().getStringArray(R.array.answerBackgrounds);
			TypedArray standardGroupCategories = ctx.getResources()
					.obtainTypedArray(R.array.answerBackgrounds);
			// categoryId from server starts counting from 1
			ret = standardGroupCategories.getResourceId(categoryId - 1, -1);
			standardGroupCategories.recycle();
		}
		
		return ret;
	}
	
	/**
	 * Load small category image in the ImageView "imageView"
	 * 
	 * @param ctx
	 * @param categoryId
	 * @param pixelSize
	 * @param imageView
	 */
	public static void loadSmallCategory(Context ctx, int categoryId, int pixelSize, ImageView imageView) {
		int groupId = LocalStorage.getActiveGroup();
		if (groupId != standardGameGroupId ||
		   (groupId == standardGameGroupId &&
		   categoryId > standardGameCategoriesCount) || categoryId == 0) {
			// group is a specialgroup, group category exists in systemfiles
			File f = Storage.retrieveCategoryPicFromExternalStorage(LocalStorage.getActiveGroup(), categoryId, null);
			if (f == null) {
				createCategory(ctx, groupId, categoryId, getCategoryName(groupId, categoryId), false);
				f = Storage.retrieveCategoryPicFromExternalStorage(LocalStorage.getActiveGroup(), categoryId, null);
			}
			Picasso.get().load(f).resize(pixelSize, pixelSize).into(imageView);
			
		} else {
			TypedArray standardGroupCategories = ctx.getResources()
					.obtainTypedArray(R.array.categories_small);
			// categories_small is indexed by the id itself, not id - 1. Ids past its end show
			// entry 0.
			if(categoryId >= standardGroupCategories.length()){
				imageView.setImageResource(standardGroupCategories.getResourceId(0, 0));				
			}else{
				imageView.setImageResource(standardGroupCategories.getResourceId(categoryId, 0));				
			}
			standardGroupCategories.recycle();
		}
	}
	
	/**
	 * Load big category image in with Picasso in size width, height in the ImageView imageView
	 * 
	 * @param ctx
	 * @param categoryId
	 * @param width
	 * @param height
	 * @param imageView
	 */
	public static void loadBigCategoryWithPicasso(Context ctx, int categoryId, int width, int height, ImageView imageView,
												String activeOrInactive) {
		int groupId = LocalStorage.getActiveGroup();
		
		if (groupId != standardGameGroupId ||
		   (groupId == standardGameGroupId &&
		    categoryId > standardGameCategoriesCount)) {
			// group is a specialgroup, group category exists in systemfiles
			File f = Storage.retrieveCategoryPicFromExternalStorage(LocalStorage.getActiveGroup(), categoryId, null);
			if (f == null) {
				createCategory(ctx, groupId, categoryId, getCategoryName(groupId, categoryId), false);
				f = Storage.retrieveCategoryPicFromExternalStorage(LocalStorage.getActiveGroup(), categoryId, null);
			}
			Picasso.get().load(f).resize(width, height).into(imageView);
		} else {
			// group is a standardgroup, group category exists in resources
			TypedArray standardGroupCategories = ctx.getResources()
				.obtainTypedArray(R.array.categories_big_inactive);
			if (activeOrInactive.equals(active)) {
				standardGroupCategories.recycle();
				standardGroupCategories = ctx.getResources()
					.obtainTypedArray(R.array.categories_big_active);
			}
			imageView.setImageResource(standardGroupCategories.getResourceId(categoryId - 1, 0));
			standardGroupCategories.recycle();
		}
	}
	
	public static void loadBigCategory(Context ctx, int categoryId, ImageView imageView,
			String activeOrInactive) {
		int groupId = LocalStorage.getActiveGroup();
		
		if (groupId != standardGameGroupId ||
		   (groupId == standardGameGroupId &&
		    categoryId > standardGameCategoriesCount)) {
			// group is a specialgroup, group category exists in systemfiles
			File f = Storage.retrieveCategoryPicFromExternalStorage(LocalStorage.getActiveGroup(), categoryId, activeOrInactive);
			if (f == null) {
				createCategory(ctx, groupId, categoryId, getCategoryName(groupId, categoryId), false);
				f = Storage.retrieveCategoryPicFromExternalStorage(LocalStorage.getActiveGroup(), categoryId, activeOrInactive);
			}
			// The file is decoded synchronously here. After a miss, the image was also drawn
			// synchronously just above.
			imageView.setImageBitmap(BitmapFactory.decodeFile(f.getAbsolutePath()));
			
		} else {
			// group is a standardgroup, group category exists in resources
			TypedArray standardGroupCategories = ctx.getResources()
					.obtainTypedArray(R.array.categories_big_inactive);
			if (activeOrInactive.equals(active)) {
				standardGroupCategories.recycle();
				standardGroupCategories = ctx.getResources()
					.obtainTypedArray(R.array.categories_big_active);
			}
			
			int categoryImg = standardGroupCategories.getResourceId(categoryId - 1, 0);
			standardGroupCategories.recycle();
			imageView.setImageResource(categoryImg);
		}
	}
	
	/**
	 * Names of the categories of the active group
	 * 
	 * @return category names, null if the active group is not found
	 */
	public static String[] getCategoriesText() {
		// This returns null when no cached group matches the active group. Names keep the server
		// order.
		String[] textTmp = null;
		JSONArray groups = LocalStorage.retrieveJSONArray("prefs_groups");
		for (int i = 0; i < groups.length(); i++) {
			JSONObject group;
			try {
				group = groups.getJSONObject(i);
				int id = group.getInt("id");
				if (id == LocalStorage.getActiveGroup()) {
					JSONArray questionCategories = group.getJSONArray("questionCategories");
					textTmp = new String[questionCategories.length()];
					for (int j = 0; j < questionCategories.length(); j++) {
						JSONObject tmp = questionCategories.getJSONObject(j);
						String name = tmp.getString("name");
						textTmp[j] = name;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return textTmp;
	}
	
	/**
	 * Converts text to be written on the categorypic.
	 * Colors depend on active/inactive, the big pic gets a larger text
	 * 
	 * @param context
	 * @param resource
	 * @param gText
	 * @param activeOrInactive
	 * @return bitmap with text on the category-background
	 */
	public static Bitmap drawMultilineTextToBitmap(Context context, int resource, String gText, String activeOrInactive) {
		Resources resources = context.getResources();
		float scale = resources.getDisplayMetrics().density;
		Bitmap bitmap = BitmapFactory.decodeResource(resources, resource);
		Bitmap.Config bitmapConfig =   bitmap.getConfig();
		
		// set default bitmap config if none
		if(bitmapConfig == null) {
		  bitmapConfig = android.graphics.Bitmap.Config.ARGB_8888;
		}
		// resource bitmaps are imutable, 
		// so we need to convert it to mutable one
		   bitmap = bitmap.copy(bitmapConfig, true);
		
		Canvas canvas = new Canvas(bitmap);
		
		int padding = 16;
		
		int textSize = 12;
		int textColor = Color.BLACK;
		int shadowColor = Color.WHITE;
		// Only "activated" gets black text with a white shadow. The inactive and big variants get
		// white text with a black shadow.
		if (!activeOrInactive.equals(active)) {
			shadowColor = Color.BLACK;
			textColor = Color.WHITE;
		}
		if (activeOrInactive.equals(ss8)) {
			textSize = 24;
		}
		// new antialised Paint
		TextPaint  paint=new  TextPaint(Paint.ANTI_ALIAS_FLAG);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		paint.setColor(textColor);
		// text size in pixels
		paint.setTextSize((int) (textSize * scale));
		// text shadow
		paint.setShadowLayer(3f, 3f, 3f, shadowColor);
		
		// set text width to canvas width minus 16dp padding
		int textWidth = canvas.getWidth() - (int) (padding * scale);
		
		// init StaticLayout for text
		StaticLayout textLayout = new StaticLayout(
		  gText, paint, textWidth, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
		
		// get height of multiline text
		int textHeight = textLayout.getHeight();
		
		// get position of text's top left corner
		float x = (bitmap.getWidth() - textWidth) / 2;
		// The text is centred vertically, then raised by 10 px regardless of density.
		float y = (bitmap.getHeight() - textHeight) / 2 - 10;
		
		// draw text to the Canvas center
		canvas.save();
		canvas.translate(x, y);
		textLayout.draw(canvas);
		canvas.restore();
		
		return bitmap;
	}
}
