/*
 * Tests the rate prompt and the full-screen offer page, FullAd, by starting each one from an
 * intent and tapping its buttons. FullAd reports outcomes through the static FullAd.adListener.
 * listen() points that listener at a callback that appends "success <page>" or "failure <page>" to
 * reports in call order, and tearDown clears it after each test. The rate test checks the store
 * intent, the "not now" result and the fallback to the store's web page when only a browser can
 * handle it. The offer tests check how each extra shows on screen and what download, close and
 * back report.
 */
package landetix.blurimage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rate prompt and the offer page. */
@RunWith(RobolectricTestRunner.class)
public class PromptTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled only by the listener that listen() installs.
     */
    private final List<String> reports = new ArrayList<>();

    @After
    public void tearDown() {
        // The listener is static, so clearing it keeps one test's callback from collecting reports
        // in the next test.
        FullAd.adListener = null;
    }

    @Test
    public void rateOpensTheStorePageAndNotNowReturnsOne() {
        Host.setUp();
        RateActivity rate = Host.start(new Intent(app, RateActivity.class));

        rate.findViewById(R.id.rate).performClick();

        Intent store = Host.nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=landetix.blurimage", store.getDataString());
        // The main looper's clock moves 300 ms ahead before the check, so a delayed finish has had
        // time to run. The result stays RESULT_CANCELED because none was set.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(rate.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(rate).getResultCode());

        RateActivity later = Host.start(new Intent(app, RateActivity.class));
        later.findViewById(R.id.notnow).performClick();
        assertTrue(later.isFinishing());
        // Not now finishes with result code 1.
        assertEquals(1, shadowOf(later).getResultCode());

        // With no store app, only a browser, rate opens the store's web page.
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=landetix.blurimage"));
        // A browser is registered only for the web intent.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        // With activity checks on, Robolectric throws when nothing resolves an intent, so only the
        // registered web intent can start.
        shadowOf(app).checkActivities(true);
        RateActivity noStore = Host.start(new Intent(app, RateActivity.class));
        noStore.findViewById(R.id.rate).performClick();
        assertEquals(web.getData(), Host.nextStarted().getData());
    }

    @Test
    public void offerPageShowsTheOfferAndDownloadReportsSuccess() throws Exception {
        Host.setUp();
        listen();
        FullAd page = Host.start(offer());

        assertEquals("Sample App", ((TextView) page.findViewById(R.id.appname)).getText().toString());
        // The title colour extra sets the name's text colour, red here, while the main colour sets
        // the layout's blue background.
        assertEquals(Color.RED, ((TextView) page.findViewById(R.id.appname)).getCurrentTextColor());
        assertEquals("A sample offer", ((TextView) page.findViewById(R.id.appdescription)).getText().toString());
        assertEquals("Get it", ((TextView) page.findViewById(R.id.download)).getText().toString());
        assertEquals(Color.BLUE, ((ColorDrawable) page.findViewById(R.id.mainlayout).getBackground()).getColor());
        // The icon loads asynchronously from its file path, so the test polls for its drawable.
        assertTrue(Host.waitFor(() -> ((ImageView) page.findViewById(R.id.appicon)).getDrawable() != null));

        page.findViewById(R.id.download).performClick();

        // The report carries the "page" extra, "home".
        assertEquals(Arrays.asList("success home"), reports);
        Intent tracking = Host.nextStarted();
        assertEquals(Intent.ACTION_VIEW, tracking.getAction());
        assertEquals("https://example.com/track", tracking.getDataString());
        // The page finishes within 100 ms of the tap, after the tracking page has been started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(page.isFinishing());
    }

    @Test
    public void closeAndBackOnTheOfferPageReportFailure() throws Exception {
        Host.setUp();
        listen();
        FullAd closed = Host.start(offer());
        closed.findViewById(R.id.close).performClick();
        assertTrue(closed.isFinishing());

        FullAd left = Host.start(offer());
        left.onBackPressed();
        assertTrue(left.isFinishing());

        // Close and back each report one failure for the same page.
        assertEquals(Arrays.asList("failure home", "failure home"), reports);
        // Neither way out starts an activity.
        assertNull(Host.nextStarted());
    }

    private void listen() {
        FullAd.adListener = new ResultCallback() {
            @Override
            public void onSuccess(String page) {
                reports.add("success " + page);
            }

            @Override
            public void onFailure(String page) {
                reports.add("failure " + page);
            }
        };
    }

    /** The offer's extras, as FullAd reads them, with a small icon made on external storage. */
    private Intent offer() throws Exception {
        // An 8x8 blank PNG in the storage root, so the icon loads from a local file.
        File icon = new File(Environment.getExternalStorageDirectory(), "icon.png");
        try (FileOutputStream out = new FileOutputStream(icon)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return new Intent(app, FullAd.class)
                .putExtra("page", "home")
                .putExtra("offerName", "Sample App")
                .putExtra("offerDesc", "A sample offer")
                .putExtra("imageurl", icon.getAbsolutePath())
                .putExtra("mainbackground", "#0000FF")
                .putExtra("titlebackground", "#FF0000")
                .putExtra("descbackground", "#000000")
                .putExtra("buttbackground", "#00FF00")
                .putExtra("butttextbackground", "#FFFFFF")
                .putExtra("butttext", "Get it")
                .putExtra("trackingUrl", "https://example.com/track");
    }
}
