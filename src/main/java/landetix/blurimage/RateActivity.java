/*
 * Shows a rating prompt that can only be closed through its two buttons, since touches outside do
 * not finish it. Rate opens the app's store listing, falling back to a web page, and finishes 300
 * ms later without setting a result, so the caller gets the default canceled result. Not now
 * returns result code 1.
 */
package landetix.blurimage;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class RateActivity extends AppCompatActivity {

    TextView rateButton, notNowButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_rate);
        rateButton = findViewById(R.id.rate);
        notNowButton = findViewById(R.id.notnow);
        setFinishOnTouchOutside(false);
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=landetix.blurimage")));
                } catch (ActivityNotFoundException e) {
                    // No store app: the store's web page instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=landetix.blurimage")));
                }
                // finish is posted 300 ms later on this thread's handler rather than called at
                // once.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                },300);
            }
        });

        notNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Result code 1 lets the caller tell not now apart from rate.
                setResult(1);
                finish();
            }
        });
    }
}
