/*
 * Keeps drawables in memory by string key through soft references, so the garbage collector may
 * reclaim them. Lookups drop keys whose drawable is gone, and adds evict the oldest-inserted key
 * once the map is over size.
 */
package com.bratero.crunch.crunchshare.twitter;

import android.graphics.drawable.BitmapDrawable;

import java.lang.ref.SoftReference;
import java.util.LinkedHashMap;

public class ImageCache {

	private LinkedHashMap<String, SoftReference<BitmapDrawable>> mCache = new LinkedHashMap<String, SoftReference<BitmapDrawable>>();
	
	public static final int CACHE_SIZE = 40;
	
	public BitmapDrawable getBitmapFromMemCache(String data) {
		BitmapDrawable res = null;
		if(mCache.containsKey(data)) {
			res = mCache.get(data).get();
			if(res == null) {
				mCache.remove(data);
			}
		}
		
		return res;
	}
	
	/**
	 * Adds this bitmap to the cache.
	 * 
	 * @param bitmap The bitmap to cache.
	 */
	public void addBitmapToCache(String data, BitmapDrawable bitmap) {
		// Eviction starts only when more than CACHE_SIZE entries exist. Adding a new key at 41
		// entries evicts one first, so the map stays at 41.
		if (mCache.size() > CACHE_SIZE && !mCache.containsKey(data)) {
			String key = mCache.keySet().iterator().next();
			mCache.remove(key);
			
		}

		mCache.put(data, new SoftReference<BitmapDrawable>(bitmap));
	}
}
