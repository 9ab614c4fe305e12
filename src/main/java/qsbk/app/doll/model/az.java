package qsbk.app.doll.model;

/**
 * The opened treasure: the reward and the seconds until the next one can be opened.
 */
public class az {
    public long next_duration;
    public int coin;
    public String message;
}
