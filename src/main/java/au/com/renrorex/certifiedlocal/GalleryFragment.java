/*
 * Shows a pull-to-refresh grid of gallery photos fetched from the server in pages of 15.
 * download() posts the page offset on a worker thread, responseHandler parses the reply's "images"
 * array there and hands it to handler, which on the fragment's thread stores each photo and
 * refreshes the grid. isDownloading and paging are shared between those threads and gate and
 * number the requests. The search field and add button hand work to other screens through fields
 * on Config, and onActivityResult turns camera, gallery and detail results into further screens.
 */
package au.com.renrorex.certifiedlocal;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import au.com.renrorex.certifiedlocal.model.GalleryModel;
import au.com.renrorex.certifiedlocal.model.IconAdapter;
import au.com.renrorex.certifiedlocal.model.TagModel;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class GalleryFragment extends BaseFragment {
	/**
	 * Photos keyed by their server id, so a repeated id replaces its entry here while
	 * Config.photos, which the grid positions index, gets it appended again.
	 */
	HashMap<String, GalleryModel> photos = new HashMap<String, GalleryModel>();
	GridView mGridView;
	PullToRefreshGridView mPullRefreshGridView;
	/**
	 * The msg.what value that tells handler a page of photos has arrived.
	 */
	static final int ORIGINAL_PHOTOS_DOWNLOADED = 1;
	IconAdapter iconAdapter;
	LinearLayout gallery_layout;
	ArrayList<String> gridSource;
	ImageView add_button, search_button;
	int current_num_photos = 0;
	EditText search_edit;
	Intent detailView;
	boolean isDownloading;
	/**
	 * Count of pages received so far; download() turns it into the request offset.
	 */
	int paging = 0;
	ResponseHandler<String> responseHandler = new ResponseHandler<String>() {

		// Runs on the worker thread started by download(). The flag is cleared on the way out, after
		// paging has advanced, so even a failed parse lets the next pull retry and no pull meanwhile
		// asks for the same page. paging advances only after a page parses and is posted, so a
		// failed page is asked for again at the same offset.
		public String handleResponse(HttpResponse response)
				throws ClientProtocolException, IOException {
			try {
				BufferedReader br = new BufferedReader(new InputStreamReader(
						response.getEntity().getContent()));
				// Only the first line of the body is parsed, so the server's JSON must arrive on a
				// single line; a null or malformed line ends in the catch blocks and no message is
				// sent.
				String temp = br.readLine();
				Log.d(TAG, "RESPONSE " + temp);
				JSONObject jsonObject = new JSONObject(temp);
				JSONArray jsonPhoto = jsonObject.getJSONArray("images");

				// Parsing stays on the worker thread, but the array goes to handler because the
				// grid's adapter must be updated on the thread that owns it.
				Message msg = new Message();
				msg.obj = jsonPhoto;
				msg.what = ORIGINAL_PHOTOS_DOWNLOADED;
				handler.sendMessage(msg);
				paging++;

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				Log.e("Error", e.getMessage());
				e.printStackTrace();
			} catch (OutOfMemoryError e) {
				Log.w("TAG", "-- OOM Error in setting image");
			}
			isDownloading = false;
			return null;
		}
	};

	/**
	 * Created with no looper argument, so it runs messages on the thread that built the fragment,
	 * which is where the grid and its adapter live.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == ORIGINAL_PHOTOS_DOWNLOADED) {
				mActivity.getWindowManager().getDefaultDisplay();
				JSONArray jsonPhoto = (JSONArray) msg.obj;
				// an empty page means there is nothing more to load
				if (jsonPhoto.length() == 0) {
					isDownloading = true;
				}

				int i = 0;
				try {
					// A non-object element throws here and stops the loop, keeping the photos
					// stored before it but skipping notifyDataSetChanged for the whole page.
					for (i = 0; i < jsonPhoto.length(); i++) {
						JSONObject photo = jsonPhoto.getJSONObject(i);
						storeToMemory(photo);
					}
					// One notify per page, after every photo has been stored, so the grid redraws
					// once rather than per item.
					iconAdapter.notifyDataSetChanged();

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}
	};

	public void onStart() {
		super.onStart();
		// Each start of the fragment sends one screen-view hit, with "&t" marking the hit type and
		// "&cd" naming the screen.
		Tracker myTracker = GoogleAnalytics.getInstance(mActivity)
				.getTracker("UA-XXXXXXXX-X");
		HashMap<String, String> hitParameters = new HashMap<String, String>();
		hitParameters.put("&t", "appview");
		hitParameters.put("&cd", "Gallery Screen");
		myTracker.send(hitParameters);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = null;
		try {
			view = inflater.inflate(R.layout.fragment_gallery, container, false);
		} catch (final Exception | OutOfMemoryError e) {
			Toast.makeText(mActivity,
					"Sorry, there is a shortage of memory. Please restart the app.", Toast.LENGTH_SHORT).show();
			mActivity.finish();
			return view;
		}

		search_button = (ImageView) view.findViewById(R.id.search_button);
		search_button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Log.d(TAG, "show keyboard");
				// The field is hidden until searched for; losing focus hides it again.
				search_edit.setVisibility(View.VISIBLE);
				search_edit.requestFocus();
				InputMethodManager imm = (InputMethodManager) mActivity
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(search_edit, InputMethodManager.SHOW_IMPLICIT);
			}
		});
		add_button = (ImageView) view.findViewById(R.id.add_button);
		add_button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Dropping focus from the search field also hides it through its focus listener.
				search_edit.clearFocus();
				Log.d(TAG, "add Image");
				String[] addPhoto = { "Camera", "Gallery" };
				AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
				dialog.setTitle("Add image");
				dialog.setItems(addPhoto,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								if (id == 0) {
									Log.d(TAG, "CAMERA");
									String fileName = "Camera_Example.jpg";
									ContentValues values = new ContentValues();
									values.put(MediaStore.Images.Media.TITLE,
											fileName);
									values.put(
											MediaStore.Images.Media.DESCRIPTION,
											"Image capture by camera");
									// An empty MediaStore row is created first so the camera
									// writes its photo to that Uri; it is kept on Config so the
									// result for request 110 can read the picture back.
									Config.imageUri = mActivity
											.getContentResolver()
											.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
													values);
									Intent intent = new Intent(
											MediaStore.ACTION_IMAGE_CAPTURE);
									intent.putExtra(MediaStore.EXTRA_OUTPUT,
											Config.imageUri);
									intent.putExtra(
											MediaStore.EXTRA_VIDEO_QUALITY, 1);
									startActivityForResult(intent, 110);
								}

								// Request code 111 marks a gallery pick, 110 a camera shot and 100
								// the detail screen; onActivityResult branches on these.
								if (id == 1) {
									Log.d(TAG, "ALBUM");
									Intent intent = new Intent();
									intent.setType("image/*");
									intent.setAction(Intent.ACTION_GET_CONTENT);
									startActivityForResult(
											Intent.createChooser(intent,
													"Select Picture"),
											111);

								}

							}
						});
				dialog.setNeutralButton("cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				dialog.show();
			}
		});

		search_edit = (EditText) view.findViewById(R.id.search_edit);
		search_edit.setTypeface(lato_light);

		search_edit
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {

					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						// Any loss of focus, whether by a button, goDetail or a finished search,
						// collapses the field.
						if (!hasFocus) {
							search_edit.setVisibility(View.GONE);
						}
					}
				});

		search_edit
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					public boolean onEditorAction(TextView arg0, int actionId,
							KeyEvent event) {
						// Search, Done or an Enter key-down all count as submitting; any other
						// editor action clears the typed text instead.
						if (actionId == EditorInfo.IME_ACTION_SEARCH
								|| actionId == EditorInfo.IME_ACTION_DONE
								|| (event != null
										&& event.getAction() == KeyEvent.ACTION_DOWN && event
										.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

							Log.d(TAG, "DONE CLICKED ");
							search_edit.setVisibility(View.GONE);
							search_edit.clearFocus();
							InputMethodManager imm = (InputMethodManager) mActivity
									.getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(
									search_edit.getWindowToken(), 0);
							// An empty query shows an alert and opens no search screen.
							if (search_edit.getText().toString().equals("")) {
								showAlert("Oops", "Please type something.");
							} else {
								Log.d(TAG,
										"search now " + search_edit.getText());
								// The query travels to GallerySearchFragment through Config, with
								// type "q" marking a text search and value holding the typed
								// words.
								Config.type = "q";
								Config.value = search_edit.getText().toString();
								((MainActivity) mActivity)
										.pushGallerySearchFragments("TAB_E",
												new GallerySearchFragment());
								search_edit.setText("");
							}
						} else {
							search_edit.setText("");
						}
						// Returning false leaves the event unconsumed, so the default editor
						// handling still runs.
						return false;
					}
				});
		detailView = new Intent(mActivity, GalleryDetail.class);

		mPullRefreshGridView = (PullToRefreshGridView) view
				.findViewById(R.id.gallery_scroll);
		mGridView = mPullRefreshGridView.getAdapterView();
		iconAdapter = new IconAdapter(mActivity, false);
		// Gives the adapter a reference back to this fragment.
		iconAdapter.setGalleryView(this);
		mPullRefreshGridView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

					public void onRefresh() {
						// A pull while a request is in flight only shows a message and ends the
						// refresh animation, so no second request for the same page starts.
						if (!isDownloading)
							download();
						else {
							Toast.makeText(mActivity, "Please wait.",
									Toast.LENGTH_SHORT).show();
							mPullRefreshGridView.onRefreshComplete();
						}
					}
				});
		mGridView.setAdapter(iconAdapter);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		Log.d(TAG, "onResume");
	}

	/**
	 * Decodes the image behind a content Uri at a reduced sample size and in RGB_565 to cut
	 * memory; a missing file or read error leaves it returning null.
	 */
	public Bitmap readBitmap(Uri selectedImage) {
		Bitmap bm = null;
		Options options = new BitmapFactory.Options();
		options.inSampleSize = 3;
		options.inPurgeable = true;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		AssetFileDescriptor fileDescriptor = null;
		try {
			fileDescriptor = mActivity.getContentResolver()
					.openAssetFileDescriptor(selectedImage, "r");
			bm = BitmapFactory.decodeFileDescriptor(
					fileDescriptor.getFileDescriptor(), null, options);
			fileDescriptor.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bm;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result from the detail screen started by goDetail; code 7 opens the search screen, any
		// other code does nothing here.
		if (requestCode == 100) {

			Log.d(TAG, "resultCode " + resultCode);
			if (resultCode == 7) {
				((MainActivity) mActivity)
						.pushGallerySearchFragments("TAB_E",
								new GallerySearchFragment());

			}

		} else if (requestCode == 111 && null != data
				&& null != data.getData()) {

			Uri _uri = data.getData();
			// Resolves the picked content URI to a file path through the DATA column of the first
			// row. A provider with no such row leaves the path, and so the bitmap, null.
			Cursor cursor = mActivity.getContentResolver().query(_uri,
					new String[] { android.provider.MediaStore.Images.ImageColumns.DATA },
					null, null, null);
			String imageFilePath = null;
			if (cursor != null && cursor.moveToFirst())
				imageFilePath = cursor.getString(0);
			if (cursor != null)
				cursor.close();
			Log.d(TAG, "onActivityResult " + imageFilePath);
			Config.camera_path = imageFilePath;
			// The picked file is decoded at full size, unlike the camera path, and the upload
			// screen reads it from Config.bitmap.
			Config.bitmap = BitmapFactory.decodeFile(imageFilePath);
			((MainActivity) mActivity).pushFragments("TAB_E",
					new CameraUploadFragment());

			// Cleared after the upload screen is pushed, so refresh() reloads the grid only once a
			// later upload sets it again.
			Config.isUploaded = false;

		} else if (requestCode == 110) {

			Log.d(TAG, "onActivityResult camera");

			try {
				// With nothing decoded, the method returns here: no file is written and no upload
				// screen opens.
				Bitmap bitmap = readBitmap(Config.imageUri);
				if (bitmap == null) {
					return;
				}
				String root = Environment.getExternalStorageDirectory()
						.toString();
				File dir = new File(root + "/certified");
				dir.mkdirs();
				// Saved under a "certified" folder in external storage, named by the current time
				// in milliseconds so each shot gets its own file.
				Config.camera_path = root + "/certified/"
						+ System.currentTimeMillis() + ".jpg";
				Log.d(TAG, "PATH " + Config.camera_path);
				File file = new File(Config.camera_path);
				OutputStream outStream = new FileOutputStream(file);
				// Quality 50 shrinks the file further; this JPEG, not the camera's original, is
				// what camera_path points the upload screen to.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 50, outStream);
				outStream.flush();
				outStream.close();

				try {
					File f = new File(Config.camera_path);
					// The orientation tag is read from the camera's own file, as the recompressed
					// copy carries none.
					Cursor original = mActivity.getContentResolver().query(Config.imageUri,
							new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null);
					// Reads the file path of the camera's own row so its EXIF orientation can be
					// found.
					original.moveToFirst();
					ExifInterface exif = new ExifInterface(original.getString(0));
					original.close();
					int orientation = exif.getAttributeInt(
							ExifInterface.TAG_ORIENTATION, 1);

					// Only the three rotation tags change the angle; the default 1 and any flip
					// tag leave it at 0.
					int angle = 0;
					if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
						angle = 90;
					} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
						angle = 180;
					} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
						angle = 270;
					}
					Matrix mat = new Matrix();
					mat.postRotate(angle);
					Options options = new Options();
					options.inSampleSize = 2;
					options.inPurgeable = true;
					options.inPreferredConfig = Bitmap.Config.RGB_565;
					FileInputStream inStream = new FileInputStream(f);
					Bitmap bmp;
					try {
						bmp = BitmapFactory.decodeStream(inStream, null, options);
					} finally {
						inStream.close();
					}
					// The matrix rotates the decoded copy; for example ORIENTATION_ROTATE_90 turns
					// an 800 by 600 bitmap into 600 by 800. The file at camera_path is left
					// unrotated.
					Config.bitmap = Bitmap.createBitmap(bmp, 0, 0,
							bmp.getWidth(), bmp.getHeight(), mat, true);
					((MainActivity) mActivity).pushFragments("TAB_E",
							new CameraUploadFragment());

					Config.isUploaded = false;
				} catch (IOException e) {
					Log.w("TAG", "-- Error in setting image");
				} catch (OutOfMemoryError e) {
					Log.w("TAG", "-- OOM Error in setting image");
					Toast.makeText(mActivity,
							"Sorry. Out of memory. Please restart the app",
							Toast.LENGTH_SHORT).show();
				}
			} catch (OutOfMemoryError e) {
				Toast.makeText(mActivity,
						"Sorry. Out of memory. Please restart the app",
						Toast.LENGTH_SHORT).show();
			} catch (FileNotFoundException e) {

				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void download() {
		// The pull animation is ended at once, before the request, so it never waits on the
		// network.
		mPullRefreshGridView.onRefreshComplete();
		if (!isDownloading) {
			// Set here, before the worker starts, so a second call at once starts no second request.
			isDownloading = true;
			new Thread(new Runnable() {
				public void run() {
					try {
						String mAddr = Config.HOST + "/clientAPI/gallery";
						StringBuilder sb = new StringBuilder();
						HttpPost method = new HttpPost(mAddr);
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
								2);
						// Offset is pages received times the page size, e.g. paging 2 asks for
						// photos 30 to 44 with max 15.
						nameValuePairs.add(new BasicNameValuePair("offset",
								"" + (paging * 15)));
						nameValuePairs
								.add(new BasicNameValuePair("max", "15"));
						method.setEntity(new UrlEncodedFormEntity(nameValuePairs));
						method.setHeader("X-Requested-With", "XMLHttpRequest");
						Config.client.execute(method, responseHandler);
					} catch (Exception ex) {
						ex.printStackTrace();
						// No reply came, so the next pull may ask for the page again.
						isDownloading = false;
					}
				}
			}).start();

		}
	}

	/**
	 * Called to reload the grid: after an upload it starts again from the first page, otherwise it
	 * loads the first page only on the first call and afterwards just shows the search view.
	 */
	public void refresh() {
		if (Config.isUploaded) {
			Log.d(TAG, "IMAGE UPLOADED !! REFRESHING !!!");
			isDownloading = false;
			// The reload runs one second later on handler's thread, and isDownloading is cleared
			// first so download() is not blocked by a request in progress.
			handler.postDelayed(new Runnable() {
				public void run() {
					try {
						Config.isUploaded = false;
						paging = 0;
						// Only the list behind the grid is emptied; the id-keyed photos map keeps
						// its entries and is overwritten as the same ids return.
						Config.photos.clear();
						download();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, 1000);
		} else {
			// Once this flag is set, later calls without an upload download nothing.
			if (isFirstLoaded) {
				Log.d(TAG, "isFirstLoaded");
				mActivity.findViewById(R.id.search_id).setVisibility(
						View.VISIBLE);

			} else {
				Log.d(TAG, "isFirstLoaded is no!!. let's refresh.");
				isFirstLoaded = true;
				download();
			}
		}
	}

	/**
	 * Builds a GalleryModel from one JSON photo and adds it to both the id map and Config.photos.
	 * A missing id, thumbnailPath, description, likes or path, or a tag without id or name, throws
	 * before either add, so the photo is skipped whole.
	 */
	public void storeToMemory(JSONObject photo) {
		try {
			String createdBy = "";
			if (photo.has("createdBy")
					&& !photo.isNull("createdBy")) {
				JSONObject name_obj = photo.getJSONObject("createdBy");
				String first_name = "", last_name = "";
				if (name_obj.has("firstName")
						&& !name_obj.isNull("firstName"))
					first_name = name_obj.getString("firstName");
				if (name_obj.has("lastName") && !name_obj.isNull("lastName"))
					last_name = name_obj.getString("lastName");
				// Missing parts stay empty, so a first name alone gives that name plus a trailing
				// space and no names at all gives a single space.
				createdBy = first_name + " " + last_name;
			}
			ArrayList<TagModel> tags = new ArrayList<TagModel>();
			if (photo.has("tags") && !photo.isNull("tags")) {
				JSONArray tagsArray = photo.getJSONArray("tags");
				for (int j = 0; j < tagsArray.length(); j++) {
					JSONObject tag = tagsArray.getJSONObject(j);
					tags.add(new TagModel(tag.getString("id"), tag
							.getString("name")));
				}
			}
			String company = "", business_id = "";
			if (photo.has("business") && !photo.isNull("business")) {
				JSONObject business_obj = photo.getJSONObject("business");
				if (business_obj.has("company")
						&& !business_obj.isNull("company")) {
					company = business_obj.getString("company");
					// The business id is read only when a company name is present; a company with
					// no id throws and skips the photo.
					business_id = business_obj.getString("id");
				}
			}
			// The comments count falls back to "0" when the field is absent or null.
			photos.put(
					photo.getString("id"),
					new GalleryModel(photo.getString("id"), photo
							.getString("thumbnailPath"), createdBy, photo
							.getString("description"), tags,
							photo.getString("likes"), company,
							business_id, photo.getString("path"),
									photo.has("comments")
											&& !photo.isNull("comments") ? photo
											.getString("comments") : "0"));
			// A second model built from the same values; its position in this list is the position
			// the grid and goDetail use.
			Config.photos.add(new GalleryModel(photo.getString("id"), photo
					.getString("thumbnailPath"), createdBy, photo
					.getString("description"), tags,
					photo.getString("likes"), company,
					business_id, photo.getString("path"),
					photo.has("comments")
							&& !photo.isNull("comments") ? photo
							.getString("comments") : "0"));

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Opens the detail screen for a grid position, looking the photo up in Config.photos and
	 * recording the position in Config.gallery_selection; the result comes back to
	 * onActivityResult under code 100.
	 */
	public void goDetail(int position) {

		GalleryModel model = Config.photos.get(position);
		// The empty-string prefix turns a null path into the text "null" instead of passing null.
		detailView.putExtra("path", "" + model.path);
		search_edit.clearFocus();
		Config.gallery_selection = position;
		startActivityForResult(detailView, 100);
	}

}
