package com.zalderia.health;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.zalderia.health.tools.Tools;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (mvn -B -o test -Dtest=Start): the manifest's launcher through the real
 * MyApplication, with the stand-in server and the watch stand-in up, signed in unless
 * -Dstart.signedIn=false; the screen it reaches is saved to target/start.png.
 * Named so that a plain mvn test leaves it out.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp")
public class Start extends AppTest {

    @Test
    public void start() throws Exception {
        startServer(); // stopped after the test
        watchUp();
        if (!"false".equals(System.getProperty("start.signedIn"))) {
            Tools.saveLogin(true, app); // as a previous log-in did
        }
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("no launcher activity in the manifest", launch);
        Activity screen = open(launch);
        Intent next = shadowOf(screen).getNextStartedActivity();
        if (screen.isFinishing() && next != null) { // the login screen forwards when signed in
            screen = open(next);
        }
        waitFor(1500); // the dashboard draws its charts a second after it opens
        save(screen.getWindow().getDecorView(), new File(System.getProperty("basedir"), "target/start.png"));
        System.out.println("start: " + screen.getClass().getName() + " saved to target/start.png");
    }

    private Activity open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    private static void save(View view, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }
}
