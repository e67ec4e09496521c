/*
 * Mutable record of one listing; every value, including coordinates, price, distance and rating,
 * is kept as a public String that callers must parse.
 */
package au.com.renrorex.certifiedlocal;

public class OfferRewardItem {
	public String item_company;
	public String item_name;
	public String item_address;
	public String item_lat;
	public String item_id;
	public String from;
	public String to;
	public String postcode;
	public String item_price;
	public String item_lon;
	public String item_distance;
	public String rating;
	public String item_type;
	public String item_featured;
	public String item_member_type;
	
}
