/*
 * Holds one location's id, suburb, latitude and longitude, all as strings, set once by the
 * constructor.
 */
package au.com.renrorex.certifiedlocal;

public class LocationModel {

	public String location_id;
	public String location_suburb;
	public String location_lat;
	public String location_lon;
	
	public LocationModel( String id, String suburb, String lat, String lon )
	{
		location_id = id;
		location_suburb = suburb;
		location_lat = lat;
		location_lon = lon;
	}
}
