package com.jv.falcon.pro.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Loads bitmaps into image views off the UI thread, sharing one byte-bounded LRU memory cache
 * across all instances; each view's tag holds the key it currently expects, so late results for a
 * reused view are dropped.
 */
public class ImageLoader {
	private static final String TAG = "ImageLoader";
	
	//context
	private Context mContext;
	
	//variables for Memory Cache
	private static LruCache<String, Bitmap> mMemoryCache;	

	//Singleton Instance
	private static ImageLoader imgLoaderInstance = null;

	public ImageLoader(Context c) {
		mContext=c;
		initCache(c);
	}

	public static ImageLoader getInstance(Context c) {
		// The first context passed is kept for as long as the singleton lives; later calls return
		// that same instance and ignore their argument.
		if (imgLoaderInstance==null) {
			imgLoaderInstance = new ImageLoader(c);
		}
		return imgLoaderInstance;		
	}
	
	public static void initCache(final Context c) {
		//MEMORY CACHE
		final int memClass = ((ActivityManager) c.getSystemService(
				Context.ACTIVITY_SERVICE)).getMemoryClass();
		// Use 1/8th of the available memory for this memory cache.
		final int cacheSize = 1024 * 1024 * memClass / 8;

		// The cache is static and built only once, so the memory class of the first context
		// decides its size for the life of the process.
		if (mMemoryCache==null) {
			mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
				@Override
				protected int sizeOf(String key, Bitmap bitmap) {
					//The cache size will be measured in bytes rather than number of items.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
						return bitmap.getByteCount();
					} else {
						return (bitmap.getRowBytes() * bitmap.getHeight()); //pre HONEYCOMB_MR1
					}
				}

				@Override
				protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
					super.entryRemoved(evicted, key, oldValue, newValue);
				}

			};

		}


	}

	public void addBitmapToMemoryCache(String key, Bitmap drawable) {
		synchronized (mMemoryCache ) {
			// The check and the put run under the same lock, so when two tasks finish for the same
			// key, the first bitmap stored stays.
			if (getBitmapFromMemCache(key)==null) {		
				mMemoryCache.put(key, drawable);
			}
		} //mMemoryCache
	}
	
	public Bitmap getBitmapFromMemCache(String key)	{
		return mMemoryCache.get(key);
	}
	
	/**
	 * load bitmap from the memory cache, or download it from the given url
	 * @param imageView
	 * @param fileUrl
	 */
	public void loadBitmapFromURL(ImageView imageView, String fileUrl, int reqWidth, int reqHeight, int defaultResId, OnLoadCompleteListener listener){
		// The tag must be set before any cache lookup or task start, because the tasks compare
		// against it to decide whether their result still belongs to this view.
		imageView.setTag(fileUrl);
		Bitmap b = getBitmapFromMemCache(fileUrl);
		if (b!=null) {
			//found in memory cache...
			imageView.setScaleType(ScaleType.CENTER_CROP);
			imageView.setImageBitmap(b);
			if (listener!=null)
				listener.onLoadCompleted();
		} else {
			// The placeholder is shown with CENTER while the download runs; on success the task
			// switches the view to CENTER_CROP.
			if(defaultResId > 0){
				imageView.setScaleType(ScaleType.CENTER);
				imageView.setImageResource(defaultResId);
			}
			BitmapDownloaderTask task = new BitmapDownloaderTask(imageView, reqWidth, reqHeight, defaultResId, listener);
			try{
				// From API 11 on, execute() runs tasks one after another, so the thread pool is
				// named to let several images load in parallel.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fileUrl);
				} else {
					task.execute(fileUrl); //older version
				}
			}catch(Exception e){
				Log.e("Falcon", "error ImageLoader", e);
				if (listener!=null)
					listener.onLoadFailed();
			}		
		}
	
	}
	
	public void loadBitmapFromURL(ZoomableImageView imageView, String fileUrl, int reqWidth, int reqHeight, int defaultResId, OnLoadCompleteListener listener){

		imageView.setTag(fileUrl);
		final Bitmap b = getBitmapFromMemCache(fileUrl);
		if (b!=null) {				
			// The bitmap is applied after a 100 ms delay, so the listener below fires before the
			// image is actually on screen.
			imageView.postDelayed(new Runnable() {				
				@Override
				public void run() {					
					imageView.setImageBitmap(b);										
				}
			}, 100);
			if (listener!=null)
				listener.onLoadCompleted();
		} else {
			ZoomableBitmapDownloaderTask task = new ZoomableBitmapDownloaderTask(imageView, reqWidth, reqHeight, defaultResId, listener);
			try{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fileUrl);
				} else {
					task.execute(fileUrl); //older version
				}
			}catch(Exception e){
				Log.e("Falcon", "error ImageLoader", e);
				if (listener!=null)
					listener.onLoadFailed();
			}		
		}
		
	}
	
	/**
	 * using this if you save the bitmap file to the cache (FileCache) and then you can load it back
	 * @param imageView
	 * @param fileName
	 * @param reqWidth
	 * @param reqHeight
	 * @param listener
	 */
	public void loadBitmapFromFileCache(ImageView imageView, String fileName, int reqWidth, int reqHeight, int defaultResId, OnLoadCompleteListener listener){
		// The scale type is set up front, so a cached hit and a later decoded result both show as
		// CENTER_CROP.
		imageView.setTag(fileName);
		imageView.setScaleType(ScaleType.CENTER_CROP);
		Bitmap b = getBitmapFromMemCache(fileName);
		if (b!=null) {
			imageView.setImageBitmap(b);
			if (listener!=null)
				listener.onLoadCompleted();
		} else {
			BitmapFromFileWorkerTask task = new BitmapFromFileWorkerTask(imageView, reqWidth, reqHeight, defaultResId, listener);
			try{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { 
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fileName);
				} else {
					task.execute(fileName); //older version
				}
			}catch(Exception e){
				Log.e("Falcon", "error ImageLoader", e);
				if (listener!=null)
					listener.onLoadFailed();
			}		
		}

	}

	/**
	 * load bitmap that comes with your application
	 * @param imageView
	 * @param resourceId
	 */
	public void loadBitmapResource(ImageView imageView, int resourceId, int reqWidth, int reqHeight){		
		imageView.setTag(resourceId);
		imageView.setScaleType(ScaleType.CENTER_CROP);
		BitmapFromResourceWorkerTask task = new BitmapFromResourceWorkerTask(imageView, reqWidth, reqHeight);
		try{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, resourceId);
			} else {
				task.execute(resourceId); //older version
			}
		}catch(Exception e){
			Log.e("Falcon", "error ImageLoader", e);
		}

	}





	/**
	 * 	downloads the image, sampling it down when it is much wider than reqWidth
	 */
	private static Bitmap downloadBitmap(String url, int reqWidth, int reqHeight) {		
		BitmapFactory.Options bmpFactoryOptions;
		int widthRatio, heightRatio;
		InputStream is = null;
		try {			
			URL aURL = new URL(url);
			URLConnection conn = aURL.openConnection();
			is = conn.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);
			//first download the image 
			
			//decode just the bounds
			bmpFactoryOptions= new BitmapFactory.Options();
			bmpFactoryOptions.inJustDecodeBounds = true;		
			BitmapFactory.decodeStream(bis, null, bmpFactoryOptions);		

			//see if we need to sample the bitmap
			widthRatio=1;
			heightRatio=1;
			if (reqWidth>0) {
				// Only width drives sampling, and only when the image is more than 100 px wider
				// than requested; for example, outWidth 1000 with reqWidth 300 gives ceil(3.33) =
				// 4, while 380 against 300 is left at full size.
				if ((bmpFactoryOptions.outWidth-reqWidth)>100) {
					//the original image wider for more than 100px
					widthRatio = (int)Math.ceil((float)bmpFactoryOptions.outWidth/(float)reqWidth);
				}
			}
			// heightRatio is never raised above 1 here, so in practice the width ratio is the one
			// used.
			if ((heightRatio>1) || (widthRatio>1)) {	
				/*if resizing, using larger ratio*/
				if (heightRatio>widthRatio) {
					bmpFactoryOptions.inSampleSize = heightRatio;
				} else { 
					bmpFactoryOptions.inSampleSize = widthRatio;
				}						  
			}
		
			// The bounds pass has consumed the stream, so a second connection is opened to decode
			// the pixels with the chosen inSampleSize.
			is.close();
			bis.close();

			// create second InputStream - it will be resampled
			conn = aURL.openConnection();
			conn.setUseCaches(true);
			is = conn.getInputStream();
			bis = new BufferedInputStream(is);			
			bmpFactoryOptions.inJustDecodeBounds = false;		
			final Bitmap bitmap1 = BitmapFactory.decodeStream(bis, null, bmpFactoryOptions);
			
			is.close();
			bis.close();

			return bitmap1;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();

		} catch (Exception e) {
			e.printStackTrace();
		}catch (OutOfMemoryError e){
			// Out of memory is swallowed and the method falls through to return null, so callers
			// see it as a plain load failure.
			System.gc();
		} finally {
			// A failed read or decode leaves the open stream to be closed here.
			try {
				if (is!=null) is.close();
			} catch (IOException e) {
			}
		}

		return null;
	}

	public Bitmap decodeSampledBitmapFromResource(final int resourceId, final int reqWidth, final int reqHeight) {		
		Bitmap bitmap = null;
		//decode to get the image size
		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();			
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(mContext.getResources(), resourceId, options);

		//sample to new size
		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		try {
			bitmap = BitmapFactory.decodeResource(mContext.getResources(), resourceId, options);
		}catch (Exception e) {
			Log.e(TAG, "decodeSampledBitmapFromResource#Exception :: "+ resourceId);
		} catch (OutOfMemoryError e) {			
			Log.e(TAG, "OutOfMemoryError :: "+ resourceId);
			System.gc();
		}	
		
		return bitmap;
	}

	public Bitmap decodeSampledBitmapFromFile(FileInputStream fis, final String fileName, int reqWidth, int reqHeight) {
		Bitmap bitmap = null;
		final BitmapFactory.Options options = new BitmapFactory.Options();			
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(fis, null, options);

		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		// A fresh stream is opened because the bounds decode already read fis to the end.
		try (FileInputStream pixels = new FileInputStream(new File(fileName))) {
			bitmap = BitmapFactory.decodeStream(pixels, null, options);
			
		}catch (IOException e) {
			Log.e(TAG, "IOException :: "+ fileName);
		} catch (OutOfMemoryError e) {			
			Log.e(TAG, "OutOfMemoryError :: "+ fileName);
			System.gc();
		}	
		
		return bitmap;		
	}
	public int calculateInSampleSize(final BitmapFactory.Options options, final int reqWidth, final int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// The ratio uses the shorter side; for example, an 800x600 image with reqHeight 200 gives
		// round(600/200) = 3. A requested size of 0 is never divided by: the other side is used.
		if ((reqHeight>0 && height > reqHeight) || (reqWidth > 0 && width > reqWidth)) {
			if (reqWidth <= 0 || (width > height && reqHeight > 0)) {
				inSampleSize = Math.round((float)height / (float)reqHeight);
			} else {
				inSampleSize = Math.round((float)width / (float)reqWidth);
			}
		}
		return inSampleSize;
	}	
	
	/**
	 * download bitmap (and save cache)
	 */

	protected class BitmapDownloaderTask extends AsyncTask<String, Void, Bitmap> {
		private String url;
		/**
		 * The view is held weakly so a pending download does not keep a detached view or its
		 * activity alive.
		 */
		private final WeakReference<ImageView> imageViewReference;
		private Context mContext;
		private int defaultResId = 0;
		private OnLoadCompleteListener mListener = null;
		private int width;
		private int height;
		private ImageView.ScaleType mScaleType;

		public BitmapDownloaderTask(ImageView imageView) {
			width = imageView.getWidth();
			height = imageView.getHeight();
			mContext = imageView.getContext();
			imageViewReference = new WeakReference<ImageView>(imageView);
			//changing default scale type (default is 'CENTER')
			mScaleType = ScaleType.CENTER_CROP;
		}

		/**
		 * Non-positive sizes fall back to the view's current size, which is 0 if the view has not
		 * been laid out yet.
		 */
		public BitmapDownloaderTask(ImageView imageView, int reqWidth, int reqHeight, int defaultResId, OnLoadCompleteListener listener) {						
			mListener = listener;
			if (defaultResId > 0) {
				this.defaultResId = defaultResId;
			}
			
			// A width of 0 reaches downloadBitmap, which then skips sampling entirely.
			if (reqWidth > 0) {
				width = reqWidth;
			} else {
				width = imageView.getWidth();
			}
			if (reqHeight > 0) {				
				height = reqHeight;
			} else {
				height = imageView.getHeight();
			}
			
			mContext = imageView.getContext();
			imageViewReference = new WeakReference<ImageView>(imageView);
			//changing default scale type (default is 'CENTER')
			mScaleType = ScaleType.CENTER_CROP;
		}

		/**
		 * Actual download method.
		 */
		@Override
		protected Bitmap doInBackground(String... params) {
			url = params[0];
			// This runs on a worker thread; the cache put is synchronized, so several tasks can
			// store results at once.
			Bitmap bmp = downloadBitmap(url, width, height);
			if (bmp!=null) {
				//add bitmap to cache
				addBitmapToMemoryCache(url, bmp);				
			}
			return bmp;
		}

		/**
		 * Once the image is downloaded, associates it to the imageView
		 */
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// A cancelled task shows nothing, although doInBackground has already put its bitmap
			// into the memory cache.
			if(isCancelled()){
				bitmap=null;
			} else {
                if (bitmap==null) {
                	if (mListener!=null) {
                		mListener.onLoadFailed();
                		// The method returns early only when a listener exists; without one it
                		// falls through, and the null bitmap makes the block below do nothing.
                		return; 
                	}
                }
            }
						
			if (imageViewReference != null && bitmap!=null) {
				ImageView imageView = imageViewReference.get();
				
				if (imageView != null) {
					// The view may have been handed a different URL since this task started, as
					// with recycled list rows; only the key set last by loadBitmapFromURL may
					// paint it.
					if (imageView.getTag().equals(url)) {
						try {
							Animation fadeInAnimation = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in);
							imageView.setImageBitmap(bitmap);
							imageView.setScaleType(mScaleType);
							imageView.startAnimation(fadeInAnimation);
							
							if (mListener!=null) mListener.onLoadCompleted();
							
						}catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	/**
	 * used for loading image from file cache ==> onPostExecute will set the bitmap to image view
	 */
	private class BitmapFromFileWorkerTask extends AsyncTask<String, Integer, Bitmap> {

		private OnLoadCompleteListener mListener;
		private int mWidth;
		private int mHeight;
		private int mDefaultResId;
		private String fileName;

		private final WeakReference<ImageView> imageViewReference;
		private Context mContext;
		Animation fadeInAnimation;
		

		public BitmapFromFileWorkerTask(ImageView imageView, int width, int height, int defaultResId, OnLoadCompleteListener listener) {
			mListener = listener;
			if (defaultResId > 0) {
				this.mDefaultResId = defaultResId;
			}
			if (width > 0)
				mWidth= width;
			else 
				mWidth= imageView.getWidth();
			
			if (height > 0)
				mHeight= height;
			else
				mHeight= imageView.getHeight();
			
			// Use a WeakReference to ensure the ImageView can be garbage collected
			imageViewReference = new WeakReference<ImageView>(imageView);
			mContext = imageView.getContext();
			fadeInAnimation = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in);
		}

		// Decode image in background.
		@Override
		protected Bitmap doInBackground(String... params) {
			fileName = params[0];
			try (FileInputStream fis = new FileInputStream(new File(fileName))) {
				Bitmap bitmap = decodeSampledBitmapFromFile(fis, fileName, mWidth, mHeight);
				if (bitmap!=null) {
					//add bitmap to cache
					addBitmapToMemoryCache(fileName, bitmap);
				}
				return bitmap;
			} catch (Exception e) {
				Log.e(TAG, "Error creating bitmap from cached file",e);			
			} catch (OutOfMemoryError e){
				Log.e(TAG, "OOM while creating bitmap from file");
				System.gc();
			}
			return null;
		}		

		// Once complete, see if ImageView is still around and set bitmap.
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (isCancelled()) {
				bitmap = null;
			} else if (bitmap==null) {
				// On failure the default resource replaces the view's content, but only if the
				// view still expects this file.
				if (mDefaultResId>0) {
					//loading gagal dan diupdate ke Failed Icon instead
					final ImageView imageView = imageViewReference.get();
					if (imageView != null) {
						if (imageView.getTag().equals(fileName)) {
							imageView.setImageResource(mDefaultResId);
							imageView.setVisibility(View.VISIBLE);
							imageView.startAnimation(fadeInAnimation);
						}
					}
				} 
				if (mListener!=null) {
					mListener.onLoadFailed();
					return; 
				}			
			}
			//set bitmap
			if (imageViewReference != null && bitmap!=null) {
				final ImageView imageView = imageViewReference.get();
				if (imageView != null) {
					if (imageView.getTag().equals(fileName)) {
						imageView.setImageBitmap(bitmap);
						imageView.setVisibility(View.VISIBLE);
						imageView.startAnimation(fadeInAnimation);
					}
				}
			}
		}

	}

	private class BitmapFromResourceWorkerTask extends AsyncTask<Integer, Integer, Bitmap> {

		private int resId;
		private int mWidth;
		private int mHeight;
		private final WeakReference<ImageView> imageViewReference;
		private Context mContext;
		Animation fadeInAnimation;

		public BitmapFromResourceWorkerTask(ImageView imageView, int width, int height) {
			// Use a WeakReference to ensure the ImageView can be garbage collected
			imageViewReference = new WeakReference<ImageView>(imageView);
			mContext = imageView.getContext();
			this.mWidth = width;
			this.mHeight = height;
			fadeInAnimation = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in);
		}

		// Decode image in background.
		@Override
		protected Bitmap doInBackground(Integer... params) {
			resId = params[0];
			Log.v("Falcon", "# BitmapFromResourceWorkerTask : doInBackground");				
			Bitmap bitmap = null;
			
			try {
				bitmap = decodeSampledBitmapFromResource(resId, mWidth, mHeight);				
			} catch (Exception e) {
				Log.e(TAG, "Error creating bitmap from cached file",e);			
			} catch (OutOfMemoryError e){
				Log.e(TAG, "OOM while creating bitmap from file");
				System.gc();
			}
			return bitmap;
		}

		// Once complete, see if ImageView is still around and set bitmap.
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			Log.v("Falcon", "# BitmapFromResourceWorkerTask : onPostExecute");			
			if (imageViewReference != null && bitmap!=null) {
				final ImageView imageView = imageViewReference.get();
				if (imageView != null) {
					// As with the URL and file tasks, only the key set last by loadBitmapResource
					// may paint the view.
					if (imageView.getTag().equals(resId)) {
						imageView.setImageBitmap(bitmap);
						imageView.setVisibility(View.VISIBLE);
						imageView.startAnimation(fadeInAnimation);								
					}
				}
			}
		}
	} //private class BitmapFromResourceWorkerTask
	
	/**
	 * work the same as BitmapDownloaderTask, but designed for ZoomableImageView
	 */
	protected class ZoomableBitmapDownloaderTask extends AsyncTask<String, Void, Bitmap> {
		private String url;
		private final WeakReference<ZoomableImageView> imageViewReference;
		private Context mContext;
		private int defaultResId = 0;
		private OnLoadCompleteListener mListener = null;
		
		private int width;
		private int height;
		private ImageView.ScaleType mScaleType;

		public ZoomableBitmapDownloaderTask(ZoomableImageView imageView, int reqWidth, int reqHeight, int defaultResId, OnLoadCompleteListener listener) {						
			mListener = listener;
			if (defaultResId > 0) {
				this.defaultResId = defaultResId;
			}
			
			if (reqWidth > 0) {
				width = reqWidth;
			} else {
				width = imageView.getWidth();
			}
			if (reqHeight > 0) {				
				height = reqHeight;
			} else {
				height = imageView.getHeight();
			}
			
			mContext = imageView.getContext();
			imageViewReference = new WeakReference<ZoomableImageView>(imageView);
			//changing default scale type (default is 'CENTER')
			mScaleType = ScaleType.CENTER_CROP;
		}

		/**
		 * Actual download method.
		 */
		@Override
		protected Bitmap doInBackground(String... params) {
			url = params[0];
			Bitmap bmp = downloadBitmap(url, width, height);
			if (bmp!=null) {
				//add bitmap to cache
				addBitmapToMemoryCache(url, bmp);				
			}
			return bmp;
		}

		/**
		 * Once the image is downloaded, associates it to the imageView
		 */
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// Same rules as BitmapDownloaderTask, except that the scale type is never applied to
			// the zoomable view.
			if(isCancelled()){
				bitmap=null;
			} else {
                if (bitmap==null) {
                	if (mListener!=null) {
                		mListener.onLoadFailed();
                		return; 
                	}
                }
            }
						
			if (imageViewReference != null && bitmap!=null) {
				ZoomableImageView imageView = imageViewReference.get();
				
				if (imageView != null) {
					if (imageView.getTag().equals(url)) {
						try {
							Animation fadeInAnimation = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in);
							imageView.setImageBitmap(bitmap);
							imageView.startAnimation(fadeInAnimation);
							
							if (mListener!=null) mListener.onLoadCompleted();
							
						}catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}


	/**
	 * Callbacks run on the UI thread; onLoadFailed is called only when the load produced no bitmap
	 * and the task was not cancelled.
	 */
	public interface OnLoadCompleteListener {
		public void onLoadCompleted();
		public void onLoadFailed();
	}
		
}
