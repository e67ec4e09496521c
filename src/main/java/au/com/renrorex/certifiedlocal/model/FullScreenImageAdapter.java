/*
 * Shows a list of gallery photos full screen in a ViewPager, one inflated page per photo with its
 * image, author, description, business, like and comment counts and one tappable label per tag.
 * Taps on the more, comment and like controls store the page index in global_index and copy the
 * matching entry from Config.photos or Config.photos_search (chosen by isSearch) into
 * Config.model. A like sends an HTTP GET on a background thread. responseHandler1 parses the reply
 * and posts a message to handler, which updates the remembered label and the shared list and then
 * shows a dialog. Business and tag taps outside search mode set Config.type and Config.value,
 * return result code 7 and finish the activity.
 */
package au.com.renrorex.certifiedlocal.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import au.com.renrorex.certifiedlocal.Config;
import au.com.renrorex.certifiedlocal.GalleryDetail;
import au.com.renrorex.certifiedlocal.R;
import au.com.renrorex.certifiedlocal.TouchImageView;
import au.com.renrorex.certifiedlocal.lazyloading.ImageLoader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FullScreenImageAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener{

    private Activity _activity;
    private ArrayList<GalleryModel> _imagePaths;
    private LayoutInflater inflater;
    public ImageLoader imageLoader;
    /**
     * Position of the page whose control was tapped last; handler uses it to write the updated
     * model back into the shared list, so a later tap before a reply arrives replaces it.
     */
    int global_index;
    /**
     * Likes label of the tapped page, set before the request starts so that LIKE_SUCCESS updates
     * that page's count.
     */
    TextView current_like_text;
    /**
     * Set on a comment tap and read by updateCommentView.
     */
    TextView current_comment_text;
    Typeface lato_light;
    /**
     * Chooses Config.photos_search over Config.photos for every lookup and decides whether
     * business and tag taps do anything.
     */
    boolean isSearch;

    static final int DONE_BTN = 1;
    static final int LIKE_BTN = 2;
    static final int MORE_BTN = 3;
    static final int COMMENT_BTN = 4;
    static final int BUSINESS_TEXT = 5;
    static final int TAG_TEXT = 6;
    /**
     * Message.what codes that handler switches on: LIKE_* come from like requests and REPORT_*
     * come from responseHandler2.
     */
    static final int LIKE_SUCCESS = 1;
    static final int LIKE_FAIL = 2;
    static final int REPORT_SUCCESS = 3;
    static final int REPORT_FAIL = 4;
    // constructor
    public FullScreenImageAdapter(Activity activity,
            ArrayList<GalleryModel> photos, boolean isSearch) {
        this._activity = activity;
        this._imagePaths = photos;
        this.isSearch = isSearch;
        imageLoader = new ImageLoader(activity, 300);
        // Loaded once here and shared by every text view on every page.
        lato_light = Typeface.createFromAsset(_activity.getAssets(), "Lato-Light.ttf");
    }

    @Override
    public int getCount() {
        return this._imagePaths.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are identified by their root view, which is also what instantiateItem returns as
        // the page key.
        return view == ((RelativeLayout) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        container.setId(position);
        inflater = (LayoutInflater) _activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View viewLayout = inflater.inflate(R.layout.layout_fullscreen_image, container,
                false);
        final Button btnClose = (Button) viewLayout.findViewById(R.id.btnClose);
        // Closes the whole screen, not just the current page.
        btnClose.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                _activity.finish();
            }
        });
        final LinearLayout text_area = (LinearLayout) viewLayout.findViewById(R.id.text_area);
        final TouchImageView imgDisplay = (TouchImageView) viewLayout.findViewById(R.id.imgDisplay);
        imgDisplay.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Showing the overlay again also resets the zoom to 1.0 and brings back the close
                // button; hiding it hides both.
                if (text_area.getVisibility() == View.GONE)
                {
                    text_area.setVisibility(View.VISIBLE);
                    imgDisplay.setZoom(1.0f);
                    btnClose.setVisibility(View.VISIBLE);
                }
                else
                {
                    text_area.setVisibility(View.GONE);
                    btnClose.setVisibility(View.GONE);
                }
            }
        });

        // The click handlers below look up Config.photos or Config.photos_search by this same
        // position, so they match this model only while the list passed in has the same order.
        final GalleryModel model = this._imagePaths.get(position);
        imageLoader.DisplayImage(model.path, imgDisplay);
        LinearLayout taken_group = (LinearLayout) viewLayout.findViewById(R.id.taken_group);
        ImageView more_button = (ImageView) viewLayout.findViewById(R.id.more_button);
        // The position is stored as the view id so that the listener can recover which page was
        // tapped from v.getId().
        more_button.setId(position);
        more_button.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                global_index = v.getId();
                if (isSearch)
                    Config.model = Config.photos_search.get(global_index);
                else Config.model = Config.photos.get(global_index);
                // Opens the options menu with Config.model already pointing at this page's photo.
                _activity.openOptionsMenu();
            }
        });
        ImageButton button = (ImageButton) viewLayout.findViewById(R.id.comment_btn);
        LinearLayout comment_group = (LinearLayout) viewLayout.findViewById(R.id.comment_group);
        comment_group.setId(position);
        comment_group.setId(position);
        comment_group.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                global_index = v.getId();
                // The comment label inside the tapped group is kept so updateCommentView can later
                // write the new count into it.
                current_comment_text = (TextView) v.findViewById(R.id.comment_text);
                
                if (isSearch)
                    Config.model = Config.photos_search.get(global_index);
                else Config.model = Config.photos.get(global_index);
                ((GalleryDetail) _activity).openCommentView();
            }
        });
        LinearLayout tag = (LinearLayout) viewLayout.findViewById(R.id.tag);
        TextView name = (TextView) viewLayout.findViewById(R.id.name);
        name.setTextColor(Color.WHITE);
        name.setTypeface(lato_light);
        TextView title = (TextView) viewLayout.findViewById(R.id.title);
        title.setTextColor(Color.WHITE);
        title.setTypeface(lato_light);
        TextView business = (TextView) viewLayout.findViewById(R.id.business);
        business.setTextColor(Color.WHITE);
        business.setTypeface(lato_light);
        TextView like_text = (TextView) viewLayout.findViewById(R.id.likes_text);
        like_text.setTextColor(Color.WHITE);
        like_text.setTypeface(lato_light);
        like_text.setText(model.likes + " Likes");
        LinearLayout like_group = (LinearLayout) viewLayout.findViewById(R.id.like_group);
        like_group.setId(position);
        like_group.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	global_index = v.getId();
                current_like_text = (TextView) v.findViewById(R.id.likes_text);
                if (isSearch)
                    Config.model = Config.photos_search.get(global_index);
                else Config.model = Config.photos.get(global_index);
                
                // The request runs off the UI thread, and every result comes back through handler,
                // since views may only be changed there.
                new Thread(new Runnable() {
                    
                    @Override
                    public void run() {
                        // For example, a gallery_id of "42" requests Config.HOST +
                        // "/image/like/42".
                        String mAddr = Config.HOST + "/image/like/" +  model.gallery_id;
                        try {
                            HttpGet method = new HttpGet(mAddr);                           
                            method.setHeader("X-Requested-With", "XMLHttpRequest");
                            // Any exception here, including one thrown inside responseHandler1, is
                            // reported as LIKE_FAIL with a generic text.
                            Config.client.execute(method, responseHandler1);
                        } catch (Exception e) {
                            handler.sendMessage(handler.obtainMessage(LIKE_FAIL, "There is an error."));
                        }
                    }
                }).start();
            }
        });
        TextView comment_text = (TextView) viewLayout.findViewById(R.id.comment_text);
        comment_text.setTextColor(Color.WHITE);
        comment_text.setTypeface(lato_light);
        comment_text.setText(model.comments + " Comments");
        name.setText(model.createdBy);
        // The literal text "null" is treated like a missing value, so the label is left blank in
        // both cases.
        title.setText(model.description != null && !model.description.equals("null") ? model.description : "");
        business.setText(model.company != null && !model.company.equals("null") ? model.company : "");
        business.setId(position);
        business.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                global_index = v.getId();
                
                // In search mode a business tap does nothing; otherwise it sets the business
                // filter in Config and returns result code 7 to the calling activity.
                if (!isSearch)
                {
                    Config.model = Config.photos.get(global_index);
                    Config.type = "business";
                    Config.value = Config.model.business_id;
                    _activity.setResult(7);
                    _activity.finish();
                }
                
            }
        });
        // Only null or empty hides the group; a company of "null" keeps it visible with a blank
        // business label.
        if (model.company == null || model.company.equals(""))
            taken_group.setVisibility(View.GONE);
        else
            taken_group.setVisibility(View.VISIBLE);
        // One "#name" view is added per tag. A tap on one filters by its own tag.
        for (int i = 0; i < model.tags.size(); i++)
        {
            TextView text = new TextView(_activity);
            text.setText("#" + model.tags.get(i).name);
            text.setTypeface(lato_light);
            text.setTextColor(Color.WHITE);
            LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // The margins are raw pixels, not dp.
            layoutParams1.setMargins(4, 2, 2, 2);
            tag.addView(text, layoutParams1);
            // The tag_id travels with the view and is read back as text when the label is tapped.
            text.setTag(model.tags.get(i).tag_id);
            text.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    if (!isSearch)
                    {
                        Config.type = "tag";
                        Config.value = v.getTag().toString();
                        _activity.setResult(7);
                        _activity.finish();
                    }
                    
                }
            });
        }
        
        
        ((ViewPager) container).addView(viewLayout);

        // The same view is the page key that isViewFromObject and destroyItem receive.
        return viewLayout;
    }
    /**
     * Only valid after a comment group has been tapped, since current_comment_text is set only in
     * that listener.
     */
    public void updateCommentView()
    {
        current_comment_text.setText(Config.model.comments + " Comments");
    }
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((RelativeLayout) object);

    }
    /**
     * Reads only the first line of the body as JSON. On success, domainObject.likes goes to
     * handler. Otherwise the first entry of errors is sent, or a generic text when errors is
     * missing or empty, also when the body does not parse.
     */
    ResponseHandler<String> responseHandler1 = new ResponseHandler<String>(){

        // Always returns null; the outcome reaches the UI only through handler messages.
        public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
            BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            String temp = br.readLine();
            Log.d("LIKES", temp);
            try {
                JSONObject jsonObj = new JSONObject(temp);
                if (jsonObj.has("success") && jsonObj.getString("success").equals("true") )
                {                   
                    JSONObject obj = jsonObj.getJSONObject("domainObject");
                    Message msg = new Message();
                    msg.what = LIKE_SUCCESS;
                    // The count is sent as text; for example "5" becomes the label "5 Likes" in
                    // handler.
                    msg.obj = obj.getString("likes");
                    handler.sendMessage(msg);
                    
                    
                }
                else {
                    if (jsonObj.has("errors"))
                    {
                        JSONArray erros = jsonObj.getJSONArray("errors");
                        Message msg = new Message();
                        msg.what = LIKE_FAIL;
                        if (erros.length() > 0)
                            msg.obj = erros.get(0);
                        else msg.obj = "There is an error.";
                        handler.sendMessage(msg);
                    }
                    else {
                        Message msg = new Message();
                        msg.what = LIKE_FAIL;
                        msg.obj = "There is an error.";
                        handler.sendMessage(msg);
                    }                   
                }
            } catch (JSONException e) {
                e.printStackTrace();
                handler.sendMessage(handler.obtainMessage(LIKE_FAIL, "There is an error."));
            }
            return null;
        }
    };
    /**
     * Sends REPORT_SUCCESS when "success" is "true" and REPORT_FAIL otherwise; an unparsable body
     * only prints the stack trace and sends no message.
     */
    ResponseHandler<String> responseHandler2 = new ResponseHandler<String>(){

        public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
            BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            String temp = br.readLine();
            try {
                JSONObject jsonObj = new JSONObject(temp);
                if (jsonObj.has("success") && jsonObj.getString("success").equals("true") )
                {                   
                    Message msg = new Message();
                    msg.what = REPORT_SUCCESS;
                    handler.sendMessage(msg);
                }
                else {
                    Message msg = new Message();
                    msg.what = REPORT_FAIL;
                    handler.sendMessage(msg);
                    
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }
    };
    /**
     * Runs on the looper of the thread that constructed the adapter, which is where the labels and
     * dialogs are touched.
     */
    Handler handler = new Handler()
    {
        public void handleMessage(android.os.Message msg)
        {
            if (msg.what == LIKE_SUCCESS)
            {
                current_like_text.setText(msg.obj + " Likes");
                // The new count is stored in Config.model and written back at global_index into
                // the list chosen by isSearch, so other readers of that list see it.
                Config.model.likes = "" + msg.obj;
                if (isSearch)
                    Config.photos_search.set(global_index, Config.model);
                else Config.photos.set(global_index, Config.model);
                showAlert("Thank you", "You have liked this image.");
            }
            else if (msg.what == LIKE_FAIL)
            {
            	showAlert("Oops", "" + msg.obj);
            }
            else if (msg.what == REPORT_SUCCESS)
            {
                showAlert("Image reported", "An admin will take the action on all reported offenses within 24 hours.");
            }
            else if (msg.what == REPORT_FAIL)
            {
                showAlert("Oops", "Failed.");
            }
        }
    };
    /**
     * The OK button has no listener, so tapping it just dismisses the dialog.
     */
    public void showAlert(String title, String description) {
        new AlertDialog.Builder(this._activity)
        .setTitle(title)
        .setMessage(description)
        .setNegativeButton("OK", null).show();
    }
    /**
     * The page change callbacks only log; they change no state.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        Log.d("mac", "onPageScrolled " + position);
        
    }
    @Override
    public void onPageSelected(int position) {
        Log.d("mac", "onPageSelected " + position);
    }
    @Override
    public void onPageScrollStateChanged(int state) {
        Log.d("mac", "onPageScrollStateChanged");
    }
}
