package qsbk.app.doll.model;

/**
 * A row of a live user's catch history.
 */
public class DollCatchRecord {
    public String name;
    public String headurl;
    public String time;
    public String pic;
}
