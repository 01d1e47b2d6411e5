/*
 * Shows a non-cancelable progress dialog in onPreExecute, then reads the whole asset off the main
 * thread, then in onPostExecute splits the text into sections, fills the views and reveals the
 * layout. The dialog is dismissed only after the layout is made visible. Up finishes the activity.
 */
package landetix.blurimage;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.nio.charset.Charset;

/**
 * Privacy policy screen. It reads the "landetix.txt" asset in the background and spreads its
 * sections over five text views.
 */
public class DisplayPData extends AppCompatActivity {

    private ActionBar actionBar;
    Typeface typeface;
    LinearLayout policyLayout;
    TextView contentText, infoText, optOutText, securityText, contactText;
    /**
     * Decoding charset for the asset reader.
     */
    Charset utf8 = Charset.forName("UTF-8");
    ProgressDialog progressDialog;

    /**
     * Reads the asset line by line, appending "\n" after every line, including the last. On
     * IOException it prints the error and returns what was read so far, which is "" if the open
     * itself failed.
     */
    public String readAssetText(Context context, String filename) {
        String sourceText = "";
        InputStream is;
        try {
            is = context.getAssets().open(filename);
            BufferedReader in = new BufferedReader(new InputStreamReader(is, utf8), 8192);
            String str;
            while ((str = in.readLine()) != null) {
                sourceText += str;
                sourceText += "\n";
            }
            in.close();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sourceText;
    }

    /**
     * Runs on AsyncTask's default serial executor, as started from onCreate.
     */
    class PolicyLoadTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... voids) {

            String content = null;
            try {
                content = readAssetText(DisplayPData.this, "landetix.txt");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return content;
        }

        @Override
        protected void onPostExecute(String documentContent) {
            super.onPostExecute(documentContent);

            // content is null only if readAssetText threw an unchecked exception; in that case the
            // views stay empty but the layout is still shown.
            if (documentContent != null) {

                // Only the even parts 0, 2, 4, 6 and 8 are used, and the odd parts are skipped. So
                // the text needs at least nine "&&"-separated parts, the third must split into at
                // least five pieces on "seperate", and the ninth into at least two.
                String[] split = documentContent.split("&&");
                String contents = split[0];
                String[] infoSplit = split[2].split("seperate");
                String optOut = split[4];
                String security = split[6];
                String[] contactSplit = split[8].split("seperate");

                contentText.setText(contents);
                // The five info pieces are joined with the platform line separator, so each
                // appears on its own line.
                infoText.setText(infoSplit[0] + System.getProperty("line.separator") + infoSplit[1] + System.getProperty("line.separator") + infoSplit[2]
                        + System.getProperty("line.separator") + infoSplit[3] + System.getProperty("line.separator") + infoSplit[4]);
                optOutText.setText(optOut);
                securityText.setText(security);
                contactText.setText(contactSplit[0] + System.getProperty("line.separator") + contactSplit[1]);
            }

            // The layout is revealed before the dialog is dismissed, so the dialog disappears
            // straight onto filled views.
            policyLayout.setVisibility(View.VISIBLE);
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Created on the UI thread before doInBackground starts; it is not cancelable, so the
            // user waits until onPostExecute dismisses it.
            progressDialog = new ProgressDialog(DisplayPData.this);
            progressDialog.setMessage("Please wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_policy);
        actionBar = getSupportActionBar();
        typeface = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.Muli_Regular));
        SpannableString s = new SpannableString("Privacy Policy");
        s.setSpan(new FontType("", typeface), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        actionBar.setTitle(s);
        actionBar.setDisplayHomeAsUpEnabled(true);

        policyLayout=findViewById(R.id.policy1);
        contentText = findViewById(R.id.content);
        infoText = findViewById(R.id.info1);
        optOutText = findViewById(R.id.optout1);
        securityText = findViewById(R.id.security1);
        contactText = findViewById(R.id.contact1);

        try {
            new PolicyLoadTask().execute();
        } catch (Exception e) {
            progressDialog.dismiss();
            e.printStackTrace();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

        }

        return super.onOptionsItemSelected(item);
    }

}
