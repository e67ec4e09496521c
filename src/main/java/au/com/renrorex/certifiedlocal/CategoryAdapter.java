/*
 * Feeds views straight from the shared Config.categories list, so the count and positions follow
 * whatever that list holds at call time. Each cell is a square ImageView of the given width, and
 * its picture is loaded asynchronously by DownloadImageTask from the category's "-off.png" image
 * on the plain-HTTP host.
 */
package au.com.renrorex.certifiedlocal;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

public class CategoryAdapter extends BaseAdapter {
	Context context;
	int width;
	public CategoryAdapter(Context context, int width) {
		this.context = context;
		this.width = width;
	}
	@Override
	public int getCount() {
		return Config.categories.size();
	}

	@Override
	public Object getItem(int position) {
		return Config.categories.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is not reused, so every call creates a new view and starts a new download.
		ImageView imageView = new ImageView(context);
		imageView.setLayoutParams(new AbsListView.LayoutParams(width, width));

		imageView.setAdjustViewBounds(false);
		imageView.setPadding(2, 2, 2, 2);
		Category model = Config.categories.get(position);
		new DownloadImageTask(imageView)
		.execute(Config.HOST_NORMAL + "/images/categories/" + model.category_id+"-off.png");
		
		Log.d("SIBAL","SIBAL" + Config.HOST + "/images/categories/" + model.category_id+"-off.png");
		return imageView;
	}

}
