/*
 * Robolectric tests of the first launch and the privacy policy. Without "verified" in the default
 * preferences, the launcher activity finishes and starts the PrivacyPolicy consent screen; its
 * Continue button stores consent, the network country and an ad id, then leads through
 * SplashActivity to MainActivity. The home screen's privacy menu item, with "verified" already
 * set, and the consent screen's link both open DisplayPData with the policy sections filled in.
 * The tests reach the application and its default preferences through the instance fields.
 */
package landetix.blurimage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;

/** The start with its consent screen, and the privacy policy. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance per test, so these are read after Robolectric has set up that
     * test's application.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Test
    public void continueOnConsentScreenStoresConsentAndIdsThenGoesHome() {
        Host.setUp();
        // The country code the telephony shadow reports is what Continue must store, in lower case
        // as given.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("de");
        Activity consent = consentScreen();

        Host.withText(consent.getWindow().getDecorView(), "Continue").performClick();

        assertTrue(prefs.getBoolean("verified", false));
        assertEquals("de", prefs.getString("countrycode", null));
        // UUID.fromString throws unless the stored ad id is a UUID, and the "NA" default would
        // throw too, so this line is the assertion.
        UUID.fromString(prefs.getString("adId", "NA"));
        Intent splash = Host.nextStarted();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        // Started again after consent, the splash screen goes on to MainActivity.
        Host.start(splash);
        assertTrue(Host.start(Host.nextStarted()) instanceof MainActivity);
    }

    @Test
    public void continueKeepsAStoredAdId() {
        Host.setUp();
        // An id already stored must survive Continue unchanged.
        prefs.edit().putString("adId", "stored-id").commit();
        Activity consent = consentScreen();

        Host.withText(consent.getWindow().getDecorView(), "Continue").performClick();

        assertEquals("stored-id", prefs.getString("adId", null));
    }

    @Test
    public void privacyItemOnHomeMenuShowsThePolicySections() {
        Host.setUp();
        prefs.edit().putBoolean("verified", true).commit();
        Host.start(launcher());
        MainActivity home = Host.start(Host.nextStarted());

        // The privacy item is reached by searching the window for the action menu view and
        // performing the item on its menu.
        find(home.getWindow().getDecorView(), ActionMenuView.class).getMenu().performIdentifierAction(R.id.privacy, 0);

        DisplayPData policy = Host.start(Host.nextStarted());
        // The policy texts join their entries with the platform line separator, so the split uses
        // it too.
        String line = System.getProperty("line.separator");
        assertEquals(View.VISIBLE, policy.findViewById(R.id.policy1).getVisibility());
        assertTrue(text(policy, R.id.content).startsWith("This privacy policy explains"));
        String[] info = text(policy, R.id.info1).split(line);
        // The info text has five entries, from "Photos:" to "Internet:".
        assertEquals(5, info.length);
        assertTrue(info[0].startsWith("Photos:") && info[4].startsWith("Internet:"));
        assertTrue(text(policy, R.id.optout1).startsWith("You can reset"));
        assertTrue(text(policy, R.id.security1).startsWith("Your photos and settings"));
        String[] contact = text(policy, R.id.contact1).split(line);
        assertTrue(contact[0].startsWith("If you have a question") && contact[1].startsWith("We may update"));
        String shown = Host.texts(policy.getWindow().getDecorView()).toString();
        // Every text shown on the screen is checked to contain neither "seperate" nor "&&".
        assertFalse(shown.contains("seperate") || shown.contains("&&"));
    }

    @Test
    public void consentScreenLinkOpensThePolicy() {
        Host.setUp();
        TextView link = consentScreen().findViewById(R.id.policytxt);

        ((Spanned) link.getText()).getSpans(0, link.length(), URLSpan.class)[0].onClick(link);

        Intent intent = Host.nextStarted();
        // The link's intent is resolved through the package manager, and the matching activity's
        // class name is set on it so DisplayPData can be started from it.
        intent.setClassName(app, app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        DisplayPData policy = Host.start(intent);
        assertEquals(View.VISIBLE, policy.findViewById(R.id.policy1).getVisibility());
        assertTrue(text(policy, R.id.content).startsWith("This privacy policy explains"));
    }

    private Intent launcher() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    private Activity consentScreen() {
        Activity splash = Host.start(launcher());
        // With no stored consent the launcher activity finishes at once, and the activity it
        // starts must be the consent screen.
        assertTrue(splash.isFinishing());
        Activity consent = Host.start(Host.nextStarted());
        assertTrue(consent instanceof PrivacyPolicy);
        return consent;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first search from the given view: the first match in child order is returned, or
        // null when no view in the tree has the type.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
