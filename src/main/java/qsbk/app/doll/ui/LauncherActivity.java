package qsbk.app.doll.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import qsbk.app.doll.a_2;

/** The start: signed in goes to MainActivity, otherwise to LoginActivity. */
public class LauncherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, a_2.getInstance().isLogin() ? MainActivity.class : LoginActivity.class));
        finish();
    }
}
