/*
 * Drives the blur menu the way a user reaches it and checks where its three buttons lead.
 * menuFromHome grants read access, taps the Blur tile on HomeTest's home screen and starts the
 * intent that tap produced. The intents the screens start are then read one at a time from
 * Host.nextStarted and matched against the gallery or the rate screen. BUTTONS and OPTIONS are
 * parallel arrays: the button at an index must send the option at the same index.
 */
package landetix.blurimage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/** The blur menu, opened from the home screen's Blur tile. */
@RunWith(RobolectricTestRunner.class)
public class BlurMenuTest {

    private static final int[] BUTTONS = {R.id.blur, R.id.gaussianblur, R.id.boxblur};
    private static final String[] OPTIONS = {"blur", "gaussianblur", "boxblur"};
    /**
     * The one permission the menu asks for before opening the gallery; the first test grants it up
     * front and the second withholds it.
     */
    private static final String[] WRITE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Test
    public void eachBlurKindOpensTheGalleryWithItsOption() {
        Host.setUp();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
        BlurMenuActivity menu = menuFromHome();
        for (int i = 0; i < BUTTONS.length; i++) {
            menu.findViewById(BUTTONS[i]).performClick();
            assertGallery(OPTIONS[i], Host.nextStarted());
        }
    }

    @Test
    public void withoutPermissionEachKindAsksAndGoesOnOnceGranted() {
        Host.setUp();
        for (int i = 0; i < BUTTONS.length; i++) {
            BlurMenuActivity menu = menuFromHome();
            menu.findViewById(BUTTONS[i]).performClick();
            ShadowActivity.PermissionsRequest request = shadowOf(menu).getLastRequestedPermission();
            assertArrayEquals(WRITE, request.requestedPermissions);
            // Under Robolectric the permission request also appears as a started intent with the
            // request-permissions action, so it is read off here before the gallery intent can be
            // the next one.
            assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, Host.nextStarted().getAction());
            // A denial starts nothing. A grant under the same request code then opens the gallery
            // with option i, so the menu must keep track of which button asked.
            menu.onRequestPermissionsResult(request.requestCode, WRITE, new int[]{PackageManager.PERMISSION_DENIED});
            assertNull(Host.nextStarted());
            menu.onRequestPermissionsResult(request.requestCode, WRITE, new int[]{PackageManager.PERMISSION_GRANTED});
            assertGallery(OPTIONS[i], Host.nextStarted());
        }
    }

    @Test
    public void ratePromptShowsOnceWhileFlagged() {
        Host.setUp();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The flag is committed before the menu is created. After 300 ms of main-looper time the
        // menu opens the rate screen and writes the flag back as false, so the second visit below
        // starts nothing.
        prefs.edit().putBoolean("ratedisplay", true).commit();
        menuFromHome();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(RateActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
        assertFalse(prefs.getBoolean("ratedisplay", true));

        menuFromHome();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertNull(Host.nextStarted());
    }

    /** Taps the home screen's Blur tile with read access and starts the screen that it opens. */
    private static BlurMenuActivity menuFromHome() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        HomeTest.home().findViewById(R.id.blur).performClick();
        return Host.start(Host.nextStarted());
    }

    private static void assertGallery(String option, Intent intent) {
        assertEquals(GalleryActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("menublur", intent.getStringExtra("from"));
        assertEquals(option, intent.getStringExtra("bluroption"));
    }
}
