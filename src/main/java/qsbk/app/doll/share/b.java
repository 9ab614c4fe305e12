package qsbk.app.doll.share;

/**
 * Keys of the outside share apps.
 */
public class b {

    public static class c {
        // WeChat app id, a placeholder like the QQ one
        public static final String APP_ID = "YOUR_WECHAT_APP_ID";
    }
}
