/*
 * DisplayImage records the requested URL for the view. It then sets a cached bitmap at once, or
 * queues a PhotoLoader on the shared pool. The loader downloads the bytes, decodes them with a
 * power-of-two sample size for requiredSize and caches the result. It then posts the bitmap to the
 * main thread, where it is set only if the view still wants that URL. The cache, the pool and the
 * view-to-URL map are static, so every loader in the process shares them; the key includes
 * requiredSize, so one URL decoded for two sizes is held twice.
 */
package au.com.renrorex.certifiedlocal.lazyloading;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images off the UI thread into ImageViews. Bitmaps are decoded down to about requiredSize
 * pixels and kept in a memory cache. Each view remembers the last URL asked for it, so a recycled
 * list cell shows only its latest image.
 */
public class ImageLoader {

	static final String TAG = "ImageLoader";

	// Shared by all loaders: one eighth of the heap, counted in bytes.
	private static final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			// Bytes per row times rows is the pixel memory of the bitmap, the same unit as the
			// byte capacity given to the cache.
			return value.getRowBytes() * value.getHeight();
		}
	};
	// One download pool for the process, however many loaders the adapters create.
	private static final ExecutorService executorService = Executors.newFixedThreadPool(5);

	// The last URL asked for each view, whichever loader was asked.
	private static final Map<ImageView, String> imageViews = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());
	/**
	 * Bound to the main looper, so runnables posted to it may touch views.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final int requiredSize;

	public ImageLoader(Context context, int requiredSize) {
		this.requiredSize = requiredSize;
	}

	public void DisplayImage(String url, ImageView imageView) {
		// Recorded even for a null URL, so a load still running for this view finds it superseded
		// and is not shown.
		imageViews.put(imageView, url);
		if (url == null)
			return;
		Bitmap bitmap = memoryCache.get(key(url));
		if (bitmap != null)
			imageView.setImageBitmap(bitmap);
		else
			executorService.submit(new PhotoLoader(url, imageView));
	}

	private String key(String url) {
		// Example: size 100 and URL u give the key "100:u".
		return requiredSize + ":" + url;
	}

	/** True when the view has been asked for another URL since this load began. */
	boolean imageViewReused(String url, ImageView imageView) {
		String tag = imageViews.get(imageView);
		// A view with no entry also counts as reused; entries of views that have been
		// garbage-collected drop out of the weak map.
		return tag == null || !tag.equals(url);
	}

	class PhotoLoader implements Runnable {
		final String url;
		final ImageView imageView;

		PhotoLoader(String url, ImageView imageView) {
			this.url = url;
			this.imageView = imageView;
		}

		public void run() {
			// Checked before downloading, so a cell rebound before its turn costs no network work.
			if (imageViewReused(url, imageView))
				return;
			final Bitmap bitmap = getBitmap(url);
			if (bitmap == null)
				return;
			// Cached even if the view has moved on, so the next request for this URL is served
			// from memory.
			memoryCache.put(key(url), bitmap);
			handler.post(new Runnable() {
				public void run() {
					// Checked again on the main thread because the view may have been rebound
					// during the download.
					if (!imageViewReused(url, imageView))
						imageView.setImageBitmap(bitmap);
				}
			});
		}
	}

	private Bitmap getBitmap(String url) {
		try {
			byte[] data = download(url);
			// First pass reads only the size, to pick a power-of-two sample size.
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
			int width = bounds.outWidth, height = bounds.outHeight;
			int scale = 1;
			// Halves while both halves stay at least requiredSize. A 1600x1200 image with
			// requiredSize 300 goes to 800x600, then 400x300, and stops because 200 and 150 are
			// below 300, so scale is 4. If the bytes are not an image, the bounds are -1, the loop
			// never runs and the second decode returns null.
			while (width / 2 >= requiredSize && height / 2 >= requiredSize) {
				width /= 2;
				height /= 2;
				scale *= 2;
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = scale;
			return BitmapFactory.decodeByteArray(data, 0, data.length, options);
		} catch (IOException e) {
			Log.w(TAG, "-- Error loading " + url + ": " + e);
		} catch (OutOfMemoryError e) {
			Log.w(TAG, "-- OOM Error in setting image");
			// Empties the shared cache to free memory after a decode ran out of it; this request
			// still returns null.
			memoryCache.evictAll();
		}
		return null;
	}

	/** Reads the whole body, following redirects (also between http and https). */
	private byte[] download(String address) throws IOException {
		URL url = new URL(address);
		// At most five requests: four redirects can be followed, and a fifth redirect response
		// ends in the too-many-redirects error.
		for (int i = 0; i < 5; i++) {
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			int code = conn.getResponseCode();
			// A 3xx without a Location header falls through to the non-200 check and fails.
			if (code >= 300 && code < 400 && conn.getHeaderField("Location") != null) {
				// Resolved against the current URL, so a relative Location works; each hop opens a
				// new connection, so the scheme may change.
				url = new URL(url, conn.getHeaderField("Location"));
				conn.disconnect();
				continue;
			}
			if (code != HttpURLConnection.HTTP_OK) {
				conn.disconnect();
				throw new IOException("HTTP " + code);
			}
			InputStream in = conn.getInputStream();
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1)
					out.write(buffer, 0, n);
				return out.toByteArray();
			} finally {
				// Closes the stream and releases the connection whether the read finished or
				// threw.
				in.close();
				conn.disconnect();
			}
		}
		throw new IOException("Too many redirects");
	}
}
