package com.belbelio.android.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;

import com.belbelio.android.R;
import com.belbelio.android.util.cache.ImageCache;
import com.belbelio.android.widget.BezelImageView;

import java.lang.ref.WeakReference;

/**
 * Loads image files into ImageViews on a background task, scaled and centre-cropped to the
 * configured size. The default bitmap is shown while loading and on failure. Results are cached in
 * memory by file path.
 */
public class ProfileImageCacher
{
	protected final Object	mPauseWorkLock	= new Object();
	protected boolean				mPauseWork		= false;

	private ImageCache mImageCache; // mImageCache to cache image
	private float mImageHeight, mImageWidth; // Image width and height

	public Context mContext;
	public final Bitmap	mDefaultBGBitmap; // Shown while the image is loading

	// Constructor
	public ProfileImageCacher(Context context, int imageSize)
	{
		mContext = context;
		mImageHeight = mImageWidth = imageSize;
		mDefaultBGBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.default_user_image);
	}

	/**
	 * Figure out the image sampling
	 * 
	 * @param options
	 * @param reqWidth
	 * @param reqHeight
	 * @return
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
	{
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		// Worked example: a 1000x800 image with a 100x100 request gives height ratio 8 and width
		// ratio 10, so the sample size is 8; 800000 / 64 = 12500 pixels is under the 20000 cap, so
		// it stays 8.
		int inSampleSize = 1;
		if (height > reqHeight || width > reqWidth)
		{
			// Calculate ratios of height and width to requested height and width
			final int heightRatio = Math.round((float)height / reqHeight);
			final int widthRatio = Math.round((float)width / reqWidth);
			// Choose the smallest ratio as inSampleSize value, this will guarantee
			// a final image with both dimensions larger than or equal to the
			// requested height and width.
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;

			// This offers some additional logic in case the image has a strange
			// aspect ratio. For example, a panorama may have a much larger
			// width than height. In these cases the total pixels might still
			// end up being too large. To deal with this, we keep increasing the
			// inSampleSize until the number of pixels is acceptable.
			final float totalPixels = width * height;

			// Anything more than 2x the requested pixels we'll sample down further
			final float totalReqPixelsCap = reqWidth * reqHeight * 2;

			// Each step divides the pixel count by the square of the sample size, so the loop
			// always ends.
			while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap)
			{
				inSampleSize++;
			}
		}
		return inSampleSize;
	}

	/**
	 * Returns true if the current work has been canceled or if there was no work in progress on this image view. Returns false if the work in
	 * progress deals with the same file path. The work is not stopped in that case.
	 */
	public static boolean cancelPotentialImageWork(String url, ImageView imageView)
	{
		final BitmapBGWorkerTask bitmapDownloaderTask = getBitmapImageWorkerTask(imageView);
		if (bitmapDownloaderTask != null)
		{
			final String bitmapUrl = bitmapDownloaderTask.mFilePath;
			// A pending task with no path or a different path is cancelled. A task for the same
			// path is left running and no second task is started.
			if ((bitmapUrl == null) || (!bitmapUrl.equals(url)))
			{
				bitmapDownloaderTask.cancel(true);
			}
			else
			{
				// The same file path is already being loaded.
				return false;
			}
		}
		return true;
	}

	/**
	 * @param imageView Any imageView
	 * @return Retrieve the currently active worker task (if any) associated with the imageView
	 */
	private static BitmapBGWorkerTask getBitmapImageWorkerTask(ImageView imageView)
	{
		if (imageView != null)
		{
			final Drawable drawable = imageView.getDrawable();
			// A view is linked to its pending task only through this drawable type; any other
			// drawable means no work is pending.
			if (drawable instanceof AsyncImageDrawable)
			{
				final AsyncImageDrawable downloadedDrawable = (AsyncImageDrawable)drawable;
				return downloadedDrawable.getBitmapWorkerTask();
			}
		}
		return null;
	}

	// Sets up the image cache used by this loader
	public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams)
	{
		mImageCache = ImageCache.getInstance(fragmentManager, cacheParams);
	}

	public float getImageHeight()
	{
		return mImageHeight;
	}

	public float getImageWidth()
	{
		return mImageWidth;
	}

	// Displays the image at the given file path in the ImageView
	public void loadImage(String url, ImageView imageView)
	{
		// A null path shows the default image without touching the cache or starting a task.
		if (url == null)
		{
			imageView.setImageBitmap(mDefaultBGBitmap);
			return;
		}

		Bitmap bitmap = null;
		if (mImageCache != null)
		{
			bitmap = mImageCache.getBitmapFromMemCache(url);
		}

		if (bitmap != null)
		{
			imageView.setImageBitmap(bitmap);
		}
		else
			if (cancelPotentialImageWork(url, imageView))
			{
				// The placeholder drawable must be on the view before execute(), or the task's
				// getAttachedImageView() would not find itself and would skip decoding.
				final BitmapBGWorkerTask task = new BitmapBGWorkerTask(imageView, url);
				final AsyncImageDrawable downloadedImage;
				downloadedImage = new AsyncImageDrawable(mContext.getResources(), mDefaultBGBitmap, task);
				imageView.setImageDrawable(downloadedImage);
				task.execute(url);
			}
	}

	// Sets image height and width. Used in calculating image sampling.
	public void setImageSize(int width, int height)
	{
		mImageWidth = width;
		mImageHeight = height;
	}

	// Pauses or resumes the background image work, e.g. while scrolling
	public void setPauseWork(boolean pauseWork)
	{
		synchronized (mPauseWorkLock)
		{
			mPauseWork = pauseWork;
			// Waiters are woken only on resume; each one re-checks the flag in its wait loop.
			if (!mPauseWork)
			{
				mPauseWorkLock.notifyAll();
			}
		}
	}

	/**
	 * Both links are weak: the view holds this drawable, the drawable points at the task, and the
	 * task points back at the view.
	 */
	private static class AsyncImageDrawable extends BitmapDrawable
	{
		private final WeakReference<BitmapBGWorkerTask>	bitmapWorkerTaskReference;

		public AsyncImageDrawable(Resources res, Bitmap bitmap, BitmapBGWorkerTask bitmapWorkerTask)
		{
			super(res, bitmap);
			bitmapWorkerTaskReference = new WeakReference<BitmapBGWorkerTask>(bitmapWorkerTask);
		}

		public BitmapBGWorkerTask getBitmapWorkerTask()
		{
			return bitmapWorkerTaskReference.get();
		}
	}

	private void setImageBitmap(BezelImageView imageView, Bitmap bitmap)
	{
		imageView.setImageBitmap(bitmap);
	}

	private class BitmapBGWorkerTask extends AsyncTask<Object, Void, Bitmap>
	{
		private final WeakReference<ImageView>	imageViewReference;
		private String													mFilePath;

		public BitmapBGWorkerTask(ImageView imageView, String filePath)
		{
			imageViewReference = new WeakReference<ImageView>(imageView);
			mFilePath = filePath;
		}

		private ImageView getAttachedImageView()
		{
			final ImageView imageView = imageViewReference.get();
			final BitmapBGWorkerTask bitmapWorkerTask = getBitmapImageWorkerTask(imageView);

			// The view may have been reused for another path since this task started. Only the
			// view still showing this task's placeholder is returned, so a stale result is never
			// set.
			if (this == bitmapWorkerTask)
			{
				return imageView;
			}

			return null;
		}

		@Override
		protected Bitmap doInBackground(Object... params)
		{
			synchronized (mPauseWorkLock)
			{
				// cancel(true) interrupts this thread; the swallowed interrupt brings the loop
				// back to the isCancelled() check, so a cancelled task stops waiting.
				while (mPauseWork && !isCancelled())
				{
					try
					{
						mPauseWorkLock.wait();
					}
					catch (final InterruptedException e)
					{

					}
				}
			}

			Bitmap bitmap = null;
			if (!isCancelled() && getAttachedImageView() != null)
			{
				final BitmapFactory.Options options = new BitmapFactory.Options();
				// A bounds-only decode allocates no pixels; it fills outWidth and outHeight.
				options.inJustDecodeBounds = true;

				// prepare scale of image to be decoded
				// get height and width of image
				BitmapFactory.decodeFile(mFilePath, options);
				int heightOfImage = options.outHeight;
				int widthOfImage = options.outWidth;

				// The target size keeps the aspect ratio and covers the configured box. Example:
				// 400x300 into 100x100 uses scale min(3, 4) = 3, giving 133x100; 50x40 scales up
				// by max(2, 2.5) = 2.5, giving 125x100.
				if (widthOfImage > mImageWidth && heightOfImage > mImageHeight)
				{
					// scale the image down towards the demanded height and width
					// scale is provided to indicate the factor by which the image is to be changed
					float scaleDownHeight = heightOfImage / mImageHeight;
					float scaleDownWidth = widthOfImage / mImageWidth;
					float scale = scaleDownHeight < scaleDownWidth ? scaleDownHeight : scaleDownWidth;
					widthOfImage = (int)(widthOfImage / scale);
					heightOfImage = (int)(heightOfImage / scale);
				}
				else if (widthOfImage < mImageWidth && heightOfImage < mImageHeight)
				{
					float scaleUpHeight = mImageHeight / heightOfImage;
					float scaleUpWidth = mImageWidth / widthOfImage;
					float scale = scaleUpHeight > scaleUpWidth ? scaleUpHeight : scaleUpWidth;
					widthOfImage = (int)(widthOfImage * scale);
					heightOfImage = (int)(heightOfImage * scale);
				}

				else
					if (widthOfImage < mImageWidth || heightOfImage < mImageHeight)
					{
						if (widthOfImage < mImageWidth)
						{
							float scaleFactorWidth = mImageWidth / widthOfImage;
							heightOfImage = (int)(heightOfImage * scaleFactorWidth);
							widthOfImage = (int)(widthOfImage * scaleFactorWidth);
						}
						else
						{
							if (heightOfImage < mImageHeight)
							{
								float scaleFactorHeight = mImageHeight / heightOfImage;
								widthOfImage = (int)(widthOfImage * scaleFactorHeight);
								heightOfImage = (int)(heightOfImage * scaleFactorHeight);
							}
						}
					}

				// if scale factor could not be generated due to lack of information
				if (widthOfImage == 0 || heightOfImage == 0)
					return null;

				// The sample size is worked out from the target size, so the decoded bitmap is not
				// much larger than needed.
				options.inSampleSize = calculateInSampleSize(options, widthOfImage, heightOfImage);
				options.inJustDecodeBounds = false; // Decode bitmap with inSampleSize set
				options.inPurgeable = true;
				options.inInputShareable = true;
				options.inTempStorage = new byte[16 * 1024];

				Bitmap curBitmap = null;
				try
				{
					curBitmap = BitmapFactory.decodeFile(mFilePath, options);
				}
				catch (OutOfMemoryError e)
				{
					e.printStackTrace();
				}

				try
				{
					bitmap = Bitmap.createBitmap(widthOfImage, heightOfImage, Bitmap.Config.ARGB_8888);
				}
				catch (OutOfMemoryError e)
				{
					e.printStackTrace();
				}

				// After the real decode, outWidth and outHeight hold the sampled size. Example: a
				// 400x300 image sampled by 2 gives 200x150, drawn at 133/200 by 100/150.
				float scaleWidth = (float)widthOfImage / options.outWidth;
				float scaleHeight = (float)heightOfImage / options.outHeight;

				float pivotPointX = widthOfImage / 2.0F;
				float pivotPointY = heightOfImage / 2.0F;

				Matrix matrix = new Matrix();
				matrix.setScale(scaleWidth, scaleHeight, pivotPointX, pivotPointY);
				if (null != bitmap && null != curBitmap)
				{
					Canvas canvas = new Canvas(bitmap);
					canvas.setMatrix(matrix);
					canvas.drawBitmap(curBitmap, pivotPointX - curBitmap.getWidth() / 2, pivotPointY - curBitmap.getHeight() / 2, new Paint(
							Paint.FILTER_BITMAP_FLAG));
				}
				else
					return null;

				// Crop the image
				if (bitmap.getHeight() > mImageHeight || bitmap.getWidth() > mImageWidth)
				{
					int startWidth = 0;
					int startHeight = 0;
					int width = bitmap.getWidth();
					int height = bitmap.getHeight();

					if (bitmap.getHeight() > mImageHeight)
					{
						startHeight = bitmap.getHeight() / 2 - (int)(mImageHeight / 2);
						height = (int)mImageHeight;
					}

					if (bitmap.getWidth() > mImageWidth)
					{
						startWidth = bitmap.getWidth() / 2 - (int)(mImageWidth / 2);
						width = (int)mImageWidth;
					}

					startWidth = startWidth < 0 ? 0 : startWidth;
					startHeight = startHeight < 0 ? 0 : startHeight;
					bitmap = Bitmap.createBitmap(bitmap, startWidth, startHeight, width, height);
				}
			}

			// Cache the decoded image to be used later
			if (null != bitmap && null != mImageCache)
			{
				mImageCache.addBitmapToCache(mFilePath, bitmap);
			}

			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap)
		{
			// A cancelled result is dropped, so a view still attached to this task gets the
			// default image.
			if (isCancelled())
			{
				bitmap = null;
			}

			final ImageView imageView = getAttachedImageView();

			if (null != bitmap && null != imageView)
			{
				imageView.setImageBitmap(bitmap);
			}
			else
				if (null == bitmap && null != imageView)
				{
					imageView.setImageBitmap(mDefaultBGBitmap);
				}
		}
	}
}
