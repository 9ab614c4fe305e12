/*
 * A user's avatar url, name, origin values and follow flag; the two getters return the origin
 * fields as stored.
 */
package qsbk.app.core.model;

import java.io.Serializable;

public class User implements Serializable {
    public String headurl;
    public String name;
    public long origin;
    public long origin_id;
    public boolean is_follow;

    public long getOrigin() {
        return origin;
    }

    public long getOriginId() {
        return origin_id;
    }
}
