/*
 * A video's share details and its thumbnail url, serializable as a whole.
 */
package qsbk.app.core.model;

import java.io.Serializable;

public class CommonVideo implements Serializable {
    public Share share;
    public String thumbnail_url;
}
