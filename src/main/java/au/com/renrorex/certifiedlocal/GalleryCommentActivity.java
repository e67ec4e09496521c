/*
 * Shows the comments on one gallery image and lets the user post a new one. refresh() fetches the
 * list on a background thread, and responseHandler1 hands the raw reply to the main-thread handler
 * as a COMMENT_LIST message, which rebuilds the on-screen list. Pressing done, search or enter in
 * the edit field posts the text on another thread; responseHandler turns the reply into a SUCCESS
 * or FAIL message, and SUCCESS clears the field and calls refresh again. The count of comments
 * last loaded is returned to the calling screen as a string extra when the user leaves by either
 * back path.
 */
package au.com.renrorex.certifiedlocal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.com.renrorex.certifiedlocal.model.RoundImageView;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GalleryCommentActivity extends BaseActivity {

    static final String TAG = "GalleryCommentActivity";
    /**
     * Message codes for handler; each background path reports to the main thread only through
     * these values.
     */
    static final int SUCCESS = 1;
    static final int FAIL = 2;
    static final int COMMENT_LIST = 3;

    EditText commentEdit;

    LinearLayout linearLayout;
    LayoutInflater inflater;

    /**
     * Starts at 0 and is overwritten only when a fetched list is non-empty, so an empty reply
     * keeps the previous count.
     */
    int comment_number = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery_comment);

        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        linearLayout = (LinearLayout) findViewById(R.id.scroll_linear);
        // The fetch can start before commentEdit is assigned because the list-building branch only
        // uses linearLayout and inflater, both set above.
        refresh();

        commentEdit = (EditText) findViewById(R.id.comment_edit);
        commentEdit.setTypeface(lato_light);
        commentEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // The key event is null when the editor action comes from the IME
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || event != null
                        && event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    Log.d(TAG, "DONE CLICKED ");
                    // Only a truly empty field is refused; text made only of spaces is not equal
                    // to "" and is sent.
                    if(commentEdit.getText().toString().equals("")) {
                        showAlert("Oops", "Please type something.");
                    } else {
                        // The request runs off the main thread, and the field text is read inside
                        // it, at send time.
                        Thread thread = new Thread(new Runnable() {
                            public void run() {
                                String mAddr = Config.HOST + "/imageComment/save";
                                StringBuilder stringBuilder = new StringBuilder();
                                try {
                                    HttpPost method = new HttpPost(mAddr);

                                    // Add your data
                                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                                    nameValuePairs.add(new BasicNameValuePair("image.id", Config.model.gallery_id));
                                    nameValuePairs.add(new BasicNameValuePair("text", commentEdit.getText().toString()));
                                    method.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                                    method.setHeader("X-Requested-With", "XMLHttpRequest");

                                    // The reply goes to responseHandler; any exception here,
                                    // including one thrown while handling the reply, sends FAIL.
                                    Config.client.execute(method, responseHandler);
                                }catch(Exception ie){
                                    Log.d(TAG, " ERROR " + ie.getMessage());
                                    handler.sendEmptyMessage(FAIL);
                                }
                            }
                        });
                        thread.start();
                    }
                }
                return false;
            }
        });
        // Hides the soft keyboard for the edit field's window.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(commentEdit.getWindowToken(), 0);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Get tracker.
        Tracker t = GoogleAnalytics.getInstance(this).getTracker("UA-XXXXXXXX-X");

        // Send a screen view.
        HashMap<String, String> hitParameters = new HashMap<String, String>();
        // "&t" sets the hit type and "&cd" the screen name for this screen-view hit.
        hitParameters.put("&t", "appview");
        hitParameters.put("&cd", "Gallery Comment Screen");

        t.send(hitParameters);
    }

    public void onClickBackButton(View view) {
        Intent dataIntent = new Intent();
        // The count travels as text, so 4 comments become the extra "4"; the same result is set by
        // onBackPressed.
        dataIntent.putExtra("comment_number", ""+comment_number);
        setResult(Activity.RESULT_OK, dataIntent);

        finish();
    }

    @Override
    public void onBackPressed() {
        Intent dataIntent = new Intent();
        dataIntent.putExtra("comment_number", ""+comment_number);
        setResult(Activity.RESULT_OK, dataIntent);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.gallery_comment, menu);
        return true;
    }

    public void refresh() {
        Log.d(TAG, "refresh");
        Thread thread = new Thread(new Runnable() {
            public void run() {
                // The image id is the last path segment of the list URL.
                String mAddr = Config.HOST + "/imageComment/index/" + Config.model.gallery_id;
                Log.d(TAG, "WEBSERVICE : " + mAddr);
                try {
                    HttpGet method = new HttpGet(mAddr);
                    method.setHeader("X-Requested-With", "XMLHttpRequest");

                    // Failures here are only logged and send no message, so the list on screen
                    // stays as it was.
                    Config.client.execute(method, responseHandler1);
                }catch(Exception ie){
                    Log.d(TAG, " ERROR " + ie.getMessage());
                }
            }
        });
        thread.start();
    }

    ResponseHandler<String> responseHandler = new ResponseHandler<String>() {
        @Override
        public String handleResponse(HttpResponse response)
                throws ClientProtocolException, IOException {
            // Only the first line of the body is read, so the reply must be JSON on one line.
            BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            String temp = br.readLine();
            Log.d(TAG, "RESPONSE " + temp);
            try {
                JSONObject jsonObj = new JSONObject(temp);
                Log.d(TAG, "SUCCESS " + jsonObj.optString("success"));
                // The key's presence decides the outcome, not its value; a reply holding "success"
                // counts as SUCCESS whatever it says.
                if(jsonObj.has("success")) {
                    // If "domainObject" is missing, getJSONObject throws, the catch below logs it,
                    // and no message is sent, so the user sees no alert.
                    JSONObject domainObject = jsonObj.getJSONObject("domainObject");

                    Message msg = new Message();
                    msg.what = SUCCESS;
                    handler.sendMessage(msg);
                } else {
                    Message msg = new Message();
                    msg.what = FAIL;
                    handler.sendMessage(msg);
                }
            }catch(JSONException je) {
                je.printStackTrace();
            }

            // The caller ignores the return value; results reach the UI only through handler.
            return null;
        }
    };

    ResponseHandler<String> responseHandler1 = new ResponseHandler<String>() {
        @Override
        public String handleResponse(HttpResponse response)
                throws ClientProtocolException, IOException {
            BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            String temp = br.readLine();
            Log.d(TAG, "RESPONSE " + temp);
            Message msg = new Message();
            msg.what = COMMENT_LIST;
            // The string is passed unparsed; it is parsed as a JSON array on the main thread.
            msg.obj = temp;
            handler.sendMessage(msg);
            return null;
        }
    };

    /**
     * Created during instance construction on the main thread, so its messages run there and may
     * touch views. It is also given to each avatar download; codes other than the three above
     * match no branch and are ignored.
     */
    Handler handler =  new Handler(){
        @Override
        public void handleMessage(Message message){
            if(message.what==SUCCESS){
                showAlert("Thank you", "Your comment has been successfully posted");
                commentEdit.setText("");
                // Reloading after a post shows the new comment and updates comment_number.
                refresh();
            } else if(message.what==FAIL){
                showAlert("Oops", "Failed.");
            } else if(message.what==COMMENT_LIST){
                // Old cells are removed before parsing, so a reply that is not a JSON array leaves
                // the list empty.
                linearLayout.removeAllViews();
                try {
                    JSONArray comments = new JSONArray((String)message.obj);
                    Log.d(TAG, "COMMENTS NUMBER : " + comments.length());
                    // Example: a three-item array sets comment_number to 3; an empty array removes
                    // all cells but keeps the earlier count.
                    if(comments.length()>0)
                        comment_number = comments.length();
                    for(int i=0; i<comments.length(); i++) {
                        JSONObject obj = comments.getJSONObject(i);
                        // Inflated with no parent; the layout params are supplied when the cell is
                        // added below.
                        View view = inflater.inflate(R.layout.comment_cell, null);

                        RoundImageView avatar = (RoundImageView)view.findViewById(R.id.avatar);
                        // A comment without "user" throws here; the catch stops the loop, and the
                        // cells built before it stay on screen.
                        JSONObject user = obj.getJSONObject("user");
                        // An avatar download starts only when "avatar" exists and is not JSON
                        // null; otherwise the cell keeps its layout's default image.
                        if(user.has("avatar") && !user.isNull("avatar")) {
                            JSONObject avatarObj = user.getJSONObject("avatar");
                            // Gets the cell's image view, the thumbnail path and the shared
                            // handler, then starts.
                            MacImageDownload3 macImageDownload = new MacImageDownload3(avatar, avatarObj.getString("thumbnailPath"), handler);
                            macImageDownload.start();
                        }

                        TextView titleView = (TextView)view.findViewById(R.id.name);
                        titleView.setGravity(Gravity.LEFT);
                        titleView.setTextColor(Color.BLACK);
                        String first_name = "";
                        if(user.has("firstName") && !user.isNull("firstName"))
                            first_name = user.getString("firstName");
                        String last_name = "";
                        if(user.has("lastName") && !user.isNull("lastName"))
                            last_name = user.getString("lastName");
                        // Missing parts become empty strings, so a user with only a last name is
                        // shown with a leading space.
                        titleView.setText(first_name + " " + last_name);

                        TextView summaryView = (TextView)view.findViewById(R.id.comment);
                        summaryView.setTextColor(Color.BLACK);
                        // Long comments are shown on one line.
                        summaryView.setSingleLine();
                        String text = "";
                        if(obj.has("text") && !obj.isNull("text"))
                            text = obj.getString("text");
                        summaryView.setText(text);

                        titleView.setTypeface(lato_light);
                        summaryView.setTypeface(lato_light);

                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        // These margins are raw pixel values, not density-scaled units.
                        layoutParams.setMargins(5, 7, 5, 8);

                        linearLayout.addView(view, layoutParams);
                    }
                }catch(JSONException je) {
                    // A malformed entry ends the loop early; cells already added are kept.
                    je.printStackTrace();
                }
            }
        }
    };
}
