/*
 * A full-screen offer screen that takes its content and colors from intent extras. Outcomes are
 * reported through the static ResultCallback, tagged with the "page" extra: onSuccess when the
 * download button opens "trackingUrl", and onFailure on close or back. All customization only
 * applies when "offerName" is present. Any pause finishes the screen after 100 ms, so it does not
 * reappear after the browser opens.
 */
package landetix.blurimage;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

public class FullAd extends AppCompatActivity {
    TextView appNameView, descriptionView;
    ImageView appIconView, closeView;
    Button downloadButton;
    RelativeLayout mainLayout;

    /**
     * Static, so every instance reports to the same callback; each call site checks it for null.
     */
    static ResultCallback adListener;

    @Override
    public void onBackPressed() {
        // Leaving with back counts as a failure for this page, reported before super finishes the
        // activity.
        if (adListener != null) {
            adListener.onFailure(getIntent().getStringExtra("page"));
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.interstitial);
        ActionBar actionBar = getSupportActionBar();
        actionBar.hide();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(FullAd.this);
        mainLayout = findViewById(R.id.mainlayout);

        downloadButton = findViewById(R.id.download);
        appIconView = findViewById(R.id.appicon);
        appNameView = findViewById(R.id.appname);
        descriptionView = findViewById(R.id.appdescription);
        closeView = findViewById(R.id.close);
        try {
            // Without "offerName" the layout keeps its default text and colors.
            if (getIntent().hasExtra("offerName")) {
                try {
                    // In its own try, so an image failure does not stop the text and colors from
                    // being set.
                    Glide.with(FullAd.this).load(getIntent().getStringExtra("imageurl")).into(appIconView);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // Color.parseColor takes strings like "#FF0000". These steps share one try, so
                    // a missing or bad value stops every step after it in this block.
                    mainLayout.setBackgroundColor(Color.parseColor(getIntent().getStringExtra("mainbackground")));
                    appNameView.setText(getIntent().getStringExtra("offerName"));
                    appNameView.setTextColor(Color.parseColor(getIntent().getStringExtra("titlebackground")));
                    descriptionView.setText(getIntent().getStringExtra("offerDesc"));
                    descriptionView.setTextColor(Color.parseColor(getIntent().getStringExtra("descbackground")));
                    downloadButton.setBackgroundColor(Color.parseColor(getIntent().getStringExtra("buttbackground")));
                    downloadButton.setTextColor(Color.parseColor(getIntent().getStringExtra("butttextbackground")));
                    downloadButton.setText(getIntent().getStringExtra("butttext"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (adListener != null) {
                        // Success is reported before the URL is opened, so it is reported even if
                        // no app can open the link.
                        adListener.onSuccess(getIntent().getStringExtra("page"));
                    }
                    // If nothing handles the ACTION_VIEW intent, the exception is printed and the
                    // delayed finish below is not scheduled.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getIntent().getStringExtra("trackingUrl"))));
                    // The 100 ms delay gives the viewer time to start; onPause schedules its own
                    // finish as well.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                FullAd.this.finish();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, 100);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (adListener != null) {
                    adListener.onFailure(getIntent().getStringExtra("page"));
                }
                FullAd.this.finish();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any pause, such as the browser opening or the user leaving, ends this screen, and it is
        // not restored on return.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    FullAd.this.finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 100);
    }
}
