/*
 * Downloads an image on its own thread, decodes it at reduced size, and posts the bitmap to
 * handler, which passes it to the RoundImageView's setCustomImage on that handler's thread.
 */
package au.com.renrorex.certifiedlocal;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import au.com.renrorex.certifiedlocal.model.RoundImageView;

import java.io.InputStream;
import java.net.URL;

public class MacImageDownload3 extends Thread{

	RoundImageView bmImage;
	Bitmap bmBitmap;
	String url;
	Handler handler;
	MacImageDownload3(RoundImageView img,String url,Handler handler) {
		bmImage = img;
		this.url = url;
		this.handler = handler;
	}
	@Override
	public void run() {
        try (InputStream in = new URL(url).openStream()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPurgeable = true;
                  // A sample size of 2 halves each dimension, so an 800x600 source decodes to
                  // 400x300, a quarter of the pixels; with RGB_565 that bitmap takes 240,000
                  // bytes.
                  options.inSampleSize = 2;
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    
                    bmBitmap = BitmapFactory.decodeStream(in,null,options);
                    options.inBitmap = bmBitmap;
            handler.post(new Runnable() {
				
				@Override
				public void run() {
					bmImage.setCustomImage(bmBitmap);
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
