package com.synetec.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.synetec.stub.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (not a *Test, so a plain test run skips it): `mvn -B test -Dtest=Launch`. It does the host's
 * part: starts the backend stand-in on 127.0.0.1, points Api at it, builds the launcher activity through
 * its lifecycle and prints the texts that the screen shows (the login screen for a new user).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test public void start() throws Exception {
        Backend server = new Backend(Integer.getInteger("port", 0));
        Api.base = server.url();
        System.out.println("backend stand-in at " + Api.base);
        Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (a.isFinishing() && next != null) {
            Class<? extends Activity> c = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            a = Robolectric.buildActivity(c, next).setup().get();
        }
        Ui.settle(2000);
        System.out.println("== " + a.getClass().getSimpleName() + " ==\n" + Ui.texts());
        server.stop();
    }
}
