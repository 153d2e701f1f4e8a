/*
 * Shows the user agreement screen and fills a container with one TextView per entry of the
 * ad-services string array, each rendered as HTML. The OK button closes the screen.
 */
package se.prirevo.app;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import se.prirevo.app.analytics.BaseAnalytics;

public class UserAgreementActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_agreement_activity);
        BaseAnalytics.trackScreen(this, "UserAgreement");

        ViewGroup container = findViewById(R.id.user_agreement_ad_services_container);
        String[] adServices = getResources().getStringArray(R.array.user_agreement_ad_services);
        for (String adService : adServices) {
            // attachToRoot is false so the container supplies layout params without adding the
            // view. With true, inflate would return the container and the TextView cast would
            // fail.
            TextView textView = (TextView) LayoutInflater.from(this).inflate(R.layout.user_agreement_ad_service_text_view, container, false);
            textView.setText(Html.fromHtml(adService));
            container.addView(textView);
        }

        findViewById(R.id.user_agreement_button_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Plays any shared-element exit transition before finishing, rather than closing
                // at once.
                UserAgreementActivity.this.supportFinishAfterTransition();
            }
        });
    }
}
