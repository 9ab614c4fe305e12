package qsbk.app.doll.widget;

/**
 * Holds the share texts of the last catch, read by DollShareDialog.
 */
public class DollCatchView {
    public static String mShareTitle;
    public static String mShareText;
    public static String mSharePicUrl;
    public static String mShareRedirectUrl;
}
