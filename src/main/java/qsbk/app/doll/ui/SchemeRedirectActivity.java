/*
 * Reads three query parameters from the opening link, leaving each one null when the intent has no
 * data or the parameter is absent. It then starts the intent PushHelper builds from them and
 * finishes at once.
 */
package qsbk.app.doll.ui;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import qsbk.app.doll.receiver.PushHelper;

/** Opens a qsbkdoll:// link: its redirect_type, redirect_id and redirect_source go to PushHelper. */
public class SchemeRedirectActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String type = null, id = null, source = null;
        Uri data = getIntent().getData();
        if (data != null) {
            type = data.getQueryParameter("redirect_type");
            id = data.getQueryParameter("redirect_id");
            source = data.getQueryParameter("redirect_source");
        }
        startActivity(PushHelper.getRedirectIntent(this, type, id, source));
        finish();
    }
}
