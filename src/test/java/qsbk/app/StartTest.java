package qsbk.app;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

/** The start fed `show` then `quit` lists the login screen's views. */
public class StartTest {

    @Test
    public void showsTheLoginScreen() throws Exception {
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        try {
            System.setIn(new ByteArrayInputStream("show\nquit\n".getBytes()));
            System.setOut(new PrintStream(seen, true, "UTF-8"));
            org.junit.runner.Result result = new org.junit.runner.JUnitCore().run(host.Start.class);
            assertTrue(result.wasSuccessful());
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        String text = seen.toString("UTF-8");
        assertTrue(text, text.contains("activity: qsbk.app.doll.ui.LoginActivity"));
        assertTrue(text, text.contains("login_wechat"));
    }
}
