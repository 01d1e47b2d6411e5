/*
 * Drives the home screen under Robolectric and checks what it does when tiles are tapped, when
 * permission results arrive and when back is pressed. Each test calls Host.setUp and then home(),
 * which gives consent, launches the app through its launcher intent and returns the MainActivity
 * it opens. Host.nextStarted takes the app's started activities off a queue in order, so a null
 * there means nothing more was started. The row index in TILES plus one is the permission request
 * code that the tile uses. Both assertOpened and the permission-result test depend on that
 * mapping.
 */
package landetix.blurimage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The home screen's tiles, its exit and its ad slots. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * The only permission the tiles ask for in these tests.
     */
    private static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The app writes a "MainActivity_<tile label>" key here on each tile it opens, and
     * assertOpened only checks that the key exists.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /** Tile view id, tile label, screen opened and its "from" value (the tile number is the index + 1). */
    private static final Object[][] TILES = {
            {R.id.blur, "Blur", BlurMenuActivity.class, null},
            {R.id.blender, "Blender", GalleryActivity.class, "menublender"},
            {R.id.sketch, "Sketch", GalleryActivity.class, "menusketch"},
            {R.id.cutpaste, "Cut Paste", GalleryActivity.class, "menucutpaste"},
            {R.id.cascade, "Cascade", GalleryActivity.class, "menucascade"},
            {R.id.mirror, "Mirror", GalleryActivity.class, "menumirror"},
            {R.id.savedfiles, "Saved Files", SavedFileOptions.class, null},
    };

    /**
     * READ is not granted here, so the tap asks for it with code 1. Robolectric records that
     * request as a start of the system's permission screen, which is why that intent comes first
     * and then nothing.
     */
    @Test
    public void blurTileAsksForStorageAndOpensTheBlurMenuOnceGranted() {
        Host.setUp();
        MainActivity home = home();

        home.findViewById(R.id.blur).performClick();

        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[]{READ}, request.requestedPermissions);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", Host.nextStarted().getAction());
        assertNull(Host.nextStarted());

        // The permission is granted in the shadow as well as in the result array, so the package
        // state and the reported result agree.
        shadowOf(app).grantPermissions(READ);
        home.onRequestPermissionsResult(1, new String[]{READ}, new int[]{PackageManager.PERMISSION_GRANTED});

        Intent menu = Host.nextStarted();
        assertEquals(BlurMenuActivity.class.getName(), menu.getComponent().getClassName());
        // The blur menu opens with no extras, which matches the null "from" in TILES.
        assertNull(menu.getExtras());
        assertNotNull(prefs.getString("MainActivity_Blur", null));

        // Write access is granted first, so in this test the box blur tap is expected to start the
        // gallery at once.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Host.<BlurMenuActivity>start(menu).findViewById(R.id.boxblur).performClick();
        Intent gallery = Host.nextStarted();
        assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals("menublur", gallery.getStringExtra("from"));
        assertEquals("boxblur", gallery.getStringExtra("bluroption"));
    }

    /**
     * READ is granted before launch, so every tap opens its screen directly. Each assertOpened
     * takes its own start off the queue, which leaves the next tile's start at the front.
     */
    @Test
    public void eachTileWithPermissionRecordsTheTapAndOpensItsScreen() {
        Host.setUp();
        shadowOf(app).grantPermissions(READ);
        MainActivity home = home();
        for (Object[] tile : TILES) {
            home.findViewById((Integer) tile[0]).performClick();
            assertOpened(tile);
        }
    }

    @Test
    public void grantedPermissionResultResumesEachTilesAction() {
        Host.setUp();
        MainActivity home = home();
        // Codes 2 to 7 match TILES rows 1 to 6 by code - 1. For example, code 5 gives row 4,
        // Cascade, which opens GalleryActivity with "menucascade". Code 1 is covered by the blur
        // test.
        for (int code = 2; code <= 7; code++) {
            home.onRequestPermissionsResult(code, new String[]{READ}, new int[]{PackageManager.PERMISSION_GRANTED});
            assertOpened(TILES[code - 1]);
        }
    }

    @Test
    public void deniedOrMissingPermissionResultDoesNothing() {
        Host.setUp();
        MainActivity home = home();
        // Three results, all with code 1: a denial, a grant of some other permission, and empty
        // arrays. None of them may open the blur menu or record its tap.
        home.onRequestPermissionsResult(1, new String[]{READ}, new int[]{PackageManager.PERMISSION_DENIED});
        home.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        home.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertNull(Host.nextStarted());
        assertNull(prefs.getString("MainActivity_Blur", null));
    }

    @Test
    public void repeatedRequestsAfterARationaleStopAtTwoUntilTheNextTap() {
        Host.setUp();
        // With a rationale due, every call goes through the retry path.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(READ, true);
        MainActivity home = home();

        // Codes 1, 2 and 3 are asked for in turn, but the last recorded request has code 2, so the
        // third call asked for nothing.
        for (int code = 1; code <= 3; code++) {
            home.requestPermissionWithRetry(code, READ);
        }
        assertEquals(2, shadowOf(home).getLastRequestedPermission().requestCode);

        // Cascade is row 4, so its request code is 5. A new request after the cap shows that a tap
        // starts the count over.
        home.findViewById(R.id.cascade).performClick();
        assertEquals(5, shadowOf(home).getLastRequestedPermission().requestCode);
    }

    @Test
    public void backWithANetworkAsksBeforeClosing() {
        Host.setUp();
        network(true);
        MainActivity home = home();

        // answerExit returns its own answer, so the real check is that home is still open.
        assertEquals("No", answerExit(home, "No"));
        assertFalse(home.isFinishing());

        answerExit(home, "Yes");
        assertTrue(home.isFinishing());
    }

    @Test
    public void backWithoutANetworkClosesAtOnce() {
        Host.setUp();
        network(false);
        MainActivity home = home();

        // There is no active network, so back finishes home without starting the exit prompt.
        home.onBackPressed();

        assertTrue(home.isFinishing());
        assertNull(shadowOf(home).getNextStartedActivityForResult());
    }

    @Test
    public void offerSlotsStayEmptyAndBannersHidden() {
        Host.setUp();
        MainActivity home = home();

        // A slot counts as hidden whether it is INVISIBLE or GONE.
        assertNotEquals(View.VISIBLE, home.findViewById(R.id.ad1).getVisibility());
        assertNotEquals(View.VISIBLE, home.findViewById(R.id.ad2).getVisibility());
        assertEquals(0, ((ViewGroup) home.findViewById(R.id.adview)).getChildCount());
        // The saved files tile must still be on screen while the ad slots are hidden.
        assertTrue(home.findViewById(R.id.savedfiles).isShown());
        assertFalse(home.isFinishing());
    }

    /** Starts the app from its launcher with consent given, and gives the home screen. */
    static MainActivity home() {
        Application app = RuntimeEnvironment.getApplication();
        // Consent is stored before launch; commit writes it synchronously, so the app reads it on
        // its first start.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("verified", true).commit();
        // The launcher activity starts MainActivity, and the next line takes that start off the
        // queue, so each test begins with an empty queue.
        Host.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        MainActivity home = Host.start(Host.nextStarted());
        // Robolectric also lists the launcher's own start among the starts for a result.
        shadowOf(home).getNextStartedActivityForResult();
        return home;
    }

    private void assertOpened(Object[] tile) {
        Intent intent = Host.nextStarted();
        assertEquals(((Class<?>) tile[2]).getName(), intent.getComponent().getClassName());
        // A null "from" in TILES matches an intent that carries no such extra.
        assertEquals(tile[3], intent.getStringExtra("from"));
        assertNotNull(prefs.getString("MainActivity_" + tile[1], null));
    }

    /** Presses back, taps the answer on the exit prompt and hands its result back home. */
    private String answerExit(MainActivity home, String answer) {
        home.onBackPressed();
        ShadowActivity.IntentForResult asked = shadowOf(home).getNextStartedActivityForResult();
        // Request code 1 is the one home uses for its exit prompt.
        assertEquals(1, asked.requestCode);
        LastActivity last = Host.start(asked.intent);
        // The answer button is found by its visible text under the prompt's window.
        Host.withText(last.getWindow().getDecorView(), answer).performClick();
        assertTrue(last.isFinishing());
        // The prompt's result code and data go back to home, as Android would hand them over on
        // return. That is what makes home stay or finish.
        shadowOf(home).receiveResult(asked.intent, shadowOf(last).getResultCode(), shadowOf(last).getResultIntent());
        return answer;
    }

    private void network(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Disconnected means no active network info at all; connected is a Wi-Fi network in the
        // CONNECTED state.
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }
}
