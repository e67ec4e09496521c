/*
 * Pairs a tag id with its name, both held as plain strings.
 */
package au.com.renrorex.certifiedlocal.model;

public class TagModel {

	public String tag_id;
	public String name;
	
	public TagModel(String id,String name){
		this.tag_id = id;
		this.name = name;
	}
	
	
}
