/*
 * Holds one history entry's title, description and points, all as text set once in the
 * constructor.
 */
package au.com.renrorex.certifiedlocal.model;

public class HistoryModel {
    public String title;
    public String description;
    public String points;
    
    public HistoryModel(String title, String description, String points)
    {
        this.title = title;
        this.description = description;
        this.points = points;
    }
}
