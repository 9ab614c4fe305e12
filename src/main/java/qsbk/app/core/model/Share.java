/*
 * Share content fields: link, caption, title, image url and wb_info, serializable as a whole.
 */
package qsbk.app.core.model;

import java.io.Serializable;

public class Share implements Serializable {
    public String url;
    public String caption;
    public String title;
    public String wb_info;
    public String imageUrl;
}
