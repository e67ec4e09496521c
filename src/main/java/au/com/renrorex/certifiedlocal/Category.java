/*
 * Data holder that pairs a category id, used to build image URLs, with its display name.
 */
package au.com.renrorex.certifiedlocal;

class Category {
    public String category_id;
    public String category_name;

    public Category(String category_id, String category_name) {
        this.category_id = category_id;
        this.category_name = category_name;
    }
}
