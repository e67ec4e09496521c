/*
 * Downloads an image on its own thread, decodes it, and posts the bitmap to handler to be set on
 * the ImageView, leaving its scale type unchanged.
 */
package au.com.renrorex.certifiedlocal;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

public class MacImageDownload2 extends Thread{

	ImageView bmImage;
	Bitmap bmBitmap;
	String url;
	Handler handler;
	MacImageDownload2(ImageView img,String url,Handler handler) {
		bmImage = img;
		this.url = url;
		this.handler = handler;
	}
	@Override
	public void run() {
        try (InputStream in = new URL(url).openStream()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPurgeable = true;
                    // RGB_565 stores two bytes per pixel instead of four, with no alpha channel,
                    // so a 1000x800 image takes about 1.6 MB instead of 3.2 MB.
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    
                    bmBitmap = BitmapFactory.decodeStream(in,null,options);
                    options.inBitmap = bmBitmap;
            handler.post(new Runnable() {
				
				@Override
				public void run() {
					bmImage.setImageBitmap(bmBitmap);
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
