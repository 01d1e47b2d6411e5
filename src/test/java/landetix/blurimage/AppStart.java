package landetix.blurimage;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The app's start on its host, Robolectric: `mvn -q test -Dtest=AppStart`. It starts the launcher
 * activity that the manifest names and, as Android would, each activity that the app then starts,
 * printing each screen's visible texts and saving a picture of it under target/start/. The app's
 * preferences are kept in target/start/ from one run to the next; -Dtap=TEXT taps the view with
 * that text on the last screen and follows on. It allows the storage permissions that the manifest
 * asks for, as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    private static int number;

    @Test
    public void start() throws Exception {
        Host.setUp();
        Application app = RuntimeEnvironment.getApplication();
        // The user allows the storage permissions that the manifest asks for, as on a phone's dialog.
        Shadows.shadowOf(app).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File kept = new File("target/start/preferences.xml");
        File preferences = new File(app.getDataDir(), "shared_prefs/" + app.getPackageName() + "_preferences.xml");
        if (kept.exists()) {
            preferences.getParentFile().mkdirs();
            Files.copy(kept.toPath(), preferences.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }

        Activity screen = follow(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        String tap = System.getProperty("tap");
        if (tap != null && screen != null && Host.withText(screen.getWindow().getDecorView(), tap) != null) {
            System.out.println("tap: " + tap);
            // As a touch would, the tap reaches the first clickable view from the text up.
            View touched = Host.withText(screen.getWindow().getDecorView(), tap);
            while (!touched.isClickable() && touched.getParent() instanceof View) {
                touched = (View) touched.getParent();
            }
            touched.performClick();
            follow(Host.nextStarted());
        }
        if (preferences.exists()) {
            Files.copy(preferences.toPath(), kept.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Starts the intent's activity and each one that it starts in turn; returns the last. */
    private static Activity follow(Intent intent) throws Exception {
        Activity screen = null;
        while (intent != null) {
            screen = Host.start(intent);
            String name = screen.getClass().getSimpleName();
            File picture = new File("target/start/" + (++number) + "-" + name + ".png");
            Host.picture(screen, picture);
            System.out.println("screen: " + name + (screen.isFinishing() ? " (finished)" : "")
                    + "\n  texts: " + Host.texts(screen.getWindow().getDecorView())
                    + "\n  picture: " + picture);
            intent = Host.nextStarted();
        }
        return screen;
    }
}
