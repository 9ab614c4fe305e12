/*
 * Robolectric tests of the entry screens against the local GameServer. next pops the application's
 * next started intent. open builds and sets up the activity class that intent names, passing the
 * intent along. One test checks the launcher's choice before and after a sign-in; the other
 * follows an app link through SchemeRedirectActivity to a web page loaded from the server.
 */
package qsbk.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import qsbk.app.doll.R;
import qsbk.app.doll.ui.LauncherActivity;
import qsbk.app.doll.ui.LoginActivity;
import qsbk.app.doll.ui.MainActivity;
import qsbk.app.doll.ui.SchemeRedirectActivity;

/** The launcher and a link from outside the app open their screens (the push's own redirects are in PushTest). */
public class ScreensTest extends AppTest {

    private static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static Activity open(Intent intent) throws Exception {
        // The class comes from the intent's component, so any activity the app started can be
        // opened; asSubclass throws if it is not an Activity.
        Class<?> cls = Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls.asSubclass(Activity.class), intent).setup().get();
    }

    @Test
    public void launcherOpensTheLoginScreenOrSignedInTheMainScreen() throws Exception {
        Activity a = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The launcher finishes itself once it has started the next screen.
        assertTrue(a.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        signIn("l");
        // With a user and token now stored by signIn, the same launcher starts MainActivity
        // instead.
        a = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void linkOpensTheRoundPageAtTheServer() throws Exception {
        signIn("c3");
        Uri link = Uri.parse("qsbkdoll://open?redirect_type=round&redirect_id=12");
        Activity a = Robolectric.buildActivity(SchemeRedirectActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup().get();
        assertTrue(a.isFinishing());
        Intent intent = next();
        // The default is true, so this passes only if the extra is present and false.
        assertFalse(intent.getBooleanExtra("fromPush", true));
        WebView web = open(intent).findViewById(R.id.webview);
        // redirect_id 12 becomes roundid=12 in the page URL, which is built on the server that
        // network_server names.
        assertEquals(server.url() + "/v1/doll/web/recorddetail?roundid=12&catch=1&single=1",
                shadowOf(web).getLastLoadedUrl());
    }
}
