/*
 * Backs a list of local businesses: getCount, getItem and getView each read one of three shared
 * lists in Config, which is the favourites list when isFav is set, else the search list when
 * query_type is 1, else the main local list. getView inflates or reuses a localcell row and fills
 * in distance, company, address, postcode, a star rating and a featured image. It also attaches a
 * click that opens the item's detail in the owning fragment. Binding the last row asks the
 * LocalsFragment for the next page, and isTransmit blocks repeat requests until setTransmitDone
 * clears it.
 */
package au.com.renrorex.certifiedlocal.model;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.renrorex.certifiedlocal.BaseFragment;
import au.com.renrorex.certifiedlocal.Config;
import au.com.renrorex.certifiedlocal.LocalsFragment;
import au.com.renrorex.certifiedlocal.OfferRewardItem;
import au.com.renrorex.certifiedlocal.R;
import au.com.renrorex.certifiedlocal.lazyloading.ImageLoader;

import java.io.InputStream;
import java.net.URL;

/**
 * Holds no copy of the data: counts and items are read live from Config on each call, so a change
 * to those lists shows only when the list view asks again, such as after notifyDataSetChanged.
 */
public class LocalAdapter extends BaseAdapter {	
	static final String TAG = "LocalAdapter";
	public ImageLoader imageLoader;
	Context context;
	Typeface lato_light;

	/**
	 * Selects the non-favourite source. A value of 1 means Config.offerRewardLocalSearch; any
	 * other value, including the default 0, means Config.offerRewardLocal.
	 */
	int query_type;
	/**
	 * Owning fragment. getView casts it to LocalsFragment to request pages, so outside favourites
	 * mode it must be one, or the cast throws.
	 */
	BaseFragment offers;
	/**
	 * When true, every call reads Config.offerRewardLocalFav, and both query_type and paging are
	 * ignored.
	 */
	boolean isFav;
	Handler handler;
	
	/**
	 * Latch set when binding the last row triggers a page request. While it is true, no further
	 * request is made.
	 */
	boolean isTransmit;
	
	/**
	 * ctx must be an Activity, because the constructor casts it to reach the window manager. The
	 * Lato-Light font is loaded once here and reused for every row.
	 */
	public LocalAdapter(Context ctx, BaseFragment offers, boolean isFav,Handler handler){
		this.context = ctx;
		lato_light = Typeface.createFromAsset(context.getAssets(), "Lato-Light.ttf"); 
		DisplayMetrics metrics = new DisplayMetrics();
		((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(metrics);		
		imageLoader = new ImageLoader(ctx,66);
		this.offers = offers;
		this.isFav = isFav;
		this.handler = handler;
		Log.d(TAG, "OfferAdapter(Context ctx)");
	}		
		
	/**
	 * Switches which list getCount, getItem and getView read. Rows already on screen keep their
	 * old content until the list view redraws them.
	 */
	public void setQueryType(int query){
		this.query_type = query;
	}
	
	@Override
	public int getCount() {
		if(isFav){
			Log.d(TAG, "offerRewardLocalFav getCount() "+Config.offerRewardLocalFav.size());
			return Config.offerRewardLocalFav.size();			
		}	
		else{
			Log.d(TAG, "getCount() "+Config.offerRewardLocal.size());
			return (query_type == 1)?Config.offerRewardLocalSearch.size():Config.offerRewardLocal.size();
		}
	}
	
	@Override
	public Object getItem(int index) {
		if(isFav)			
			return Config.offerRewardLocalFav.get(index);
		else			
			return (query_type == 1)?Config.offerRewardLocalSearch.get(index):Config.offerRewardLocal.get(index);
	}
	
	/**
	 * Called once a page request has finished, so that binding the new last row can request the
	 * following page.
	 */
	public void setTransmitDone(){
		isTransmit = false;
	}
	@Override
	public long getItemId(int position) {
		// The id is the row's position, not the item's id. The item id travels in the view's tag
		// instead.
		return position;
	}


	@Override
	public View getView(int position, View view, ViewGroup parent) {	
		
		Log.d(TAG, "position "+position);
		OfferRewardItem item;
		// Inflates only for a fresh row. A recycled view keeps its old contents until each field
		// is rebound below.
		if(view == null)
		{			
			LayoutInflater inflater= (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.localcell, null);
		}
		
		view.setId(position);
		
		if(isFav){
			item = Config.offerRewardLocalFav.get(position);	
		}	
		else{
			// Reaching the last row requests the next page
			if(query_type == 1){
				// Example: with 20 search results, binding position 19 calls download() once and
				// sets the latch. Scrolling back to 19 before setTransmitDone makes no second
				// request.
				if(!isTransmit){
					if(position == (Config.offerRewardLocalSearch.size()-1)){
						((LocalsFragment)offers).download();
						Log.d(TAG, "BOTTOM REACHED !!!!");	
						isTransmit = true;
					}		
				}
				item = Config.offerRewardLocalSearch.get(position);	
			}
			else{
				if(!isTransmit){		
					// Same paging rule as the search branch, applied to the main local list.
					if(position == (Config.offerRewardLocal.size()-1)){
						((LocalsFragment)offers).download();
						Log.d(TAG, "BOTTOM REACHED !!!!");	
						isTransmit = true;
					}
				}
				item = Config.offerRewardLocal.get(position);		
			}
		}		
		
		// Any exception stops binding the remaining fields and the click listener, but the view is
		// still returned, tagged with its own item's id.
		try{
			TextView distance = (TextView)view.findViewById(R.id.distance);
			distance.setText(item.item_distance+"km");
			distance.setTypeface(lato_light);			
			TextView company = (TextView)view.findViewById(R.id.company);
			company.setText(item.item_company);
			company.setTypeface(lato_light);
			TextView location = (TextView)view.findViewById(R.id.address);
			location.setText(item.item_address);
			location.setTypeface(lato_light);
			TextView postcode = (TextView)view.findViewById(R.id.postcode);
			postcode.setText(item.postcode);
			postcode.setTypeface(lato_light);
			
			
			ImageView img = (ImageView)view.findViewById(R.id.featured);
			Log.d(TAG, "COMPANY "+item.item_company);
			Log.d(TAG, "item.rating -- "+item.rating);
			// The rating arrives as a string. The literal "null" marks a missing rating, and then
			// every star stays off, as a recycled row is first cleared of its last item's stars.
			for(int star : new int[]{R.id.start_0, R.id.start_1, R.id.start_2, R.id.start_3, R.id.start_4})
				((ImageView)view.findViewById(star)).setImageResource(R.drawable.star_off);
			if(!item.rating.equals("null")){
				// Truncates toward zero, so "4.7" becomes 4. Values outside 1..5 leave the stars off.
				// A non-numeric string throws here, which ends binding for this row.
				int rating = Double.valueOf(item.rating).intValue();
				Log.d(TAG, "item.rating "+rating);
				if(rating == 1){
					((ImageView)view.findViewById(R.id.start_0)).setImageResource(R.drawable.star_on);
					((ImageView)view.findViewById(R.id.start_1)).setImageResource(R.drawable.star_off);
					((ImageView)view.findViewById(R.id.start_2)).setImageResource(R.drawable.star_off);
					((ImageView)view.findViewById(R.id.start_3)).setImageResource(R.drawable.star_off);
					((ImageView)view.findViewById(R.id.start_4)).setImageResource(R.drawable.star_off);
				}	
				else if(rating == 2){
					((ImageView)view.findViewById(R.id.start_0)).setImageResource(R.drawable.star_on);
					((ImageView)view.findViewById(R.id.start_1)).setImageResource(R.drawable.star_on);
					((ImageView)view.findViewById(R.id.start_2)).setImageResource(R.drawable.star_off);
					((ImageView)view.findViewById(R.id.start_3)).setImageResource(R.drawable.star_off);
					((ImageView)view.findViewById(R.id.start_4)).setImageResource(R.drawable.star_off);
				}	
				else if(rating == 3){
					((ImageView)view.findViewById(R.id.start_0)).setImageResource(R.drawable.star_on);
					((ImageView)view.findViewById(R.id.start_1)).setImageResource(R.drawable.star_on);
					((ImageView)view.findViewById(R.id.start_2)).setImageResource(R.drawable.star_on);
					((ImageView)view.findViewById(R.id.start_3)).setImageResource(R.drawable.star_off);
					((ImageView)view.findViewById(R.id.start_4)).setImageResource(R.drawable.star_off);
				}	
				else if(rating == 4){
					((ImageView)view.findViewById(R.id.start_0)).setImageResource(R.drawable.star_on);
					((ImageView)view.findViewById(R.id.start_1)).setImageResource(R.drawable.star_on);
					((ImageView)view.findViewById(R.id.start_2)).setImageResource(R.drawable.star_on);
					((ImageView)view.findViewById(R.id.start_3)).setImageResource(R.drawable.star_on);
					((ImageView)view.findViewById(R.id.start_4)).setImageResource(R.drawable.star_off);
				}	
				else if(rating == 5){
					((ImageView)view.findViewById(R.id.start_0)).setImageResource(R.drawable.star_on);
					((ImageView)view.findViewById(R.id.start_1)).setImageResource(R.drawable.star_on);
					((ImageView)view.findViewById(R.id.start_2)).setImageResource(R.drawable.star_on);
					((ImageView)view.findViewById(R.id.start_3)).setImageResource(R.drawable.star_on);
					((ImageView)view.findViewById(R.id.start_4)).setImageResource(R.drawable.star_on);
				}	
			}
			
			
			Log.d(TAG, "company -- "+item.item_company+ " feaTURED "+item.item_featured);
			// Only a value containing http goes to the image loader. Any other value shows the
			// shop placeholder, which also replaces a recycled row's old image.
			if(item.item_featured.contains("http")){
				imageLoader.DisplayImage(item.item_featured,img);			
			}		
			else{
				img.setImageResource(R.drawable.shop_placeholder);
			}
			
			// The tag carries the item id to the click handler, which casts it back to String.
			view.setTag(item.item_id);
			// A new listener replaces any listener left on a recycled view. On click it calls
			// replaceSearchButton(false), shows detailScroll, then requests the detail for the
			// tagged id.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.d(TAG, "CLICKED ITEM TAG "+v.getTag());
					offers.replaceSearchButton(false);
					offers.detailScroll.setVisibility(View.VISIBLE);
			        offers.downloadDetail((String)v.getTag());
				}
			});	
		}
		catch(Exception e){
			// Keeps the tag in step with the row, so a tap never opens the entry last bound to this view.
			view.setTag(item.item_id);
		}
		return view;
	}
	
	/**
	 * Fetches the image at one URL off the main thread and sets it on the ImageView given to the
	 * constructor when done.
	 */
	class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
	    ImageView bmImage;

	    public DownloadImageTask(ImageView bmImage) {
	        this.bmImage = bmImage;
	    }
	    
	    @Override
	    protected Bitmap doInBackground(String... urls) {
	        String urldisplay = urls[0];
	        Bitmap mIcon11 = null;
	        Log.d(TAG, "Local adapter urldisplay : "+urldisplay);
	        // Any exception or out-of-memory error leaves the result null, and it is still passed
	        // to onPostExecute.
	        try {
	            InputStream in = new URL(urldisplay).openStream();
	            
	    		BitmapFactory.Options options = new BitmapFactory.Options();
	    		options.inPurgeable = true;
	    		mIcon11 = BitmapFactory.decodeStream(in, null, options);
	    		in.close();
	    		options.inBitmap = mIcon11;
	        } catch (Exception e) {
	            e.printStackTrace();
	        } catch (OutOfMemoryError e) {
	        	 Log.w("TAG", "-- OOM Error in setting image");
	        }
	        return mIcon11;
	    }
	    

	    @Override
	    protected void onPostExecute(Bitmap result) {
	         // Runs on the main thread. A null result clears the image rather than leaving the
	         // previous one.
	         bmImage.setImageBitmap(result);
	         bmImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
	    }
	}
}
