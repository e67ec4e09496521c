/*
 * Supplies the thumbnail cells of a three-column photo grid. Items come from Config.photos or,
 * when isSearch is set, from Config.photos_search, and each thumbnail loads through ImageLoader.
 * The adapter also drives paging: binding the last item asks the fragment given to setGalleryView
 * to download more. A tap on a cell passes the stored position to that fragment's goDetail.
 * setGalleryView must be called before the grid shows items, with a GalleryFragment in normal mode
 * or a GallerySearchFragment in search mode, because getView casts to those types.
 */
package au.com.renrorex.certifiedlocal.model;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import au.com.renrorex.certifiedlocal.BaseFragment;
import au.com.renrorex.certifiedlocal.Config;
import au.com.renrorex.certifiedlocal.GalleryFragment;
import au.com.renrorex.certifiedlocal.GallerySearchFragment;
import au.com.renrorex.certifiedlocal.R;
import au.com.renrorex.certifiedlocal.lazyloading.ImageLoader;

import java.util.ArrayList;

public class IconAdapter extends BaseAdapter {
	private Context context;
	public ImageLoader imageLoader;
	ArrayList<GalleryModel> source;
	public static final String TAG = "IconAdapter";
	ImageView mImg;
	BaseFragment galleryView;
	boolean isSearch;
	
	Handler imgHandler = new Handler();

	public IconAdapter(Context context, boolean isSearch)
	{
		this.context = context;
		DisplayMetrics dm = new DisplayMetrics();
		((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(dm);
		imageLoader = new ImageLoader(context, 115);
		
		this.isSearch = isSearch;
	}
        public void setGalleryView(BaseFragment gallery)
        {
            this.galleryView = gallery;
        }
	
	public int getCount() {
		// The count is read from the shared list on each call, so downloads that grow the list
		// show up after the grid is refreshed.
		return isSearch == false ? Config.photos.size() : Config.photos_search.size();
	}
	public Object getItem(int position) {
		return isSearch == false ? Config.photos.get(position) : Config.photos_search.get(position);
	}
	public long getItemId(int position) {
		return position;
	}
	
	public View getView(int position, View convertView, ViewGroup parent)
	{
            if (isSearch == false)
            {
            		// Binding the last item loads the next batch, but only past index 20. With 30
            		// photos, getView(29) calls download; lists of 21 or fewer items never trigger
            		// it.
            		if (position > 20 && (position == (Config.photos.size() - 1)))
            			((GalleryFragment)galleryView).download();              
            }
            else {
            	if (position > 20 && (position == (Config.photos_search.size() - 1)))
        			((GallerySearchFragment)galleryView).download(); 
            }
		ImageView imageview;
		// Cells are built only when no recycled view is given. Width is a third of the screen
		// minus 1.5 dp, height a full third. For example, 1080 px at density 3 gives 356 by 360
		// px, because 4.5 truncates to 4.
		if (convertView == null) {				
			DisplayMetrics dm = new DisplayMetrics();
			((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(dm);
			Log.d(TAG, "LINE : " + (int)(2f * Resources.getSystem().getDisplayMetrics().density));
			imageview = new ImageView(context);
			imageview.setBackgroundResource(R.drawable.white);
			imageview.setLayoutParams(new AbsListView.LayoutParams(dm.widthPixels / 3 - (int)(1.5 * Resources.getSystem().getDisplayMetrics().density), dm.widthPixels / 3));
			imageview.setAdjustViewBounds(false);
			imageview.setScaleType(ImageView.ScaleType.CENTER_CROP);
		} else {				
			imageview = (ImageView) convertView;
		}
		// Recycled views still carry their old position, so the id and listener are reset on every
		// bind.
		imageview.setId(position);
		imageview.setOnClickListener(new View.OnClickListener() {
	          @Override
	          public void onClick(View v) {
	        	  Log.d("POSITION", "" + v.getId());
			if (isSearch == false)
			{
				// Taps are ignored while the list is empty.
				if (Config.photos.size() > 0)
				{
					((GalleryFragment)galleryView).goDetail(v.getId());
				}
			}
			else 
			{
				if (Config.photos_search.size() > 0)
				{
					((GallerySearchFragment)galleryView).goDetail(v.getId());
				}
			}
	  		
	          }
		});
		if (isSearch == false)
		{
			// In normal mode the image is loaded only while the position is still inside
			// Config.photos.
			if (Config.photos.size() > position)
			{
				GalleryModel info = Config.photos.get(position);
				imageLoader.DisplayImage(info.thumbnail, imageview);
			}
		}
		else 
		{
			GalleryModel info = Config.photos_search.get(position);
			imageLoader.DisplayImage(info.thumbnail, imageview);
		}
		return imageview;
	}
}
