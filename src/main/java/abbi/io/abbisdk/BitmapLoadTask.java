/*
 * Decodes an image from the app's private file storage on a background thread and passes it to an
 * ImageCache.BitmapCallback on the main thread. One execute argument means a full-size decode.
 * Three arguments (path, width, height) mean a subsampled decode that first reads the bounds and
 * checks free memory. Any null outcome makes onPostExecute start an ImageDownloadTask on the
 * network executor instead of calling the listener; that covers a released Context, a failed
 * decode, an exception or low memory.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.api.ApiManager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.FileInputStream;
import java.lang.ref.WeakReference;

public class BitmapLoadTask extends AsyncTask<String,Void, Bitmap>
{
	/**
	 * Held weakly so a pending task does not keep the Context alive; both load paths return null
	 * once it is collected.
	 */
	public final WeakReference<Context> contextRef;
	public final String cacheKey;
	public final String fileName;
	public final ImageCache.BitmapCallback listener;
	
	public BitmapLoadTask(Context context, String cacheKey, String fileName, ImageCache.BitmapCallback listener)
	{
		this.contextRef = new WeakReference<>(context);
		this.cacheKey = cacheKey;
		this.fileName = fileName;
		this.listener = listener;
	}
	
	@Override
	public Bitmap doInBackground(String... params)
	{
		try
		{
			if(contextRef!=null && contextRef.get() != null)
			{
				final String filePath = params[0];
					// With more than one argument, width and height must sit at indexes 1 and 2; a
					// missing or non-numeric value throws, is caught below, and the null result
					// leads to a download.
					return  params.length == 1?
							loadBitmap(filePath):
							loadScaledBitmap(filePath, Integer.parseInt(params[1]), Integer.parseInt(params[2]));
			}
			
			
						
		}catch (Exception e)
		{
			SynoTorLog.error(ABBI$$ExternalSyntheticOutline1.m(e, ABBI$$ExternalSyntheticOutline2.m("failed to get ImageBitmap ")));
		}
		
		return null;
		
	}
	
	@Override
	public void onPostExecute(Bitmap ret)
	{
		super.onPostExecute(ret);
		try
		{
			// The listener only ever receives a decoded bitmap from here, never null.
			if(ret != null)
			{
				if(listener != null)
				{
					listener.onBitmapLoaded(fileName, ret);
				}
			}
			else
			{
				// Downlaod and pass loaded image
				new ImageDownloadTask(listener, fileName).executeOnExecutor(TaskExecutors.networkExecutor, cacheKey, fileName, ApiManager.getInstance().apiClient.currentApiUrl);
			}
			
		}catch (Exception e)
		{
			SynoTorLog.error(ABBI$$ExternalSyntheticOutline1.m(e, ABBI$$ExternalSyntheticOutline2.m("failed to set bitmap ")));
		}
	}
	


	public final Bitmap loadBitmap(String fName)
	{

		FileInputStream fis = null;
		try
		{
			if(contextRef.get() == null)
				return null;

			Bitmap bMapImage ;
			fis = contextRef.get().openFileInput(fName);
			bMapImage = BitmapFactory.decodeStream(fis);
			fis.close();
			return  bMapImage;

		}catch (Exception e)
		{
			SynoTorLog.error(b0$$ExternalSyntheticOutline0.m(e,f$$ExternalSyntheticOutline0.m("===ERR getImageBitmapFromDisk " , fName ," , err ")));

		}

		return null;
	}

	public final Bitmap loadScaledBitmap(String fName, int width, int height)
	{
		FileInputStream fis = null;
		try  {

			if(contextRef.get() == null)
				return null;

			Bitmap bMapImage = null;

			// Get reference to the input stream
			FileInputStream matBounds = contextRef.get().openFileInput(fName);

			// Extract real size of image from file
			final BitmapFactory.Options opts = new BitmapFactory.Options();
			// With inJustDecodeBounds set, the decode only fills outWidth and outHeight; it
			// consumes the stream, so the file is reopened further down for the real decode.
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(matBounds, null, opts);

			BitmapFactory.Options options = new BitmapFactory.Options();

			final int outHeight = opts.outHeight;
			final int outWidth = opts.outWidth;
			int inSampleSize = 1;

		// Example: a 2000x1000 image with width 400 and height 200 gives halves of 1000 and 500.
		// The loop doubles 1 to 2 (500>=200, 1000>=400), then 2 to 4 (250>=200, 500>=400), and
		// stops at 125<200, so inSampleSize is 4 and the result is 500x250.
		if (outHeight > height || outWidth > width) {
			final int halfHeight = outHeight / 2;
			final int halfWidth = outWidth / 2;

			// Calculate the largest inSampleSize value that is a power of 2 and keeps both
			// height and width larger than the requested height and width.
			while ((halfHeight / inSampleSize) >= height && (halfWidth / inSampleSize) >=  width) {
				inSampleSize *= 2;
			}
		}
		// The estimate uses 4 bytes per pixel: 2000x1000x4 / (4x4) = 500,000 for the example above.
		if(!WindowViewUtils.hasFreeMemory((double)(opts.outWidth * opts.outHeight * 4) / ((double) inSampleSize * inSampleSize))) {
			SynoTorLog.error("Not enough memory for loading image!");
			matBounds.close();
			// This null, like every other failure, makes onPostExecute fall back to downloading
			// the image.
			return null;
		}
			options.inSampleSize = inSampleSize;

		matBounds.close();

			// Decode bitmap with inSampleSize set
			options.inJustDecodeBounds = false;


			fis = contextRef.get().openFileInput(fName);
			bMapImage= BitmapFactory.decodeStream(fis, null, options);

			fis.close();
			return  bMapImage;

		}catch (Exception e)
		{
			SynoTorLog.error(b0$$ExternalSyntheticOutline0.m(e,f$$ExternalSyntheticOutline0.m("===ERR getImageBitmapFromDiskWithReqSize " , fName ," , err ")));

		}

		return null;
	}
	

}
