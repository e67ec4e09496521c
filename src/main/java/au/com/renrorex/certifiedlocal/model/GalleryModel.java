/*
 * Holds one gallery photo's data for the adapters. Counts are kept as text, and likes is
 * overwritten with the server's value after a successful like.
 */
package au.com.renrorex.certifiedlocal.model;

import java.util.ArrayList;

public class GalleryModel {
	public String gallery_id;
	public String thumbnail;
	public String createdBy;
	public String description;
	public ArrayList<TagModel> tags;
	public String likes;
	public String company;
	/**
	 * The business filter value that FullScreenImageAdapter puts in Config.value when the business
	 * label is tapped.
	 */
	public String business_id;
	public String path;
	public String comments;
	public GalleryModel(String gallery_id, String thumbnail, String createdBy,
			String description, ArrayList<TagModel> tags, String likes,
			String company, String business_id, String path, String comments) {
		this.gallery_id = gallery_id;
		this.thumbnail = thumbnail;
		this.createdBy = createdBy;
		this.description = description;
		this.tags = tags;
		this.likes = likes;
		this.company = company;
		this.business_id = business_id;
		this.path = path;	
		this.comments = comments;
	}
}
