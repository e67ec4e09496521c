/*
 * Backs the offers and rewards list: each call reads one of three shared lists in Config, which is
 * favourites when isFav is set, else offerRewardSearch when query_type is 1 or 2, else
 * offerReward. getView fetches the item and asks the OffersFragment for the next page when the
 * last row is bound. It then fills a recycled offer_cell through a ViewHolder with text, fonts, a
 * reward or deal badge, opening hours and a featured image. A click opens the item's detail in the
 * fragment, keyed by the item id stored as the view id. isTransmit stops repeat page requests
 * until setTransmitDone clears it.
 */
package au.com.renrorex.certifiedlocal.model;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import au.com.renrorex.certifiedlocal.BaseFragment;
import au.com.renrorex.certifiedlocal.Config;
import au.com.renrorex.certifiedlocal.OfferRewardItem;
import au.com.renrorex.certifiedlocal.OffersFragment;
import au.com.renrorex.certifiedlocal.R;
import au.com.renrorex.certifiedlocal.lazyloading.ImageLoader;

import java.io.InputStream;
import java.net.URL;

public class OfferAdapter extends BaseAdapter {	
	static final String TAG = "OfferAdapter";
	public ImageLoader imageLoader;
	Context context;
	Typeface lato_light;
	Typeface lato_regular;
	
	/**
	 * A value of 1 or 2 selects Config.offerRewardSearch. Any other value, including the default
	 * 0, selects Config.offerReward.
	 */
	int query_type;
	/**
	 * Cast to OffersFragment for paging. Also used to fill clock views and to open the detail on
	 * click.
	 */
	BaseFragment offers;
	boolean isFav;
	Handler handler;
	
	/**
	 * Latch set when the last row triggers a page request. No further request is made until
	 * setTransmitDone clears it.
	 */
	boolean isTransmit;
	
	/**
	 * ctx must be an Activity because of the cast below. The screen width in metrics is only
	 * logged; the image loader is given the fixed value in resolutionX.
	 */
	public OfferAdapter(Context ctx, BaseFragment offers, boolean isFav,Handler handler){
		this.context = ctx;
		lato_light = Typeface.createFromAsset(context.getAssets(), "Lato-Light.ttf"); 
		lato_regular = Typeface.createFromAsset(context.getAssets(), "Lato-Regular.ttf"); 
		DisplayMetrics metrics = new DisplayMetrics();
		((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int resolutionX = 300;
		
		imageLoader = new ImageLoader(ctx,resolutionX);
		this.offers = offers;
		this.isFav = isFav;
		this.handler = handler;
		Log.d(TAG, "OfferAdapter(Context ctx) "+metrics.widthPixels);
	}		
	
	public void setQueryType(int query){
		this.query_type = query;
	}
	
	/**
	 * Called once a page request has finished, so that the next last-row bind can request again.
	 */
	public void setTransmitDone(){
		isTransmit = false;
	}
	
	@Override
	public int getCount() {
		
		if(isFav){
			Log.d(TAG, "offerRewardFav getCount() "+Config.offerRewardFav.size());
			return Config.offerRewardFav.size();
		}
		else
			return ((query_type == 1) || (query_type == 2))?Config.offerRewardSearch.size():Config.offerReward.size();		
	}
	

	@Override
	public Object getItem(int index) {
		if(isFav)			
			return Config.offerRewardFav.get(index);
		else			
				return ((query_type == 1) || (query_type == 2))?Config.offerRewardSearch.get(index):Config.offerReward.get(index);
	}

	@Override
	public long getItemId(int position) {
		// Returns the position, not the item id. The item id is stored as the view id during
		// binding.
		return position;
	}


	@Override
	public View getView(int position, View view, ViewGroup parent) {	
		Log.d(TAG, "getView");
		// Stays null when the lookup below throws. The binding block then fails on it, and the row
		// is left without a click listener.
		OfferRewardItem item = null;
		if(isFav){
			item = Config.offerRewardFav.get(position);	
		}
		else{
			// Reaching the last row requests the next page
			try{
				if((query_type == 1) || (query_type == 2)){
					if(!isTransmit){
						// Example: with 10 offers, binding position 9 calls download() once and
						// sets the latch, so later binds of row 9 request nothing until
						// setTransmitDone.
						if(position == (Config.offerRewardSearch.size()-1)){
							((OffersFragment)offers).download();
							Log.d(TAG, "BOTTOM REACHED !!!!");	
							isTransmit = true;
						}	
					}
					item = Config.offerRewardSearch.get(position);
				}
				else{	
					if(!isTransmit){
						if(position == (Config.offerReward.size()-1)){
							((OffersFragment)offers).download();
							Log.d(TAG, "BOTTOM REACHED !!!!");	
							isTransmit = true;
						}			
					}		
					item = Config.offerReward.get(position);	
				}
			}
			catch(IndexOutOfBoundsException e){
				
			}
			catch(Exception e){
				
			}
		}	
		
		// The view's tag holds this ViewHolder, so the item id cannot be kept in the tag and is
		// kept in the view id instead.
		ViewHolder holder;
		if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.offer_cell, null);

            // Creates a ViewHolder and stores references to the child views
            holder = new ViewHolder();
            
            LinearLayout location_group = (LinearLayout) view.findViewById(R.id.location_group);
            
            holder.location_group = (LinearLayout) view.findViewById(R.id.location_group);
            holder.distance = (TextView)location_group.findViewById(R.id.distance);
            holder.title = (TextView) view.findViewById(R.id.title);
            holder.company = (TextView) view.findViewById(R.id.company);
            holder.address = (TextView) view.findViewById(R.id.location);
            holder.clock = (ImageView) view.findViewById(R.id.clock);
            holder.from = (TextView) view.findViewById(R.id.from);
            holder.to = (TextView) view.findViewById(R.id.to);            
            holder.price = (TextView) view.findViewById(R.id.price);
            holder.type_icon = (ImageView) view.findViewById(R.id.type_icon);
            holder.featured = (ImageView) view.findViewById(R.id.featured);
            holder.bubble = (ImageView) view.findViewById(R.id.bubble);
            holder.location_pin = (ImageView) view.findViewById(R.id.location_pin);
            holder.timeView = (TextView) view.findViewById(R.id.timeView);
            holder.price = (TextView) view.findViewById(R.id.price);
            holder.postcode = (TextView) view.findViewById(R.id.postcode);
            holder.reward_bubble = (ImageView) view.findViewById(R.id.reward_bubble);

            // Store the holder in the view
            view.setTag(holder);
        }else {
            // View is reused, parent populated...reuse references as well
            holder = (ViewHolder) view.getTag();
        } 
		// Replaced by the item id further down when binding succeeds.
		view.setId(position);		
		// Fonts and the title colour are set on every bind before the item is read, so they apply
		// even when binding later fails.
		holder.distance.setTypeface(lato_light); 
		holder.title.setTypeface(lato_light);
		
		holder.title.setTextColor(Color.parseColor("#882C50"));
		
		holder.company.setTypeface(lato_regular);
		holder.address.setTypeface(lato_light);
		holder.from.setTypeface(lato_light);
		holder.to.setTypeface(lato_light);
		holder.price.setTypeface(lato_light);		
		holder.postcode.setTypeface(lato_light);
		try{
			
			
			holder.location_group.setVisibility(View.VISIBLE);
			
			holder.distance.setText(item.item_distance+"km");
			// isFav is set only in the constructor, so every row of a favourites adapter hides the
			// distance and pin.
			if(isFav){
			 holder.distance.setVisibility(View.GONE);
			 holder.location_pin.setVisibility(View.GONE);
			}
			
			
			holder.title.setText(item.item_name);
			holder.company.setText(item.item_company);
			holder.address.setText(item.item_address);
			holder.postcode.setText(item.postcode);
			holder.from.setText(item.from);
			holder.to.setText(item.to);		
			
			
			// A Reward shows the reward bubble and its price with a points suffix, so price 150
			// shows 150pts. Any other type, including null, is treated as a deal, whose price is
			// blank when it is null or the literal "null".
			if(item.item_type != null && item.item_type.equals("Reward")){
				holder.type_icon.setImageResource(R.drawable.reward_icon);
				holder.reward_bubble.setVisibility(View.VISIBLE);
				holder.bubble.setVisibility(View.GONE);
				holder.price.setText(item.item_price+"pts");
			}			
			else{
				holder.type_icon.setImageResource(R.drawable.deal_icon);	
				holder.reward_bubble.setVisibility(View.GONE);
				holder.bubble.setVisibility(View.VISIBLE);
				holder.price.setText((item.item_price != null && !item.item_price.equals("null"))?item.item_price:"");				
			}
				
			Log.d(TAG, "from : "+item.from+" to : "+item.to);
			// An empty from or to hides the whole clock group. Otherwise the fragment fills the
			// clock views in this row. A null from or to throws here and ends binding.
			if(item.from.equals("") || item.to.equals("")){
				view.findViewById(R.id.clock_group).setVisibility(View.GONE);				
			}		
			else{
				offers.changeClockView(item.from, item.to,view);	
			}
				
			
			
			
			// Only a value containing http is loaded, with center crop set on the view first.
			// Anything else shows the image placeholder, which replaces a recycled row's old
			// picture.
			if(item.item_featured.contains("http")){
				imageLoader.DisplayImage(item.item_featured,holder.featured);
				holder.featured.setScaleType(ImageView.ScaleType.CENTER_CROP);
				Log.d(TAG, "---info.title "+item.item_company+ "info.thumbnail "+item.item_featured);
			}
			else{
				holder.featured.setImageResource(R.drawable.image_placeholder);
			}
			
			// item_id must parse as an int; otherwise the row is left with no click listener. The
			// click sends it back as a string, so id 42 becomes "42".
			view.setId(Integer.parseInt(item.item_id));
			// A new listener is attached on every successful bind, replacing the recycled row's
			// previous one.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.d(TAG, "CLICKED ITEM TAG "+v.getId());
					offers.replaceSearchButton(false);
					offers.detailScroll.setVisibility(View.VISIBLE);
					// Puts the detail panel above its sibling views before the detail is
					// downloaded into it.
					offers.detailScroll.bringToFront();
					offers.downloadDetail("" + v.getId());
				}
			});	
		}
		catch(Exception e){
			// The row could not be bound: its old listener would open the detail of another item.
			view.setOnClickListener(null);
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
	        Log.d(TAG, "urldisplay : "+urldisplay);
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
	         // Runs on the main thread. A null result clears the image.
	         bmImage.setImageBitmap(result);	        
	         bmImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
	    }
	}
	/**
	 * Caches a row's child views, so findViewById runs only when a row is inflated. Each later
	 * bind reads the views from the holder stored in the row's tag.
	 */
	class ViewHolder {
        public TextView company;
        public TextView title;
        public TextView address;
        public ImageView featured;
        public ImageView clock;
        public TextView from;
        public TextView to;
        public TextView price;
        public ImageView bubble;
        public ImageView reward_bubble;
        public ImageView topgradient;
        public ImageView bottomgradient;
        public ImageView type_icon;
        public ImageView location_pin;
        public TextView  timeView;
        public TextView  distance;
        public LinearLayout location_group;
        public TextView  postcode;
        public TextView  location;
    }
}
