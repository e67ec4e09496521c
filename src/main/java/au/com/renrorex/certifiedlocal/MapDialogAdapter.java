/*
 * Builds map info windows from a single layout view that is inflated once in the constructor and
 * refilled for each marker. A marker's snippet is split on " --- " into a location line and a
 * summary line. The marker titled "Current Location" falls back to the map's default window.
 */
package au.com.renrorex.certifiedlocal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

public class MapDialogAdapter implements GoogleMap.InfoWindowAdapter {

	private View view;
	private TextView location ,summary;
	private LayoutInflater inflater;
	
    public MapDialogAdapter(Context context) { 
    	inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);;
    	view = inflater.inflate(R.layout.map_marker, null);
    	location = (TextView)view.findViewById(R.id.location);
    	summary = (TextView)view.findViewById(R.id.map_summary);
    }
    
	@Override
	public View getInfoContents(Marker marker) {
		// Returning null here as well lets the default window draw the Current Location marker.
		return null;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		if(marker.getTitle().equals("Current Location"))
			return null;
		else{
			// For "Main St --- Open late" this fills both lines. A snippet of exactly " --- "
			// yields an empty array, because trailing empty strings are dropped, so both fields
			// are cleared.
			String items[] = marker.getSnippet().split(" --- ");
			if(items.length>1){
				location.setText(items[0]);
				summary.setText(items[1]);
			}else if(items.length==1){
				location.setText(items[0]);
				summary.setText("");
			}else{
				location.setText("");
				summary.setText("");
			}
			return view;
		}
		
	}

}
