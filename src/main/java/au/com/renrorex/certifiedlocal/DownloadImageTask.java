/*
 * Fetches the bitmap at the first URL argument on the AsyncTask worker thread and hands it to
 * onPostExecute on the UI thread. Any failure is logged and yields null.
 */
package au.com.renrorex.certifiedlocal;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * Downloads one image and shows it in the given ImageView. On failure the view is left as it is.
 */
public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
	ImageView bmImage;

	public DownloadImageTask(ImageView bmImage) {
		this.bmImage = bmImage;
	}

	protected Bitmap doInBackground(String... urls) {
		Bitmap bitmap = null;
		try {
			InputStream in = new URL(urls[0]).openStream();
			try {
				bitmap = BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Log.w("DownloadImageTask", "-- Error loading " + urls[0] + ": " + e);
		} catch (OutOfMemoryError e) {
			Log.w("DownloadImageTask", "-- OOM Error in setting image");
		}
		return bitmap;
	}

	protected void onPostExecute(Bitmap result) {
		if (result != null)
			bmImage.setImageBitmap(result);
	}
}
