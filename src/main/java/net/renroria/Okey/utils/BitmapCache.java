package net.renroria.Okey.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.Iterator;
import java.util.LinkedHashMap;

/** <p>
 *  Keeps reference to bitmaps for not loading them to memory and again.
 *  References are kept in weak way using SoftReference.
 *  </p>
 *  */
public class BitmapCache {
	/** for logging purposes */
	private static final String TAG = BitmapCache.class.getSimpleName();
	
	/** initial capacity of LinkedHashMap of bitmaps cache */
	private static final int BITMAP_CACHE_INITCAPACITY = 48;
	
	/** max capacity of LinkedHashMap of bitmaps cache */
	private static final int BITMAP_CACHE_MAX_CAPACITY = 96;
	
	
	/** this LinkedHashMap stores the references of bitmaps
	 *  in other words, HashTable for reference to already loaded bitmaps
	 *  so once loaded, they are not loaded again. */
	private static LinkedHashMap<String, SoftReference<Bitmap>> bitmapsCache = 
			new LinkedHashMap<String, SoftReference<Bitmap>>(BITMAP_CACHE_INITCAPACITY); 
	
	
	/** completely clears Bitmap cache */
	public static void clearBitmapCache() {
		synchronized (bitmapsCache) {
			bitmapsCache.clear();
		}
	}
	
	/** gets a bitmap from cache if it was already loaded.
	 * @param uri string which uniquely identifies the bitmap
	 * @return bitmap if it was already loaded and stored in cache, null otherwise. */
	public static Bitmap getBitmap(String uri) {
		if(uri != null) {
			synchronized (bitmapsCache) {
				SoftReference<Bitmap> softrefBitmap = bitmapsCache.get(uri);
				
				if(softrefBitmap != null)
					return softrefBitmap.get();
			}
		}
		return null;
	}
	
	/** put the bitmap with its uniquely identifying name to cache 
	 *  @param keyName		Uniquely identifying name of the bitmap. 
	 *  @param bitmap 	loaded image for storing in cache. */
	public static void putBitmap(String keyName, Bitmap bitmap) {
		synchronized (bitmapsCache) {			
			// Trimming runs before the insert, so the entry being added can never be the one
			// evicted.
			checkCapacity();
			bitmapsCache.put(keyName, new SoftReference<Bitmap>(bitmap));
		}
	}


	/** when the cache reaches its max capacity, drops the oldest entries down to the initial capacity */
	private static void checkCapacity() {		
		int size = bitmapsCache.size();
		try{
			// Once the map holds 96 entries, keys are dropped from the head in insertion order
			// until 48 remain. get does not reorder this map, so the oldest put goes first, not
			// the least used. Trimming therefore runs once per 48 new keys, not on every put.
			if(size >= BITMAP_CACHE_MAX_CAPACITY){
				Iterator<String> iterator = bitmapsCache.keySet().iterator();
				while(iterator.hasNext() && bitmapsCache.size() > BITMAP_CACHE_INITCAPACITY){
					iterator.next();
					iterator.remove();
				}
			}
		} catch(Exception e){
			
		}
	}
	
	/**
	 * Remove a bitmap from the cache
	 * @param uriBitmapCache Unique bitmap identification
	 */
	public static void removeBitmap(final String uriBitmapCache) {
		synchronized (bitmapsCache) {
			bitmapsCache.remove(uriBitmapCache);
		}
	}
	
	/**
	 * decodes a file into Bitmap from path
	 * and puts to cache. If it's already cached then doesn't do anything.
	 * @param fileUri path of the file according to Uri.toString() contents
	 * 	<strong> if it's a path then it won't work. </strong>
	 *  If that's the case, use the overload with File argument 
	 * */
	public static void putBitmapFromFile(String fileUri) {
		Bitmap bitmapCached = getBitmap(fileUri);
				
		if(bitmapCached == null) {
			bitmapCached = BitmapFactory.decodeFile(Uri.parse(fileUri).getPath());
		
			// When decoding fails, a reference to null is stored. getBitmap reports that as not
			// cached, so the next call decodes again.
			putBitmap(fileUri, bitmapCached);
		}
	}
	
	/**
	 * decodes a file into Bitmap from path
	 * and puts to cache. If it's already cached then doesn't do anything.
	 * @param keyReference uniquely identifying key of the bitmap for SoftReference cache
	 * @param fileToDecode to decode bitmap from
	 * */
	public static void putBitmapFromFile(String keyReference, File fileToDecode) {
		Bitmap bitmapCached = getBitmap(keyReference);
						
		if(bitmapCached == null) {			
			bitmapCached = BitmapFactory.decodeFile(fileToDecode.getAbsolutePath());
		
			putBitmap(keyReference, bitmapCached);
		}
	}
	
	/** loads a bitmap from cache if it was already loaded. If not, decodes it from resources and then puts it to cache 
	 * @param uriToStoreInCache uniquely identifying name/uri of bitmap to be cached. this uri should be unique for uniquely identifying resources
	 * @return	loaded bitmap
	 */
	public static Bitmap loadAndCacheBitmap(Resources res, int resId, String uriToStoreInCache) {
		// The lookup and the store take the lock separately. Two callers may both decode the same
		// key, and the later store replaces the earlier one.
		Bitmap bitmapCached = getBitmap(uriToStoreInCache);
				
		if(bitmapCached == null) {
			bitmapCached = BitmapFactory.decodeResource(res, resId);
			putBitmap(uriToStoreInCache, bitmapCached);
		}
		
		return bitmapCached;
	}
}
