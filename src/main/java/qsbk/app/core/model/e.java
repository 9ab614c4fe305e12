package qsbk.app.core.model;

/**
 * A pay item or card of the pay screen.
 */
public class e {
    public String ct; // card text, "$" stands for the price
    public String pu; // picture url
    public float pr; // price in yuan
    public String mv; // amount paid, as a number string
    public int cu; // 1: coupons can be used
    public int cn; // count
    public int ce; // extra count
    public String cd; // extra text, shown as a percent when set
}
