/*
 * Builds pressed and unpressed StateListDrawables from asset images, with each decoded Drawable
 * kept in a static cache keyed by asset path so repeated calls reuse it. recycleCache recycles the
 * cached bitmaps and empties the cache, so buttons built before that call hold recycled bitmaps.
 */
package app.activation.ui;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;

public class ButtonDrawables {

	private static HashMap drawableCache = new HashMap();
	
	public static StateListDrawable createButtonDrawable(Context context, String buttonAsset, String pressAsset) {

		AssetManager assetManager = context.getResources().getAssets();
		StateListDrawable drawableSL = new StateListDrawable();
		try{
			
			Drawable dm = null;
			// The test is containsKey, so an entry stored as null is also served from the cache
			// and the asset is not read again.
			if(drawableCache.containsKey(buttonAsset)) {
				dm = (Drawable)drawableCache.get(buttonAsset);
			} else {
				InputStream is = assetManager.open(buttonAsset);
				try {
					dm = Drawable.createFromStream(is, buttonAsset);
				} finally {
					is.close();
				}
				drawableCache.put(buttonAsset, dm);
			}
			// The negated attribute matches any state without pressed, making this the default
			// image.
			drawableSL.addState(new int[]{-android.R.attr.state_pressed}, dm);
		
			Drawable dmPressed = null;
			if(drawableCache.containsKey(pressAsset)) {
				dmPressed = (Drawable)drawableCache.get(pressAsset);
			} else {
				InputStream is = assetManager.open(pressAsset);
				try {
					dmPressed = Drawable.createFromStream(is, pressAsset);
				} finally {
					is.close();
				}
				drawableCache.put(pressAsset, dmPressed);
			}
			drawableSL.addState(new int[]{android.R.attr.state_pressed}, dmPressed);
		} catch (IOException e) {
			e.printStackTrace();
			// A failed open returns null rather than a half-built drawable, but an image cached
			// before the failure stays cached.
			return null;
		}
		
		return drawableSL;
	}

	public static void recycleCache()
    {
		Collection values = drawableCache.values();
		for(Object obj : values) {
			if(obj instanceof BitmapDrawable) {
				Bitmap bmp = ((BitmapDrawable)obj).getBitmap();
				bmp.recycle();
			}
		}
        drawableCache.clear();
    }
}
