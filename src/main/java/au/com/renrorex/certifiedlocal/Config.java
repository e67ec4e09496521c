/*
 * Holds state shared across the app as static fields: the backend hosts, one shared HTTP client,
 * message codes, cached lists of photos and offers, the selected location, tag and photo, and user
 * profile values. Screens pass data by writing and reading these fields. CameraUploadFragment, for
 * example, reads bitmap, camera_path, tagModel and client, and sets isUploaded. Nothing here is
 * reset by itself, so a value stays until some code overwrites it. A recursive helper recycles the
 * bitmaps of the image views in a view tree.
 */
package au.com.renrorex.certifiedlocal;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import au.com.renrorex.certifiedlocal.model.GalleryModel;
import au.com.renrorex.certifiedlocal.model.TagModel;

import java.util.ArrayList;

import org.apache.http.impl.client.DefaultHttpClient;

public class Config {
	public static final int SEARCH_LOCATION = 0;
	public static final int PROFILE_LOCATION = 1;
	
	
	public final static int DEAL_REWARD = 0;
	public final static int DEAL_SEARCH = 1;
	public final static int REWARD_SEARCH = 2;
	/**
	 * These values differ from CameraUploadFragment's own FAIL and SUCCESS codes, which its
	 * handler uses instead.
	 */
	public final static int FAIL = 1;
	public final static int SUCCESS = 0;
	public final static int LOCAL_QUERY = 0;
	public final static int LOCAL_SEARCH = 1;
	public static ArrayList<GalleryModel> photos = new ArrayList<GalleryModel>();
	public static ArrayList<GalleryModel> photos_search = new ArrayList<GalleryModel>();
	
	/**
	 * The HTTPS host is used for API calls such as tag search and upload, while category images
	 * load from HOST_NORMAL over plain HTTP.
	 */
	public final static String HOST = "https://app-backend.example";
	public final static String HOST_NORMAL = "http://app-backend.example";
	/**
	 * Null until some code assigns it, and CameraUploadFragment calls execute on it from its
	 * background threads.
	 */
	public static DefaultHttpClient client = null;
	/**
	 * The photo that CameraUploadFragment shows; when it is null, that screen shows an
	 * incompatibility dialog and goes back.
	 */
	public static Bitmap bitmap;
	/**
	 * Path of the file that CameraUploadFragment uploads as the "file" part.
	 */
	public static String camera_path;
	public static ArrayList<OfferRewardItem> offerReward = new ArrayList<OfferRewardItem>();
	public static ArrayList<OfferRewardItem> offerRewardFav = new ArrayList<OfferRewardItem>();
	public static ArrayList<OfferRewardItem> offerRewardSearch = new ArrayList<OfferRewardItem>();
	public static ArrayList<OfferRewardItem> offerRewardLocal = new ArrayList<OfferRewardItem>();
	public static ArrayList<OfferRewardItem> offerRewardLocalFav = new ArrayList<OfferRewardItem>();
	public static ArrayList<OfferRewardItem> offerRewardLocalSearch = new ArrayList<OfferRewardItem>();
	public static LocationModel locationModel;
	public static LocationModel currentModel;
	public static String condition;
	public static String search_condition;
	public static String push_title;
	public static String push_description;
	public static String push_transid;
	public static int gallery_selection;
	public static int gallery_search_selection;
	public static Uri imageUri;
	/**
	 * Set to true by CameraUploadFragment when the server reports "Success".
	 */
	public static boolean isUploaded;
	public static String facebook_first_name;
	public static String facebook_last_name;
	public static String facebook_email;
	public static String birth;
	public static GalleryModel model;
	
	public static boolean pressedFav;
	public static State state = new State();
	/**
	 * Backs CategoryAdapter directly, so changing this list changes what the adapter reports.
	 */
	public static ArrayList<Category> categories = new ArrayList<Category>();
	public static ArrayList<OfferRewardItem> offerRewardSearchArray = new ArrayList<OfferRewardItem>();
	public static ArrayList<OfferRewardItem> localSearchArray = new ArrayList<OfferRewardItem>();
	/**
	 * Shown and sent as the business id by CameraUploadFragment after a tag is picked.
	 */
	public static TagModel tagModel;
	public static boolean isOn;
	public static String type;
	public static String value;
	
	// Tabs
	public final static String TAB_A = "TAB_A";
	public final static String TAB_B = "TAB_B";
	public final static String TAB_C = "TAB_C";
	public final static String TAB_D = "TAB_D";
	public final static String TAB_E = "TAB_E";
	
	/**
	 * Walks the tree depth-first and recycles the bitmap behind every BitmapDrawable in an
	 * ImageView. After this, those views must not be drawn again with the same drawables.
	 */
	public static void recycleImagesFromView(View view) {

	    if (view instanceof ImageView) {

	        Drawable drawable = ((ImageView)view).getDrawable();
	        if (drawable instanceof BitmapDrawable) {
	            BitmapDrawable bmpDrawable = (BitmapDrawable)drawable;
	            bmpDrawable.getBitmap().recycle();
	        }
	        // This only clears the parameter. An ImageView is never a ViewGroup, so the check
	        // below is false for it either way.
	        view=null;
	    }

	    if (view instanceof ViewGroup) {
	        for (int idx=0; idx < ((ViewGroup)view).getChildCount(); idx++) {
	            recycleImagesFromView(((ViewGroup)view).getChildAt(idx));
	        }
	    }

	}
}
