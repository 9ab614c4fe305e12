package qsbk.app.doll.model;

/**
 * A coupon of the pay screen.
 */
public class a {
    public long id;
    public String title;
    public int amount;
}
