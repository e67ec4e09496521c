/*
 * Loads a business profile from the server, renders it into a scrolling detail panel, and handles
 * favouriting, posting reviews and reporting reviews. downloadDetail fetches the profile on a
 * worker thread, and favDetailHandler hands the first line of the reply to detailHandler as a
 * DETAIL message. On the main thread, detailHandler then fills the contact fields, map markers,
 * deal, reward and review rows, and starts a Timer that refreshes each dated row's countdown every
 * two seconds. Favourite, unfavourite and rating posts each return through their own
 * ResponseHandler to the same detailHandler. onCreate must run first. detailScroll, the three
 * groups, the buttons, stars, review_edit and FRAGMENT_TYPE must be assigned before a DETAIL
 * message arrives, because detailHandler uses them without checks.
 */
package au.com.renrorex.certifiedlocal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import au.com.renrorex.certifiedlocal.lazyloading.ImageLoader;
import au.com.renrorex.certifiedlocal.model.RoundImageView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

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

public class BaseFragment extends Fragment {
	public static String TAG = "BaseFragment";
	/**
	 * Created in onCreate and used for the featured image, the business avatar, and every deal and
	 * reward banner whose thumbnail path contains "http".
	 */
	public ImageLoader imageLoader;
	/**
	 * All four are loaded in onCreate; the views built in this class use only lato_light.
	 */
	Typeface oswald, oswald_regular, lato_light, lato_regular;
	boolean isFirstLoaded;
	/**
	 * Values for Message.what. They tell detailHandler what msg.obj holds: DETAIL carries the
	 * profile JSON line, FAV_SUCCESS and UNFAV_SUCCESS carry the favourite or unfavourite reply,
	 * and RATING_POST carries the review-post reply.
	 */
	static final int DETAIL = 1;
	static final int FAV_SUCCESS = 2;
	static final int UNFAV_SUCCESS = 3;
	static final int FAILED = 4;
	static final int RATING_POST = 5;
	/**
	 * Set by downloadDetail before its request starts. It is then read by the review, favourite,
	 * share, "more reviews" and re-download paths, so all of them act on the profile most recently
	 * requested.
	 */
	String business_id;
	/**
	 * Created lazily by the first showLoadingDialog call and reused afterwards, so only one
	 * progress dialog exists per fragment.
	 */
	private ProgressDialog progress;
	/**
	 * The countdown refresher. It is replaced on every DETAIL message and cancelled by
	 * onBackPressed, onDestroy, or changeClockView once the panel is hidden.
	 */
	private Timer detailTimer;
	/**
	 * Resolved once from the host activity's SupportMapFragment on the first DETAIL message, then
	 * reused. It is cleared before each render so markers from a previous business do not remain.
	 */
	private GoogleMap googleMapDetail;
	public Activity mActivity;
	/**
	 * Compared with "TAB_A", "TAB_B" and "TAB_D" to choose which map fragment id to look up. It
	 * must be non-null when the map is first resolved.
	 */
	String FRAGMENT_TYPE;
	/**
	 * Its visibility acts as the "detail is open" flag read by onBackPressed, checkDepth and
	 * changeClockView.
	 */
	public ScrollView detailScroll;
	Button back_button, search_button;
	LayoutInflater inflater;
	/**
	 * star1 to star5 are the review-input stars. ratingListner uses the tapped view's id as the
	 * rating, so their ids must be 1 to 5.
	 */
	ImageView post_btn, fav_btn, star1, star2, star3, star4, star5;
	EditText review_edit;
	/**
	 * rating is the star value chosen for a new review; 0 means none is chosen, and posting is
	 * refused while it is 0. The two counts tell the timer how many row ids, 0 to n-1, to look up
	 * in each group.
	 */
	int rating, numOfDealInDetail, numOfRewardInDetail;
	boolean isTransmit;
	/**
	 * A Handler built without a Looper binds to the thread that creates the fragment, normally the
	 * main thread. Worker threads post UI work such as alerts through it.
	 */
	Handler favHandler = new Handler();
	LinearLayout deal_group, reward_group, review_group;

	/**
	 * Runs on the HTTP worker thread. It reads only the first line of the body and forwards it as
	 * a DETAIL message, because views may only be touched on the main thread. It returns null
	 * because the result travels by message rather than through execute's return value.
	 */
	ResponseHandler<String> favDetailHandler = new ResponseHandler<String>() {

		public String handleResponse(HttpResponse response)
				throws ClientProtocolException, IOException {

			BufferedReader br = new BufferedReader(new InputStreamReader(
					response.getEntity().getContent()));

			final String temp = br.readLine();

			Log.d(TAG, "favDetailHandler " + temp);
			Message msg = new Message();
			msg.obj = temp;
			msg.what = DETAIL;
			detailHandler.sendMessage(msg);
			return null;
		}

	};

	/**
	 * Same pattern as favDetailHandler: the first reply line goes to detailHandler tagged
	 * RATING_POST, so the review form is reset on the main thread.
	 */
	ResponseHandler<String> ratingPostHandler = new ResponseHandler<String>() {

		public String handleResponse(HttpResponse response)
				throws ClientProtocolException, IOException {

			BufferedReader br = new BufferedReader(new InputStreamReader(
					response.getEntity().getContent()));

			final String temp = br.readLine();

			Log.d(TAG, "RATING_POST " + temp);
			Message msg = new Message();
			msg.obj = temp;
			msg.what = RATING_POST;
			detailHandler.sendMessage(msg);

			return null;
		}

	};

	/**
	 * Forwards the unfavourite reply as UNFAV_SUCCESS. The log label matches favDetailHandler's,
	 * so log lines alone do not tell the two apart.
	 */
	ResponseHandler<String> unfavouriteHandler = new ResponseHandler<String>() {

		public String handleResponse(HttpResponse response)
				throws ClientProtocolException, IOException {

			BufferedReader br = new BufferedReader(new InputStreamReader(
					response.getEntity().getContent()));

			final String temp = br.readLine();

			Log.d(TAG, "favDetailHandler " + temp);
			Message msg = new Message();
			msg.obj = temp;
			msg.what = UNFAV_SUCCESS;
			detailHandler.sendMessage(msg);
			return null;
		}

	};

	/**
	 * Forwards the add-to-favourite reply as FAV_SUCCESS for the alert in detailHandler.
	 */
	ResponseHandler<String> favouriteHandler = new ResponseHandler<String>() {

		public String handleResponse(HttpResponse response)
				throws ClientProtocolException, IOException {

			BufferedReader br = new BufferedReader(new InputStreamReader(
					response.getEntity().getContent()));

			final String temp = br.readLine();

			Log.d(TAG, "favDetailHandler " + temp);
			Message msg = new Message();
			msg.obj = temp;
			msg.what = FAV_SUCCESS;
			detailHandler.sendMessage(msg);
			return null;
		}

	};
	/**
	 * The tapped star's view id becomes the rating, and every star up to it is filled. For
	 * example, tapping the view with id 3 sets rating to 3 and shows stars 1 to 3 selected and 4
	 * to 5 unselected. Any other id is still stored in rating but changes no star image.
	 */
	OnClickListener ratingListner = new OnClickListener() {

		@Override
		public void onClick(View vw) {
			rating = vw.getId();
			Log.d(TAG, "RATING " + rating);

			if (rating == 1) {
				star1.setImageResource(R.drawable.large_star_selected);
				star2.setImageResource(R.drawable.large_star_unselected);
				star3.setImageResource(R.drawable.large_star_unselected);
				star4.setImageResource(R.drawable.large_star_unselected);
				star5.setImageResource(R.drawable.large_star_unselected);
			} else if (rating == 2) {

				star1.setImageResource(R.drawable.large_star_selected);
				star2.setImageResource(R.drawable.large_star_selected);
				star3.setImageResource(R.drawable.large_star_unselected);
				star4.setImageResource(R.drawable.large_star_unselected);
				star5.setImageResource(R.drawable.large_star_unselected);

			} else if (rating == 3) {
				star1.setImageResource(R.drawable.large_star_selected);
				star2.setImageResource(R.drawable.large_star_selected);
				star3.setImageResource(R.drawable.large_star_selected);
				star4.setImageResource(R.drawable.large_star_unselected);
				star5.setImageResource(R.drawable.large_star_unselected);
			} else if (rating == 4) {

				star1.setImageResource(R.drawable.large_star_selected);
				star2.setImageResource(R.drawable.large_star_selected);
				star3.setImageResource(R.drawable.large_star_selected);
				star4.setImageResource(R.drawable.large_star_selected);
				star5.setImageResource(R.drawable.large_star_unselected);
			} else if (rating == 5) {

				star1.setImageResource(R.drawable.large_star_selected);
				star2.setImageResource(R.drawable.large_star_selected);
				star3.setImageResource(R.drawable.large_star_selected);
				star4.setImageResource(R.drawable.large_star_selected);
				star5.setImageResource(R.drawable.large_star_selected);
			}

		}

	};
	/**
	 * The single main-thread dispatcher for every server reply in this class. Short "success"
	 * replies and full profile renders arrive here by their what code.
	 */
	Handler detailHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// A reply counts as success only when "success" reads as the string "true". org.json's
			// getString also turns a JSON boolean true into "true". A missing key or any other
			// value shows "Failed.", and a reply that is not JSON is dropped silently.
			if (msg.what == FAV_SUCCESS || msg.what == UNFAV_SUCCESS
					|| msg.what == RATING_POST) {
				String temp = (String) msg.obj;

				try {
					final JSONObject jsonObj = new JSONObject(temp);
					if (jsonObj.has("success")
							&& jsonObj.getString("success").equals("true")) {

						if (msg.what == RATING_POST) {
							// After a successful post, the text, the rating and the stars are
							// reset, and the profile is downloaded again so the new review
							// appears. With rating back at 0, the user cannot repost the same
							// review without picking stars again.
							showAlert("Thank you",
									"Your feedback has been successfully submitted.");

							review_edit.setText("");
							rating = 0;
							star1.setImageResource(R.drawable.large_star_unselected);
							star2.setImageResource(R.drawable.large_star_unselected);
							star3.setImageResource(R.drawable.large_star_unselected);
							star4.setImageResource(R.drawable.large_star_unselected);
							star5.setImageResource(R.drawable.large_star_unselected);

							downloadDetail(business_id);

						} else if (msg.what == FAV_SUCCESS) {

							showAlert("Thank you!",
									"This is now one of your favourite locals.");

							// Set for both adding and removing a favourite, so it records that the
							// favourite state changed, not which way.
							Config.pressedFav = true;

						} else if (msg.what == UNFAV_SUCCESS) {

							showAlert("Thank you!",
									"This has been successfully removed.");
							Config.pressedFav = true;

						}

					} else {
						Toast.makeText(mActivity, "Failed.", Toast.LENGTH_SHORT)
								.show();

					}
				} catch (JSONException e) {
				}

			} else if (msg.what == DETAIL) {
				// Rebuilds the whole detail panel from the profile JSON in msg.obj.
				Log.d(TAG, "!!!!!!!!!!!");

				// Every render appends fresh rows, so the old ones are removed first. Without
				// this, the re-download after a rating post would show each deal, reward and
				// review twice.
				deal_group.removeAllViews();
				reward_group.removeAllViews();
				review_group.removeAllViews();
				// Cancelling the previous timer keeps only one refresher running when a new
				// profile is shown.
				if (detailTimer != null) {
					detailTimer.cancel();
					detailTimer = null;
				}
				detailTimer = new Timer();
				// Refreshes the countdown clocks of deals and rewards every two seconds
				detailTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						// This runs on the Timer's own thread. It only reads each row's from and
						// to text and posts changeClockView to detailHandler, so the UI changes
						// happen on the main thread. Rows are found by an id equal to their index,
						// which is set only for rows that have a validFrom, so other rows are
						// skipped.
						for (int i = 0; i < numOfDealInDetail; i++) {

							final View deal1 = deal_group.findViewById(i);
							if (deal1 != null
									&& (TextView) deal1.findViewById(R.id.from) != null) {

								final String from = ((TextView) deal1
										.findViewById(R.id.from)).getText()
										.toString();
								final String to = ((TextView) deal1
										.findViewById(R.id.to)).getText()
										.toString();
								// Rows with an empty start or end text get no clock update.
								if (!from.equals("") && !to.equals(""))
									detailHandler.post(new Runnable() {

										@Override
										public void run() {
											changeClockView(from, to, deal1);

										}

									});
							}
						}
						// Rewards get the same pass. Their ids also count from 0, but each lookup
						// is limited to reward_group, so deal and reward ids do not clash.
						for (int i = 0; i < numOfRewardInDetail; i++) {
							final View deal1 = reward_group.findViewById(i);

							if (deal1 != null
									&& (TextView) deal1.findViewById(R.id.from) != null) {
								final String from = ((TextView) deal1
										.findViewById(R.id.from)).getText()
										.toString();
								final String to = ((TextView) deal1
										.findViewById(R.id.to)).getText()
										.toString();
								if (!from.equals("") && !to.equals("")) {
									detailHandler.post(new Runnable() {

										@Override
										public void run() {
											changeClockView(from, to, deal1);

										}
									});

								}
							}

						}

					}
				}, 0, 2000);
				final String temp = (String) msg.obj;
				try {
					final JSONObject jsonObj = new JSONObject(temp);
					// A profile without "user" is treated as an error: the panel is hidden, the
					// search button returns in MainActivity, and a toast is shown.
					if (jsonObj.has("user")) {
						final JSONObject user = jsonObj.getJSONObject("user");

						// Both contact fields get lato_light; phone_text ends up holding the phone
						// view that the block below fills.
						TextView phone_text = (TextView) detailScroll
								.findViewById(R.id.web_text);
						phone_text.setTypeface(lato_light);

						phone_text = (TextView) detailScroll
								.findViewById(R.id.phone_text);
						phone_text.setTypeface(lato_light);

						phone_text = (TextView) detailScroll
								.findViewById(R.id.phone_text);
						phone_text.setTypeface(lato_light);
						// "phone" is preferred over "mobile". The chosen number is also stored as
						// the view's tag, because the click listener dials the tag with
						// ACTION_CALL. The whole group is hidden when neither field is present.
						if (user.has("phone") && !user.isNull("phone")) {
							phone_text.setText(user.getString("phone"));
							((LinearLayout) detailScroll
									.findViewById(R.id.phone_group))
									.setVisibility(View.VISIBLE);
							phone_text.setTag(user.getString("phone"));
							phone_text.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {

									Intent intent = new Intent(
											Intent.ACTION_CALL, Uri.parse("tel:"
													+ v.getTag()));
									startActivity(intent);

								}
							});
						} else if (user.has("mobile") && !user.isNull("mobile")) {
							phone_text.setText(user.getString("mobile"));
							((LinearLayout) detailScroll
									.findViewById(R.id.phone_group))
									.setVisibility(View.VISIBLE);
							phone_text.setTag(user.getString("mobile"));
							phone_text.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									Intent intent = new Intent(
											Intent.ACTION_CALL, Uri.parse("tel:"
													+ v.getTag()));
									startActivity(intent);

								}
							});
						} else {
							((LinearLayout) detailScroll
									.findViewById(R.id.phone_group))
									.setVisibility(View.GONE);
						}

						TextView web_text = (TextView) detailScroll
								.findViewById(R.id.web_text);
						web_text.setTypeface(lato_light);
						// The website URL is kept in the tag and opened inside GeneralWebActivity
						// with type "website"; the group is hidden when the field is absent or
						// null.
						if (user.has("website") && !user.isNull("website")) {

							web_text.setText(user.getString("website"));

							web_text.setTag(user.getString("website")
									.toString());
							web_text.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									Intent intent = new Intent(mActivity,
											GeneralWebActivity.class);
									intent.putExtra("type", "website");
									intent.putExtra("url", v.getTag().toString());
									startActivity(intent);
								}
							});

							((LinearLayout) detailScroll
									.findViewById(R.id.website_group))
									.setVisibility(View.VISIBLE);
						} else {
							((LinearLayout) detailScroll
									.findViewById(R.id.website_group))
									.setVisibility(View.GONE);
						}

						// Any unsent review text is cleared whenever a profile is rendered.
						review_edit.setText("");
						// The listener is replaced on every render and checks the text before the
						// rating. For example, text "Great" with rating 4 posts user.id,
						// business.id, description "Great" and rating "4" to /review/save/.
						post_btn.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View arg0) {
								Log.d(TAG, "review_edit "
										+ review_edit.getText().toString());
								if (review_edit.getText().toString()
										.equals("")) {
									showAlert("Oops",
											"Please provide a review.");
								} else if (rating == 0) {
									showAlert("Oops",
											"Please provide a rating.");
								} else {

									// The POST runs on a new thread, and its reply reaches
									// detailHandler through ratingPostHandler. The review text and
									// rating are read when the thread runs, not when the button is
									// tapped.
									new Thread(new Runnable() {
										@Override
										public void run() {
											String mAddr = Config.HOST + "/review/save/";
											try {
												HttpPost method = new HttpPost(
														mAddr);
												List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
														2);

												// The user id comes from the "Certified" preferences
												// and is sent as "0" when none is stored.
												SharedPreferences pref = mActivity
														.getSharedPreferences(
																"Certified",
																Activity.MODE_PRIVATE);
												nameValuePairs
														.add(new BasicNameValuePair(
																"user.id",
																pref.getString(
																		"user_id",
																		"0")));
												nameValuePairs
														.add(new BasicNameValuePair(
																"business.id",
																business_id));

												nameValuePairs
														.add(new BasicNameValuePair(
																"description",
																review_edit
																		.getText()
																		.toString()));

												nameValuePairs
														.add(new BasicNameValuePair(
																"rating", ""
																		+ rating));

												method.setEntity(new UrlEncodedFormEntity(
														nameValuePairs));
												// Every request in this class sends this header.
												method.setHeader(
														"X-Requested-With",
														"XMLHttpRequest");

												Config.client.execute(method,
														ratingPostHandler);

											} catch (Exception ie) {
												// Network or encoding failures are only logged. No
												// message reaches detailHandler, so the user sees no
												// alert and the form keeps its text.
												Log.d(TAG, " ERROR "
														+ ie.getMessage());
											}
										}
									}).start();
								}
							}
						});

						// The button's id holds the state: 0 = favourite, 1 = not favourite
						fav_btn.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View fav) {
								// The image and the id flip before the request is sent, so the
								// button shows the new state whatever the server replies; the
								// reply only chooses the alert. For example, id 0 (favourite)
								// turns the image off, sets id 1 and posts to unfavourite.
								if (fav.getId() == 0) {
									fav_btn.setImageResource(R.drawable.favourite_off);

									fav.setId(1);
									new Thread(new Runnable() {
										@Override
										public void run() {
											// The unfavourite call puts the business id in both
											// the path and the form body; the add call below sends
											// it only in the body.
											String mAddr = Config.HOST + "/clientAPI/unfavourite/"
													+ business_id;
											try {
												HttpPost method = new HttpPost(
														mAddr);
												List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
														2);

												nameValuePairs
														.add(new BasicNameValuePair(
																"business.id",
																business_id));
												method.setEntity(new UrlEncodedFormEntity(
														nameValuePairs));
												method.setHeader(
														"X-Requested-With",
														"XMLHttpRequest");

												Config.client.execute(method,
														unfavouriteHandler);

											} catch (Exception ie) {
												Log.d(TAG, " ERROR "
														+ ie.getMessage());
											}
										}
									}).start();
								} else {
									fav_btn.setImageResource(R.drawable.favourite_on);

									fav.setId(0);
									new Thread(new Runnable() {
										@Override
										public void run() {
											String mAddr = Config.HOST + "/clientAPI/addToFavourite/";
											try {
												HttpPost method = new HttpPost(
														mAddr);
												List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
														2);

												nameValuePairs
														.add(new BasicNameValuePair(
																"business.id",
																business_id));
												method.setEntity(new UrlEncodedFormEntity(
														nameValuePairs));
												method.setHeader(
														"X-Requested-With",
														"XMLHttpRequest");

												Config.client.execute(method,
														favouriteHandler);

											} catch (Exception ie) {
												Log.d(TAG, " ERROR "
														+ ie.getMessage());
											}
										}
									}).start();
								}
								Log.d(TAG, "FAV CLICKED ");
							}

						});

						// Sets the initial state from the profile. A missing "favourite" key, or
						// any value that does not read as "true", shows the button as not a
						// favourite with id 1.
						if (jsonObj.has("favourite")
								&& jsonObj.getString("favourite").equals("true")) {
							fav_btn.setImageResource(R.drawable.favourite_on);
							fav_btn.setId(0);
						} else {
							fav_btn.setImageResource(R.drawable.favourite_off);
							fav_btn.setId(1);

						}

						TextView detailText = (TextView) detailScroll
								.findViewById(R.id.shop_name);
						// "company" is required: getString throws when it is missing, and the
						// outer catch then stops the render at this point.
						detailText.setText(user.getString("company"));

						detailText = (TextView) detailScroll
								.findViewById(R.id.shop_description);
						detailText
								.setText(user.has("description")
										&& !user.isNull("description") ? user
										.getString("description") : "");
						detailText.setTypeface(lato_light);

						ImageView more = (ImageView) detailScroll
								.findViewById(R.id.share_button);
						// Shares a plain-text link built from business_id through the system
						// chooser.
						more.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent emailIntent = new Intent(
										Intent.ACTION_SEND);
								emailIntent.setType("text/plain");
								emailIntent
										.putExtra(
												android.content.Intent.EXTRA_TEXT,
												"http://shopdirectory.example/business/"
														+ business_id);
								startActivity(Intent.createChooser(emailIntent,
										"Share now"));

							}
						});
						// The featured image is loaded only when both the object and its
						// thumbnailPath are present. When the object exists but has no path, the
						// view keeps whatever image it already had.
						if (user.has("featuredImage")
								&& !user.isNull("featuredImage")) {

							JSONObject featured = user
									.getJSONObject("featuredImage");
							if (featured.has("thumbnailPath")
									&& !featured.isNull("thumbnailPath")) {

								imageLoader.DisplayImage(
										featured.getString("thumbnailPath"),
										(ImageView) (detailScroll
												.findViewById(R.id.featured)));
								((ImageView) detailScroll
										.findViewById(R.id.featured))
										.setScaleType(ScaleType.CENTER_CROP);
							}

						} else {
							((ImageView) detailScroll
									.findViewById(R.id.featured))
									.setImageResource(R.drawable.image_placeholder);

						}

						// The business avatar follows the same rules as the featured image, with a
						// shop placeholder when "avatar" is absent or null.
						if (user.has("avatar") && !user.isNull("avatar")) {

							JSONObject avatar = user.getJSONObject("avatar");
							if (avatar.has("thumbnailPath")
									&& !avatar.isNull("thumbnailPath")) {

								imageLoader.DisplayImage(
										avatar.getString("thumbnailPath"),
										(ImageView) (detailScroll
												.findViewById(R.id.avatar)));
								((ImageView) detailScroll
										.findViewById(R.id.avatar))
										.setScaleType(ScaleType.CENTER_CROP);
							}

						} else {
							((ImageView) detailScroll
									.findViewById(R.id.avatar))
									.setImageResource(R.drawable.shop_placeholder);
						}

						inflater = (LayoutInflater) mActivity
								.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

						// "deals" must exist. Each deal needs "images", "name", "description",
						// "validFrom" and "validTo" keys, because getString and getJSONArray throw
						// on a missing key even though the code below tolerates null values.
						JSONArray jsonArray = jsonObj.getJSONArray("deals");
						numOfDealInDetail = jsonArray.length();
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject deal = jsonArray.getJSONObject(i);
							String thumanail = "", price, title, description;
							JSONArray images = deal.getJSONArray("images");
							// Only the first image's thumbnail is used. With no images, the empty
							// path fails the "http" test below, so the placeholder is shown.
							if (images.length() > 0) {
								JSONObject image = images.getJSONObject(0);
								thumanail = image.getString("thumbnailPath");
							}

							// A non-null dealText replaces the price. Otherwise the price gets a
							// dollar sign, so a price of 12.5 shows as "$12.5".
							if (deal.isNull("dealText")) {
								price = "$" + deal.getString("price");
							} else {
								price = deal.getString("dealText");
							}

							title = deal.getString("name");
							description = deal.getString("description");

							// The banner is added once, before the first deal, so a business with
							// no deals shows no deals heading.
							if (i == 0) {
								ImageView deal_title = new ImageView(mActivity);
								deal_title.setImageResource(R.drawable.fav_daily_deals_banner);
								deal_title.setScaleType(ScaleType.MATRIX);
								deal_title
										.setBackgroundResource(R.drawable.fav_daily_deals_banner);

								deal_group.addView(deal_title);
							}

							View deal1 = inflater.inflate(
									R.layout.deal_group, null);
							Log.d(TAG,
									"DEAL : VALID FROM "
											+ deal.getString("validFrom")
											+ " ~~~ VALID TO "
											+ deal.getString("validTo"));

							// Only rows with a validFrom get an id equal to their index. That id
							// is what lets the timer find them; rows left without it never show a
							// countdown.
							if (!deal.isNull("validFrom")) {
								deal1.setId(i);

								((TextView) deal1.findViewById(R.id.from))
										.setText(deal.isNull("validFrom") ? ""
												: deal.getString("validFrom"));
								((TextView) deal1.findViewById(R.id.to))
										.setText(deal.isNull("validTo") ? ""
												: deal.getString("validTo"));
							}

							deal_group.addView(deal1);

							RelativeLayout relative = (RelativeLayout) deal1
									.findViewById(R.id.banner);

							// Only thumbnails containing "http" are loaded through imageLoader;
							// any other value shows the placeholder.
							if (thumanail.contains("http")) {
								imageLoader.DisplayImage(
										thumanail,
										(ImageView) deal1
												.findViewById(R.id.bannerImg));
							} else {
								((ImageView) deal1.findViewById(R.id.bannerImg))
										.setImageResource(R.drawable.image_placeholder);
							}
							((ImageView) deal1.findViewById(R.id.bannerImg))
									.setScaleType(ScaleType.CENTER_CROP);

							((TextView) deal1.findViewById(R.id.descriptionView))
									.setText(description);

							((TextView) deal1.findViewById(R.id.titleView))
									.setText(title);

							((TextView) deal1.findViewById(R.id.titleView))
									.setTextColor(Color.parseColor("#882C50"));

							((TextView) deal1.findViewById(R.id.price))
									.setText(price);

							((TextView) deal1.findViewById(R.id.descriptionView))
									.setTypeface(lato_light);

							((TextView) deal1.findViewById(R.id.titleView))
									.setTypeface(lato_light);

							((TextView) deal1.findViewById(R.id.price))
									.setTypeface(lato_light);

							// The description view is stored as the banner's tag, so tapping the
							// banner reveals it. Nothing here hides it again.
							relative.setTag(deal1.findViewById(R.id.descriptionView));

							relative.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									((TextView) v.getTag())
											.setVisibility(View.VISIBLE);
								}
							});

						}

						jsonArray = jsonObj.getJSONArray("rewards");
						numOfRewardInDetail = jsonArray.length();
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject deal = jsonArray.getJSONObject(i);
							String thumanail = "", price, title, description;
							JSONArray images = deal.getJSONArray("images");
							if (images.length() > 0) {
								JSONObject image = images.getJSONObject(0);
								thumanail = image.getString("thumbnailPath");
							}

							// A null reward value shows an empty price. Otherwise "pts" is
							// appended, so a value of 150 shows as "150pts".
							if (deal.isNull("value")) {
								price = "";
							} else {
								price = deal.getString("value") + "pts";
							}

							title = deal.getString("name");
							description = deal.getString("description");

							// The rewards heading is added once, before the first reward, as with
							// deals.
							if (i == 0) {
								ImageView deal_title = new ImageView(mActivity);
								deal_title.setImageResource(R.drawable.reward);
								deal_title.setScaleType(ScaleType.MATRIX);
								deal_title.setBackgroundResource(R.drawable.reward);

								reward_group.addView(deal_title);
							}

							View deal1 = inflater.inflate(
									R.layout.reward_group, null);
							Log.d(TAG,
									"REWARD : VALID FROM "
											+ deal.getString("validFrom")
											+ " ~~~ VALID TO "
											+ deal.getString("validTo"));

							// As with deals, only a reward that has a validFrom receives the index
							// id the countdown timer looks for.
							if (!deal.isNull("validFrom")) {
								deal1.setId(i);
								((TextView) deal1.findViewById(R.id.from))
										.setText(deal.isNull("validFrom") ? ""
												: deal.getString("validFrom"));
								((TextView) deal1.findViewById(R.id.to))
										.setText(deal.isNull("validTo") ? ""
												: deal.getString("validTo"));
							}

							reward_group.addView(deal1);

							RelativeLayout relative = (RelativeLayout) deal1
									.findViewById(R.id.banner);

							if (thumanail.contains("http")) {
								imageLoader.DisplayImage(
										thumanail,
										(ImageView) deal1
												.findViewById(R.id.bannerImg));
							} else {
								((ImageView) deal1.findViewById(R.id.bannerImg))
										.setImageResource(R.drawable.image_placeholder);
							}
							((ImageView) deal1.findViewById(R.id.bannerImg))
									.setScaleType(ScaleType.CENTER_CROP);

							Log.d(TAG, "THUMBNAIL ___ " + thumanail);

							((TextView) deal1.findViewById(R.id.descriptionView))
									.setText(description);

							((TextView) deal1.findViewById(R.id.titleView))
									.setText(title);

							((TextView) deal1.findViewById(R.id.titleView))
									.setTextColor(Color.parseColor("#882C50"));

							((TextView) deal1.findViewById(R.id.price))
									.setText(price);

							((TextView) deal1.findViewById(R.id.descriptionView))
									.setTypeface(lato_light);

							((TextView) deal1.findViewById(R.id.titleView))
									.setTypeface(lato_light);

							((TextView) deal1.findViewById(R.id.price))
									.setTypeface(lato_light);

							relative.setTag(deal1.findViewById(R.id.descriptionView));

							relative.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									((TextView) v.getTag())
											.setVisibility(View.VISIBLE);
								}
							});

						}

						// The map is looked up only on the first render. TAB_A and TAB_B accept
						// the main activity or their own search activity. TAB_D looks up fav_map
						// on MainActivity only.
						if (googleMapDetail == null) {
							if (FRAGMENT_TYPE.equals("TAB_A")) {

								if (mActivity instanceof MainActivity) {
									SupportMapFragment st = ((SupportMapFragment) ((MainActivity) mActivity)
											.getSupportFragmentManager()
											.findFragmentById(R.id.offer_map));

									googleMapDetail = st.getMap();
								} else if (mActivity instanceof OfferSearchActivity) {
									SupportMapFragment st = ((SupportMapFragment) ((OfferSearchActivity) mActivity)
											.getSupportFragmentManager()
											.findFragmentById(R.id.offer_map));

									googleMapDetail = st.getMap();
								}
							} else if (FRAGMENT_TYPE.equals("TAB_B")) {
								if (mActivity instanceof MainActivity) {
									SupportMapFragment st = ((SupportMapFragment) ((MainActivity) mActivity)
											.getSupportFragmentManager()
											.findFragmentById(R.id.local_map2));

									googleMapDetail = st.getMap();
								} else if (mActivity instanceof LocalSearchActivity) {
									SupportMapFragment st = ((SupportMapFragment) ((LocalSearchActivity) mActivity)
											.getSupportFragmentManager()
											.findFragmentById(R.id.local_map2));

									googleMapDetail = st.getMap();
								}
							} else if (FRAGMENT_TYPE.equals("TAB_D")) {
								SupportMapFragment st = ((SupportMapFragment) ((MainActivity) mActivity)
										.getSupportFragmentManager()
										.findFragmentById(R.id.fav_map));

								googleMapDetail = st.getMap();
							}

						}

						// Removes markers left by any previously shown business before new ones
						// are added.
						googleMapDetail.clear();

						JSONObject memberType = user
								.getJSONObject("memberType");

						// Markers are added only when "categories" exists. A first category named
						// "Petrol Stations" gets the petrol icon; any other name, or an empty
						// list, gets the silver pin. The current-location marker is added only
						// when Config.currentModel is set.
						if (user.has("categories")
								&& !user.isNull("categories")) {
							JSONArray categories = user
									.getJSONArray("categories");
							if (categories.length() > 0) {
								JSONObject type = categories.getJSONObject(0);

								if (type.getString("name").equals(
										"Petrol Stations")) {

									if (Config.currentModel != null)
										googleMapDetail
												.addMarker(new MarkerOptions()
														.position(
																new LatLng(
																		Double.parseDouble(Config.currentModel.location_lat),
																		Double.parseDouble(Config.currentModel.location_lon)))
														.title("Current Location")
														.icon(BitmapDescriptorFactory
																.fromResource(R.drawable.current)));

									// The title is stored as "lat --- lon" because the info-window
									// click handler splits it back into coordinates. The snippet
									// carries company and address for MapDialogAdapter.
									googleMapDetail
											.addMarker(new MarkerOptions()
													.position(
															new LatLng(
																	Double.parseDouble(user
																			.getString("lat")),
																	Double.parseDouble(user
																			.getString("lon"))))
													.title(user
															.getString("lat")
															+ " --- "
															+ user.getString("lon"))
													.icon(BitmapDescriptorFactory
															.fromResource(R.drawable.petrol_icon))
													.snippet(user
															.getString("company")
															+ " --- "
															+ user.getString("address")));
								} else {

									if (Config.currentModel != null)
										googleMapDetail
												.addMarker(new MarkerOptions()
														.position(
																new LatLng(
																		Double.parseDouble(Config.currentModel.location_lat),
																		Double.parseDouble(Config.currentModel.location_lon)))
														.title("Current Location")
														.icon(BitmapDescriptorFactory
																.fromResource(R.drawable.current)));

									googleMapDetail
											.addMarker(new MarkerOptions()
													.position(
															new LatLng(
																	Double.parseDouble(user
																			.getString("lat")),
																	Double.parseDouble(user
																			.getString("lon"))))
													.title(user
															.getString("lat")
															+ " --- "
															+ user.getString("lon"))
													.icon(BitmapDescriptorFactory
															.fromResource(R.drawable.silver_pin))
													.snippet(user
															.getString("company")
															+ " --- "
															+ user.getString("address")));
								}
							} else {

								if (Config.currentModel != null)
									googleMapDetail
											.addMarker(new MarkerOptions()
													.position(
															new LatLng(
																	Double.parseDouble(Config.currentModel.location_lat),
																	Double.parseDouble(Config.currentModel.location_lon)))
													.title("Current Location")
													.icon(BitmapDescriptorFactory
															.fromResource(R.drawable.current)));

								googleMapDetail.addMarker(new MarkerOptions()
										.position(new LatLng(
												Double.parseDouble(user
														.getString("lat")),
												Double.parseDouble(user
														.getString("lon"))))
										.title(user.getString("lat") + " --- "
												+ user.getString("lon"))
										.icon(BitmapDescriptorFactory
												.fromResource(R.drawable.silver_pin))
										.snippet(
												user.getString("company")
														+ " --- "
														+ user.getString("address")));
							}
						}

						// Info windows are drawn by MapDialogAdapter. A tap on any window other
						// than the current-location one opens the marker's coordinates in a maps
						// URL.
						googleMapDetail
								.setInfoWindowAdapter(new MapDialogAdapter(
										mActivity));
						googleMapDetail
								.setOnInfoWindowClickListener(new OnInfoWindowClickListener() {

									@Override
									public void onInfoWindowClick(Marker marker) {
										Log.d(TAG, "onInfoWindowClick "
												+ marker.getTitle());
										if (!marker.getTitle().equals(
												"Current Location")) {
											// Marker title is "lat --- lon"
											String[] items = marker.getTitle()
													.split(" --- ");

											String s = "geo:" + items[0] + ","
													+ items[1];
											// For a title "-33.86 --- 151.2", the split gives
											// "-33.86" and "151.2", and the URL becomes
											// q=loc:-33.86,151.2.
											String geoUri = "http://maps.google.com/maps?q=loc:"
													+ items[0]
													+ ","
													+ items[1];
											Intent intent = new Intent(
													android.content.Intent.ACTION_VIEW,
													Uri.parse(geoUri));
											startActivity(intent);
										}
									}
								});

						// This has its own try so that a bad latitude or longitude, or a missing
						// address or location field, skips only the camera and address lines, and
						// the reviews below are still built.
						try {
							googleMapDetail
									.moveCamera(CameraUpdateFactory
											.newCameraPosition(new CameraPosition.Builder()
													.target(new LatLng(
															Double.parseDouble(user
																	.getString("lat")),
															Double.parseDouble(user
																	.getString("lon"))))
													.zoom(12.5f).bearing(0)
													.tilt(25).build()));

							detailText = (TextView) detailScroll
									.findViewById(R.id.location);
							detailText.setText(user.getString("address"));
							detailText.setTypeface(lato_light);

							if (user.has("location")
									&& !user.isNull("location")) {
								JSONObject location = user
										.getJSONObject("location");

								// Shows suburb, state and postcode separated by spaces. For
								// example, "Parramatta", "NSW" and "2150" become "Parramatta NSW
								// 2150".
								detailText = (TextView) detailScroll
										.findViewById(R.id.postcode);
								detailText.setText(location
										.getString("suburb")
										+ " "
										+ location.getString("state")
										+ " "
										+ location.getString("postcode"));
								detailText.setTypeface(lato_light);
							}
						} catch (Exception e) {
						}
						// The whole review section, including its header and the "more reviews"
						// link, is built only when there is at least one review.
						jsonArray = jsonObj.getJSONArray("reviews");
						if (jsonArray.length() > 0) {
							View review_title = inflater.inflate(
									R.layout.review_title, null);

							TextView text = (TextView) review_title
									.findViewById(R.id.numberView);
							// A null or missing reviewCount is shown as "(0)".
							text.setText("("
									+ (jsonObj.isNull("reviewCount") ? "0"
											: jsonObj.getString("reviewCount"))
									+ ")");

							text.setTypeface(lato_light);

							// overallRating is read only when "rating" is null or absent;
							// otherwise the header keeps "0". Double.valueOf followed by intValue
							// truncates, so "3.7" shows three stars.
							String ratingStr = "0";
							if (jsonObj.isNull("rating")) {

								ratingStr = jsonObj.getString("overallRating");
							}
							// This local rating hides the field for the rest of this block. The
							// per-review assignment further down therefore writes this local, and
							// the user's chosen rating is not touched.
							int rating = Double.valueOf(ratingStr).intValue();

							// Values outside 1 to 5, including 0, set no star image, so the
							// layout's default stars remain.
							if (rating == 1) {
								ImageView star1 = (ImageView) review_title
										.findViewById(R.id.star_0);
								star1.setImageResource(R.drawable.star_on);

								ImageView star2 = (ImageView) review_title
										.findViewById(R.id.star_1);
								star2.setImageResource(R.drawable.star_off);

								ImageView star3 = (ImageView) review_title
										.findViewById(R.id.star_2);
								star3.setImageResource(R.drawable.star_off);

								ImageView star4 = (ImageView) review_title
										.findViewById(R.id.star_3);
								star4.setImageResource(R.drawable.star_off);

								ImageView star5 = (ImageView) review_title
										.findViewById(R.id.star_4);
								star5.setImageResource(R.drawable.star_off);

							} else if (rating == 2) {
								ImageView star1 = (ImageView) review_title
										.findViewById(R.id.star_0);
								star1.setImageResource(R.drawable.star_on);

								ImageView star2 = (ImageView) review_title
										.findViewById(R.id.star_1);
								star2.setImageResource(R.drawable.star_on);

								ImageView star3 = (ImageView) review_title
										.findViewById(R.id.star_2);
								star3.setImageResource(R.drawable.star_off);

								ImageView star4 = (ImageView) review_title
										.findViewById(R.id.star_3);
								star4.setImageResource(R.drawable.star_off);

								ImageView star5 = (ImageView) review_title
										.findViewById(R.id.star_4);
								star5.setImageResource(R.drawable.star_off);

							} else if (rating == 3) {
								ImageView star1 = (ImageView) review_title
										.findViewById(R.id.star_0);
								star1.setImageResource(R.drawable.star_on);

								ImageView star2 = (ImageView) review_title
										.findViewById(R.id.star_1);
								star2.setImageResource(R.drawable.star_on);

								ImageView star3 = (ImageView) review_title
										.findViewById(R.id.star_2);
								star3.setImageResource(R.drawable.star_on);

								ImageView star4 = (ImageView) review_title
										.findViewById(R.id.star_3);
								star4.setImageResource(R.drawable.star_off);

								ImageView star5 = (ImageView) review_title
										.findViewById(R.id.star_4);
								star5.setImageResource(R.drawable.star_off);
							} else if (rating == 4) {
								ImageView star1 = (ImageView) review_title
										.findViewById(R.id.star_0);
								star1.setImageResource(R.drawable.star_on);

								ImageView star2 = (ImageView) review_title
										.findViewById(R.id.star_1);
								star2.setImageResource(R.drawable.star_on);

								ImageView star3 = (ImageView) review_title
										.findViewById(R.id.star_2);
								star3.setImageResource(R.drawable.star_on);

								ImageView star4 = (ImageView) review_title
										.findViewById(R.id.star_3);
								star4.setImageResource(R.drawable.star_on);

								ImageView star5 = (ImageView) review_title
										.findViewById(R.id.star_4);
								star5.setImageResource(R.drawable.star_off);
							} else if (rating == 5) {
								ImageView star1 = (ImageView) review_title
										.findViewById(R.id.star_0);
								star1.setImageResource(R.drawable.star_on);

								ImageView star2 = (ImageView) review_title
										.findViewById(R.id.star_1);
								star2.setImageResource(R.drawable.star_on);

								ImageView star3 = (ImageView) review_title
										.findViewById(R.id.star_2);
								star3.setImageResource(R.drawable.star_on);

								ImageView star4 = (ImageView) review_title
										.findViewById(R.id.star_3);
								star4.setImageResource(R.drawable.star_on);

								ImageView star5 = (ImageView) review_title
										.findViewById(R.id.star_4);
								star5.setImageResource(R.drawable.star_on);
							}

							review_group.addView(review_title);
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject review = jsonArray.getJSONObject(i);

								View rewiew_group = inflater.inflate(
										R.layout.rewiew_group, null);
								Log.d(TAG, "review " + review.toString());

								ImageView report = (ImageView) rewiew_group
										.findViewById(R.id.report);
								// The review id is stored in the report icon's tag, and the report
								// thread builds its URL from it.
								report.setTag(review.getString("id"));
								report.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(final View vw) {
										// NO is the positive button and does nothing. YES, on the
										// negative button, sends GET /review/report/<id>, and
										// reportFinished then shows the outcome.
										new AlertDialog.Builder(mActivity)
												.setTitle("Please Confirm")
												.setMessage(
														"Would you like to report this to Shop Directory?")
												.setPositiveButton("NO", null)
												.setNegativeButton(
														"YES",
														new DialogInterface.OnClickListener() {
															@Override
															public void onClick(
																	DialogInterface arg0,
																	int arg1) {

																new Thread(
																		new Runnable() {
																			@Override
																			public void run() {
																				String mAddr = Config.HOST + "/review/report/"
																						+ vw.getTag();
																				Log.d(TAG,
																						"review report url : "
																								+ mAddr);
																				try {

																					HttpGet method = new HttpGet(
																							mAddr);
																					method.setHeader(
																							"X-Requested-With",
																							"XMLHttpRequest");
																					Config.client
																							.execute(
																									method,
																									reportFinished);

																				} catch (Exception ie) {
																					Log.d(TAG,
																							" ERROR "
																									+ ie.getMessage());
																				}
																			}
																		})
																		.start();
															}
														})
												.show();

									}
								});

								JSONObject reviewUser = review.getJSONObject("user");
								if (reviewUser.has("avatar")
										&& !reviewUser.isNull("avatar")) {

									JSONObject avatar = reviewUser
											.getJSONObject("avatar");
									if (avatar.has("thumbnailPath")
											&& !avatar.isNull("thumbnailPath")) {

										Log.d(TAG, "REVIEW THUMBNAIL "
												+ avatar.getString("thumbnailPath"));

										// Reviewer avatars go through MacImageDownload3, given the
										// round avatar view, the path and detailHandler, instead
										// of imageLoader.
										new MacImageDownload3(
												(RoundImageView) rewiew_group
														.findViewById(R.id.avatar),
												avatar.getString("thumbnailPath"),
												detailHandler).start();
									}

								}
								// Reset for each review, so a review with a null rating falls back
								// to 0 instead of reusing the previous review's value. The name
								// line joins firstName and lastName with a space, so a review with
								// only firstName "Sam" shows "Sam ".
								ratingStr = "0";
								Log.d(TAG, "user -- " + reviewUser.toString());

								((TextView) rewiew_group.findViewById(R.id.name)).setText((reviewUser
										.has("firstName")
										&& !reviewUser.isNull("firstName") ? reviewUser
										.getString("firstName") : "")
										+ " "
										+ (reviewUser.has("lastName")
												&& !reviewUser.isNull("lastName") ? reviewUser
												.getString("lastName") : ""));

								((TextView) rewiew_group
										.findViewById(R.id.description))
										.setText(review.getString("description"));

								((TextView) rewiew_group.findViewById(R.id.name))
										.setTypeface(lato_light);

								((TextView) rewiew_group
										.findViewById(R.id.description))
										.setTypeface(lato_light);

								// Review rows use the start_0 to start_4 ids, unlike the header's
								// star_0 to star_4. Ratings outside 1 to 5 keep the layout's
								// stars.
								if (!review.isNull("rating"))
									ratingStr = review.getString("rating");

								rating = Double.valueOf(ratingStr).intValue();

								Log.d(TAG, "item.rating " + rating);

								ImageView star1 = (ImageView) rewiew_group
										.findViewById(R.id.start_0), star2 = (ImageView) rewiew_group
										.findViewById(R.id.start_1), star3 = (ImageView) rewiew_group
										.findViewById(R.id.start_2), star4 = (ImageView) rewiew_group
										.findViewById(R.id.start_3), star5 = (ImageView) rewiew_group
										.findViewById(R.id.start_4);

								if (rating == 1) {
									star1.setImageResource(R.drawable.star_on);
									star2.setImageResource(R.drawable.star_off);
									star3.setImageResource(R.drawable.star_off);
									star4.setImageResource(R.drawable.star_off);
									star5.setImageResource(R.drawable.star_off);
								} else if (rating == 2) {
									star1.setImageResource(R.drawable.star_on);
									star2.setImageResource(R.drawable.star_on);
									star3.setImageResource(R.drawable.star_off);
									star4.setImageResource(R.drawable.star_off);
									star5.setImageResource(R.drawable.star_off);
								} else if (rating == 3) {
									star1.setImageResource(R.drawable.star_on);
									star2.setImageResource(R.drawable.star_on);
									star3.setImageResource(R.drawable.star_on);
									star4.setImageResource(R.drawable.star_off);
									star5.setImageResource(R.drawable.star_off);
								} else if (rating == 4) {
									star1.setImageResource(R.drawable.star_on);
									star2.setImageResource(R.drawable.star_on);
									star3.setImageResource(R.drawable.star_on);
									star4.setImageResource(R.drawable.star_on);
									star5.setImageResource(R.drawable.star_off);
								} else if (rating == 5) {
									star1.setImageResource(R.drawable.star_on);
									star2.setImageResource(R.drawable.star_on);
									star3.setImageResource(R.drawable.star_on);
									star4.setImageResource(R.drawable.star_on);
									star5.setImageResource(R.drawable.star_on);
								}

								review_group.addView(rewiew_group);

								// Replies are added straight after their parent review as grey
								// rows that reuse the review layout, with the rating hidden and
								// the bar and badge shown.
								if (review.has("replies")
										&& !review.isNull("replies")) {
									JSONArray jsonArray2 = review
											.getJSONArray("replies");
									for (int j = 0; j < jsonArray2.length(); j++) {
										JSONObject review2 = jsonArray2
												.getJSONObject(j);

										View rewiew_group2 = inflater
												.inflate(R.layout.rewiew_group,
														null);
										Log.d(TAG, "REPLIES review "
												+ review2.toString());

										ImageView report2 = (ImageView) rewiew_group2
												.findViewById(R.id.report);
										report2.setTag(review2.getString("id"));
										report2.setOnClickListener(new OnClickListener() {

											@Override
											public void onClick(final View vw) {
												showAlert(
														"Review reported",
														"An admin will take the action on all reported offenses within 24 hours.");
												new Thread(new Runnable() {
													@Override
													public void run() {
														String mAddr = Config.HOST + "/review/report/"
																+ vw.getTag();
														Log.d(TAG,
																"review report url : "
																		+ mAddr);
														try {

															HttpGet method = new HttpGet(
																	mAddr);
															method.setHeader(
																	"X-Requested-With",
																	"XMLHttpRequest");
															Config.client
																	.execute(
																			method,
																			reportFinished);

														} catch (Exception ie) {
															Log.d(TAG,
																	" ERROR "
																			+ ie.getMessage());
														}
													}
												}).start();

											}
										});

										JSONObject user2 = review2
												.getJSONObject("user");
										if (user2.has("avatar")
												&& !user2.isNull("avatar")) {

											JSONObject avatar = user2
													.getJSONObject("avatar");
											if (avatar
													.has("thumbnailPath")
													&& !avatar
															.isNull("thumbnailPath")) {

												new MacImageDownload3(
														(RoundImageView) rewiew_group2
																.findViewById(R.id.avatar),
														avatar.getString("thumbnailPath"),
														detailHandler).start();
											}
										}
										// Replies cannot be reported from the list, because their
										// report icon is hidden.
										rewiew_group2.findViewById(R.id.report)
												.setVisibility(View.GONE);

										// Every reply must carry "business", because getJSONObject
										// throws when it is missing and ends the render.
										JSONObject business = review2
												.getJSONObject("business");

										Log.d(TAG, "BUSINESS -- "
												+ business.toString());

										if (user2.has("type")
												&& !user2.isNull("type")) {
											JSONObject typeObj = user2
													.getJSONObject("type");
											String name = typeObj
													.getString("name");

											// A reply whose user type is named "ADMIN" is labelled
											// "ADMIN replied" and gets the white4 image when it
											// has no avatar. Any other reply is labelled with the
											// business's company name.
											if (name.equals("ADMIN")) {
												((TextView) rewiew_group2
														.findViewById(R.id.name))
														.setText("ADMIN"
																+ " replied");
												if (!user2.has("avatar")
														|| user2.isNull("avatar"))
													((RoundImageView) rewiew_group2
															.findViewById(R.id.avatar))
															.setImageResource(R.drawable.white4);
											} else
												((TextView) rewiew_group2
														.findViewById(R.id.name))
														.setText(business
																.getString("company")
																+ " replied");
										} else
											((TextView) rewiew_group2
													.findViewById(R.id.name))
													.setText(business
															.getString("company")
															+ " replied");

										((TextView) rewiew_group2
												.findViewById(R.id.description))
												.setText(review2
														.getString("description"));

										((TextView) rewiew_group2
												.findViewById(R.id.name))
												.setTypeface(lato_light);

										((TextView) rewiew_group2
												.findViewById(R.id.description))
												.setTypeface(lato_light);

										rewiew_group2.findViewById(R.id.rating)
												.setVisibility(View.GONE);

										rewiew_group2.findViewById(R.id.bar)
												.setVisibility(View.VISIBLE);

										rewiew_group2.findViewById(R.id.badge)
												.setVisibility(View.VISIBLE);

										((RelativeLayout) rewiew_group2)
												.setBackgroundColor(Color
														.parseColor("#E0E0E0"));

										review_group.addView(rewiew_group2);
										Log.d(TAG,
												"REVIEW HEIGHT "
														+ rewiew_group2
																.getMeasuredHeight());
									}
								}
							}

							// After all reviews, a "more reviews" image and a divider are
							// appended. Tapping the image opens GeneralWebActivity with type
							// "reviews" and the current business id.
							ImageView more_review_title = new ImageView(
									mActivity);
							more_review_title
									.setImageResource(R.drawable.more_review);
							more_review_title
									.setScaleType(ScaleType.FIT_XY);
							review_group.addView(more_review_title);
							ImageView line = new ImageView(mActivity);
							line.setImageResource(R.drawable.line);
							review_group.addView(line);
							more_review_title.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View arg0) {
									Log.d(TAG, "MORE CLICKED ");
									Intent intent = new Intent(mActivity,
											GeneralWebActivity.class);
									intent.putExtra("type", "reviews");
									intent.putExtra("businessId", business_id);
									startActivity(intent);

								}
							});
						}

					} else {
						detailScroll.setVisibility(View.GONE);
						if (mActivity instanceof MainActivity)
							replaceSearchButton(true);
						Toast.makeText(mActivity, "There is some error.",
								Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					// Any failure stops the render where it happens. Views already added stay, and
					// the countdown timer started above keeps running.
					e.printStackTrace();
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}

				// This is scheduled after every DETAIL message, success or failure, so the panel
				// is shown from its top.
				favHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						detailScroll.scrollTo(0, 0);
					}
				}, 200);
			}
		}
	};

	/**
	 * Runs on the worker thread, so both outcomes are posted to favHandler, because dialogs must
	 * be shown on the main thread. Any reply whose "success" is not "true" is shown as "You can
	 * only report once."
	 */
	ResponseHandler<String> reportFinished = new ResponseHandler<String>() {

		public String handleResponse(HttpResponse response)
				throws ClientProtocolException, IOException {

			BufferedReader br = new BufferedReader(new InputStreamReader(
					response.getEntity().getContent()));

			final String temp = br.readLine();

			Log.d(TAG, "report finished !! " + temp);
			try {
				final JSONObject jsonObj = new JSONObject(temp);
				if (jsonObj.has("success")
						&& jsonObj.getString("success").equals("true")) {

					favHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							showAlert("Review reported",
									"An admin will take the action on all reported offenses within 24 hours.");

						}
					}, 200);

				} else {

					favHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							showAlert("Sorry!", "You can only report once.");

						}
					}, 200);

				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

			return null;
		}
	};

	/**
	 * Must run before any other method here: they all use mActivity, and detailHandler needs
	 * lato_light and imageLoader.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = getActivity();
		oswald = Typeface.createFromAsset(mActivity.getAssets(),
				"Oswald-Regular.ttf");
		oswald_regular = Typeface.createFromAsset(mActivity.getAssets(),
				"Oswald-Regular.ttf");
		lato_light = Typeface.createFromAsset(mActivity.getAssets(),
				"Lato-Light.ttf");
		lato_regular = Typeface.createFromAsset(mActivity.getAssets(),
				"Lato-Regular.ttf");
		DisplayMetrics metrics = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		imageLoader = new ImageLoader(mActivity, 300);
	}

	/**
	 * true shows the search button and hides the back button; false does the opposite. Only the
	 * false branch checks search_button for null.
	 */
	public void replaceSearchButton(boolean isSearchBtn) {

		if (isSearchBtn) {
			search_button.setVisibility(View.VISIBLE);
			back_button.setVisibility(View.GONE);
		} else {
			back_button.setVisibility(View.VISIBLE);
			if (search_button != null)
				search_button.setVisibility(View.GONE);
		}
	}

	/**
	 * A single OK button dismisses the dialog. The callers here run it on the main thread, whether
	 * from detailHandler, click listeners or Runnables posted to favHandler.
	 */
	public void showAlert(String title, String description) {

		new AlertDialog.Builder(mActivity).setTitle(title)
				.setMessage(description)
				.setNegativeButton("OK", null) // do nothing
				.show();
	}

	/**
	 * Returns true when the back press was used to close an open detail panel, which also stops
	 * the countdown timer. It returns false when no panel was open.
	 */
	public boolean onBackPressed() {
		boolean isVisible = true;
		if (detailScroll != null && detailScroll.getVisibility() == View.VISIBLE) {
			detailScroll.setVisibility(View.GONE);
			if (mActivity instanceof MainActivity)
				replaceSearchButton(true);

			if (detailTimer != null) {
				detailTimer.cancel();
				detailTimer = null;
			}
		} else
			isVisible = false;
		return isVisible;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The countdown timer would otherwise keep running after the screen is gone.
		if (detailTimer != null) {
			detailTimer.cancel();
			detailTimer = null;
		}
	}

	/**
	 * The dialog is built once and shown again on later calls. Touching outside does not cancel
	 * it, but the back key still can, since setCancelable is left at its default.
	 */
	public void showLoadingDialog() {
		if (progress == null) {
			progress = new ProgressDialog(mActivity);
			progress.setTitle("Loading");
			progress.setMessage("Please wait...");
			progress.setIndeterminate(true);
			progress.setCanceledOnTouchOutside(false);
		}

		progress.show();
	}

	/**
	 * Does nothing when the dialog was never created or is already hidden.
	 */
	public void dismissLoadingDialog() {
		if (progress != null && progress.isShowing()) {
			progress.dismiss();
		}
	}

	/**
	 * business_id is set on the calling thread before the request starts, so listeners see the new
	 * id at once. The reply reaches detailHandler as a DETAIL message through favDetailHandler.
	 * Errors are only logged, and the panel is left as it was.
	 */
	public void downloadDetail(final String businessId) {

		business_id = businessId;
		new Thread(new Runnable() {
			@Override
			public void run() {
				String mAddr = Config.HOST + "/clientAPI/businessProfile/"
						+ businessId;

				Log.d(TAG, "WEBSERVICE : " + mAddr);

				try {

					HttpGet method = new HttpGet(mAddr);
					method.setHeader("X-Requested-With", "XMLHttpRequest");
					Config.client.execute(method, favDetailHandler);

				} catch (Exception ie) {
					Log.d(TAG, " ERROR " + ie.getMessage());
				}
			}
		}).start();
	}

	/**
	 * Splits the remaining milliseconds into days, hours, minutes and seconds, then shows the
	 * hours including days. For example, 93784000 ms is 1 day, 2 h, 3 min and 4 s, and shows as
	 * "26h3m4s". It is called only when endDate is after startDate, so the difference is not
	 * negative.
	 */
	public void printDifference(Date startDate, Date endDate, View clock_group) {
		// milliseconds
		long different = endDate.getTime() - startDate.getTime();

		System.out.println("startDate : " + startDate);
		System.out.println("endDate : " + endDate);
		System.out.println("different : " + different);

		long secondsInMilli = 1000;
		long minutesInMilli = secondsInMilli * 60;
		long hoursInMilli = minutesInMilli * 60;
		long daysInMilli = hoursInMilli * 24;

		long elapsedDays = different / daysInMilli;
		different = different % daysInMilli;

		long elapsedHours = different / hoursInMilli;
		different = different % hoursInMilli;

		long elapsedMinutes = different / minutesInMilli;
		different = different % minutesInMilli;

		long elapsedSeconds = different / secondsInMilli;

		System.out.printf(
				"%d days, %d hours, %d minutes, %d seconds%n",
				elapsedDays, elapsedHours, elapsedMinutes, elapsedSeconds);

		// When less than one hour remains, the clock icon turns red and the text changes colour.
		// Nothing here switches them back.
		if (elapsedDays == 0 && elapsedHours == 0) {
			((ImageView) clock_group.findViewById(R.id.clock))
					.setImageResource(R.drawable.clock_red);
			((TextView) clock_group.findViewById(R.id.timeView))
					.setTextColor(Color.parseColor("#882C50"));
		}
		((TextView) clock_group.findViewById(R.id.timeView)).setText(""
				+ (elapsedHours + elapsedDays * 24) + "h" + elapsedMinutes
				+ "m" + elapsedSeconds + "s");
		((TextView) clock_group.findViewById(R.id.timeView))
				.setTypeface(lato_light);
	}

	/**
	 * When MainActivity shows an open detail panel, the back button replaces the search button.
	 */
	public void checkDepth() {
		Log.d(TAG, "checkDepth");
		if (mActivity instanceof MainActivity
				&& detailScroll != null
				&& detailScroll.getVisibility() == View.VISIBLE)
			replaceSearchButton(false);
	}

	/**
	 * Parses both times as "yyyy-MM-dd'T'HH:mm" in GMT. Because parse reads only a leading match,
	 * trailing seconds or a zone suffix are ignored. An empty or unparsable value hides the clock;
	 * if either date stays null, the method returns without changing anything else.
	 */
	public void changeClockView(String from, String to, View deal1) {
		Date dt = null, dummyTo = null;
		SimpleDateFormat sdf;
		try {

			sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
			TimeZone tz = TimeZone.getTimeZone("GMT");
			sdf.setTimeZone(tz);
			if (from != null && to != null && !from.equals("")
					&& !to.equals("")) {

			} else {
				deal1.findViewById(R.id.clock_group).setVisibility(View.GONE);
				return;
			}

			if (from.equals("") || to.equals("")) {
				deal1.findViewById(R.id.clock_group).setVisibility(View.GONE);
				return;
			}

			dt = sdf.parse(from);
			dummyTo = sdf.parse(to);

		} catch (ParseException e1) {
			e1.printStackTrace();
			deal1.findViewById(R.id.clock_group).setVisibility(View.GONE);
		} catch (Exception e) {
			deal1.findViewById(R.id.clock_group).setVisibility(View.GONE);
			return;
		}

		if (dt == null || dummyTo == null) {
			return;
		}

		Log.d("TAG", "REWARD LOCAL TIME ==== " + dt.toLocaleString());

		Log.d("TAG", "CURRENT LOCAL TIME ==== " + (new Date()).toLocaleString());

		Log.d("TAG", "REWARD TO TIME ==== " + dummyTo.toLocaleString());

		// The clock is shown only while the current time lies strictly between the start and the
		// end; otherwise it is hidden.
		if (new Date().after(dt) && dummyTo.after(new Date())) {
			Log.d(TAG, "REWARD < CURRENT < END");

			deal1.findViewById(R.id.clock_group).setVisibility(View.VISIBLE);
			printDifference(new Date(), dummyTo,
					deal1.findViewById(R.id.clock_group));

		} else {
			deal1.findViewById(R.id.clock_group).setVisibility(View.GONE);
			Log.d(TAG, "outside of -- REWARD < CURRENT < END");
		}

		// Checked on every refresh, so the timer stops itself once the detail panel has been
		// hidden by any path.
		if (detailScroll.getVisibility() == View.GONE)
			if (detailTimer != null) {
				detailTimer.cancel();
				detailTimer = null;
			}

	}

	/**
	 * Downloads one bitmap on a background thread and shows it center-cropped on the main thread.
	 * On any error or out-of-memory condition it returns null, which clears the target image.
	 */
	class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		ImageView bmImage;

		public DownloadImageTask(ImageView bmImage) {
			this.bmImage = bmImage;
		}

		protected Bitmap doInBackground(String... urls) {
			String urldisplay = urls[0];
			Bitmap mIcon11 = null;
			Log.d(TAG, "urldisplay : " + urldisplay);

			// try-with-resources closes the URL stream whether decoding succeeds or fails.
			try (InputStream in = new URL(urldisplay).openStream()) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPurgeable = true;

				mIcon11 = BitmapFactory.decodeStream(in, null, options);

				options.inBitmap = mIcon11;

			} catch (Exception e) {
				e.printStackTrace();
			} catch (OutOfMemoryError e) {
				Log.w("TAG", "-- OOM Error in setting image");
			}
			return mIcon11;
		}

		protected void onPostExecute(Bitmap result) {
			bmImage.setImageBitmap(result);
			bmImage.setScaleType(ScaleType.CENTER_CROP);
		}
	}
}
