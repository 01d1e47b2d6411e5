/*
 * Shows a consent screen and, once the user taps continue, prepares identifiers in the default
 * shared preferences before handing over to SplashActivity. The click handler marks the user as
 * verified, stores the network country code, shows a blocking progress dialog and starts AdIdTask.
 * That task runs off the main thread. It stores an advertising id from Play services when one is
 * returned, and otherwise a random UUID if no id is stored yet. It may then pass the stored id to
 * RemoteStore.submitAdId when no objectId is stored, and its onPostExecute dismisses the dialog
 * and moves on to SplashActivity.
 */
package landetix.blurimage;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.UUID;

public class PrivacyPolicy extends AppCompatActivity{

    /**
     * Default shared preferences, set in onCreate before any click can happen; the click handler
     * and AdIdTask on a worker thread both read and write it.
     */
    SharedPreferences prefs;
    TextView policyText;
    private ActionBar actionBar;
    Button saveButton;
    Typeface typeface;
    /**
     * Not cancelable, so the user stays on this screen from the click until onPostExecute
     * dismisses it.
     */
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacypolicy);
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.hide();
        typeface = Typeface.createFromAsset(getAssets(), "Muli-SemiBold.ttf");
        Spannable spannableActionbarTitle = new SpannableString("Privacy Policy");
        spannableActionbarTitle.setSpan(new FontType("", typeface), 0, spannableActionbarTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        actionBar.setTitle(spannableActionbarTitle);
        progressDialog = new ProgressDialog(PrivacyPolicy.this);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        saveButton = findViewById(R.id.savelist);
        policyText = findViewById(R.id.policytxt);
        policyText.setClickable(true);
        // Without LinkMovementMethod the anchor in the HTML below would render as text but not
        // react to taps.
        policyText.setMovementMethod(LinkMovementMethod.getInstance());
        String text = "<font>By clicking continue, you agree to our </font><a href=\"landetix.blurimage://\">Privacy Policy</a>";
        policyText.setText(Html.fromHtml(text));
        prefs = PreferenceManager.getDefaultSharedPreferences(PrivacyPolicy.this);
        saveButton.setTypeface(typeface);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // commit writes synchronously, so verified is stored before the task starts and
                // stays set even if later steps fail.
                prefs.edit().putBoolean("verified",true).commit();
                progressDialog.show();

                try{
                    TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                    String countryCodeValue = tm.getNetworkCountryIso();
                    // Only null is skipped; any other returned value is stored as is.
                    if(countryCodeValue != null){
                        prefs.edit().putString("countrycode",countryCodeValue).commit();
                    }
                }catch (Exception e){
                    // A missing telephony service or any other failure is only logged; the flow
                    // still goes on to the task.
                    e.printStackTrace();
                }

                // The thread pool executor lets this task run beside other AsyncTasks instead of
                // queueing behind them on the default serial executor.
                new AdIdTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Every path of doInBackground returns null, and onPostExecute does not use the value.
     */
    private class AdIdTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... voids) {

            try{
                // Only SUCCESS leads to reading the advertising id; any other result goes to the
                // random-id branch.
                if(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(PrivacyPolicy.this) == ConnectionResult.SUCCESS){
                    String adId = null;
                    boolean isLimitAdTracking = false;

                    // getAdvertisingIdInfo blocks, so it must stay off the main thread; it is
                    // called once for each value read.
                    adId = AdvertisingIdClient.getAdvertisingIdInfo(PrivacyPolicy.this).getId();
                    isLimitAdTracking = AdvertisingIdClient.getAdvertisingIdInfo(PrivacyPolicy.this).isLimitAdTrackingEnabled();

                    // A non-null id replaces whatever adId was stored before, including an earlier
                    // random UUID.
                    if(adId != null){
                        prefs.edit().putString("adId", adId).commit();
                        prefs.edit().putBoolean("isLimitAdTrack",isLimitAdTracking).commit();
                        prefs.edit().putBoolean("isRandom", true).commit();
                    }else{
                        // The random fallback runs once. With empty prefs, isRandom is false and
                        // adId defaults to NA, so a UUID is stored; on later runs isRandom is true
                        // and the stored id is kept.
                        if(!prefs.getBoolean("isRandom",false) && prefs.getString("adId", "NA").equalsIgnoreCase("NA")){
                            prefs.edit().putBoolean("isRandom",true).commit();
                            String uuid = UUID.randomUUID().toString();
                            prefs.edit().putString("adId",uuid).commit();
                            prefs.edit().putBoolean("isLimitAdTrack", false).commit();
                        }
                    }

                }else{
                    // Play services missing, outdated or disabled lands here and uses the same
                    // one-time fallback.
                    if(!prefs.getBoolean("isRandom",false) && prefs.getString("adId", "NA").equalsIgnoreCase("NA")){
                        prefs.edit().putBoolean("isRandom",true).commit();
                        String uuid = UUID.randomUUID().toString();
                        prefs.edit().putString("adId",uuid).commit();
                        prefs.edit().putBoolean("isLimitAdTrack", false).commit();
                    }
                }
            }catch (Exception e){
                try {
                    e.printStackTrace();
                    // If reading the id threw, the same fallback applies; if even that fails the
                    // method returns early and the submission below is skipped, though
                    // onPostExecute still runs.
                    if(!prefs.getBoolean("isRandom",false) && prefs.getString("adId", "NA").equalsIgnoreCase("NA")){
                        prefs.edit().putBoolean("isRandom",true).commit();
                        String uuid = UUID.randomUUID().toString();
                        prefs.edit().putString("adId",uuid).commit();
                        prefs.edit().putBoolean("isLimitAdTrack", false).commit();
                    }
                }catch (Exception ee){
                    ee.printStackTrace();
                    return null;
                }
            }

            try{
                // Submission happens only while no objectId is stored; this class reads objectId
                // but never writes it.
                if(prefs.getString("objectId","NA").equalsIgnoreCase("NA")){
                    AdLifecycleController adLifecycleController = new AdLifecycleController(PrivacyPolicy.this);
                    // submitAdId is reached only when checkPackage returns true for this package
                    // name.
                    if(adLifecycleController.checkPackage(getPackageName(),null)){
                        RemoteStore remoteStore = new RemoteStore(PrivacyPolicy.this);
                        // Sends the stored id, which is NA if nothing was stored above.
                        remoteStore.submitAdId(prefs.getString("adId", "NA"));
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String msg) {
            super.onPostExecute(msg);

            try{
                if(progressDialog != null)
                    progressDialog.dismiss();
            }catch (Exception e){
                e.printStackTrace();
            }

            // Reached on every path, so the user moves on even when no id was stored or sent;
            // finish keeps this screen out of the back stack.
            Intent intent = new Intent(PrivacyPolicy.this, SplashActivity.class);
            startActivity(intent);
            finish();
        }
    }
}
