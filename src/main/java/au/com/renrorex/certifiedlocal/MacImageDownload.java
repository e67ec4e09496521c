/*
 * Downloads one image on its own thread and shows it. run opens the URL, decodes the stream into a
 * Bitmap, then posts a Runnable to handler that sets the bitmap on the ImageView with center-crop
 * scaling. The handler must belong to the view's UI thread.
 */
package au.com.renrorex.certifiedlocal;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

public class MacImageDownload extends Thread{

	ImageView bmImage;
	Bitmap bmBitmap;
	String url;
	Handler handler;
	public MacImageDownload(ImageView img,String url,Handler handler) {
		bmImage = img;
		this.url = url;
		this.handler = handler;
		
	}
	@Override
	public void run() {
		Log.d("MacImageDownload", "ASYN download " + url);

        try (InputStream in = new URL(url).openStream()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPurgeable = true;
                    options.inPurgeable = true;
                    // decodeStream returns null for data it cannot decode, and the posted Runnable
                    // then clears the image.
                    bmBitmap = BitmapFactory.decodeStream(in,null,options);
                    options.inBitmap = bmBitmap;
                    options.inMutable = true;
            handler.post(new Runnable() {
				
				@Override
				public void run() {
					bmImage.setImageBitmap(bmBitmap);
					bmImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
				}
			});
        } catch (Exception e) {
            Log.e("Error", e.getMessage());
            e.printStackTrace();
        }catch(OutOfMemoryError e){
        	  Log.w("TAG", "-- OOM Error in setting image");
        }
	}
}
