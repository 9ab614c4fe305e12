package qsbk.app.doll.model;

/**
 * Send-coin offer after a failed catch: count-down in seconds, progress of all, tips, active 0|1.
 */
public class c {
    public long countdown;
    public int progress;
    public int all;
    public String tips;
    public int active;

    public long getCountDown() {
        return countdown;
    }

    public boolean isActive() {
        return active == 1;
    }
}
