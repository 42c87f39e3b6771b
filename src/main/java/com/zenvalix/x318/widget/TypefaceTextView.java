/*
 * A TextView that can take a font from app assets, named by the typefaceName XML attribute. Loaded
 * Typefaces are kept in one static map shared by all instances, so each font file is read from
 * assets at most once while the map is kept. clearCache drops the map, and getTypeface and the
 * constructor recreate it on demand before any lookup.
 */
package com.zenvalix.x318.widget;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.zenvalix.x318.R;

import java.util.HashMap;

public class TypefaceTextView extends TextView {
	/**
	 * Shared by every instance and by the static methods. It is null until first use and after
	 * clearCache.
	 */
	private static HashMap<String, Typeface> typefaceCache;
	
	public static void clearCache() {
		if(typefaceCache != null) {
			typefaceCache.clear();
			typefaceCache = null;
		}
	}
	
	/**
	 * Returns a cached Typeface, or loads and caches it. Unknown names return null.
	 */
	public static Typeface getTypeface(Context context, String typeface) {
        if (typefaceCache == null) {
            typefaceCache = new HashMap<String, Typeface>();
        }

        Typeface tf = typefaceCache.get(typeface);
        if (tf != null) {
            return tf;
        }

        tf = loadTypeface(context, typeface);
        return tf;
    }
	
	/**
	 * Matches four fixed names, ignoring case, and creates the Typeface from the asset file on its
	 * first request. Any other name returns null. typefaceCache must not be null here, and both
	 * callers ensure that.
	 */
	private static Typeface loadTypeface(Context context, String typeface) {
        AssetManager assetManager = context.getAssets();
		Typeface tf = null;
        if (typeface.equalsIgnoreCase("miui-light")) {
            tf = typefaceCache.get("miui-light");
            if(tf == null) {
                tf = Typeface.createFromAsset(assetManager, "fonts/MIUI/MIUI-Light.ttf");
                typefaceCache.put(typeface, tf);
            }
        }

        if (typeface.equalsIgnoreCase("miui-normal")) {
            tf = typefaceCache.get("miui-normal");
            if(tf == null){
                tf = Typeface.createFromAsset(assetManager, "fonts/MIUI/MIUI-Normal.ttf");
                typefaceCache.put(typeface, tf);
            }
        }

        if(typeface.equalsIgnoreCase("miui-bold")) {
            tf = typefaceCache.get("miui-bold");
            if(tf == null) {
                tf = Typeface.createFromAsset(assetManager, "fonts/MIUI/MIUI-Bold.ttf");
                typefaceCache.put(typeface, tf);
            }
        }

        if (typeface.equalsIgnoreCase("digifacewide")) {
            tf = typefaceCache.get("digifacewide");
            if(tf == null) {
                tf = Typeface.createFromAsset(assetManager, "fonts/digifacewide.ttf");
                typefaceCache.put(typeface, tf);
            }
        }

        return tf;
	}
	
	public TypefaceTextView(Context context) {
		this(context, null);
	}

	public TypefaceTextView(Context context, AttributeSet attrs){
        this(context, attrs, 0);
    }
	
	public TypefaceTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The map may have been dropped by clearCache after an earlier instance was created.
        if (typefaceCache == null) {
            typefaceCache = new HashMap<String, Typeface>();
        }

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.TypefaceTextView, 0, 0);

        // Without a typeface name, the view keeps its default typeface. The TypedArray is recycled
        // on both paths.
        String typefaceName = ta.getString(R.styleable.TypefaceTextView_typefaceName);
        if (typefaceName == null) {
            ta.recycle();
            return;
        }

        Typeface tf = loadTypeface(context, typefaceName);
        // An unknown name gives null, and the view then keeps its default typeface.
        if (tf != null) {
            setTypeface(tf);
        }

        ta.recycle();
    }
}
