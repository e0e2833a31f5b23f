/*
 * Shows the consent text with working links to the privacy policy, terms of service and game
 * rules. Continue records the consent time and opens the welcome screen in place of this one. Back
 * is turned off, so the user cannot leave this screen without consenting.
 */
package com.renririx.athleticsmaniagames.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.renririx.athleticsmaniagames.R;
import com.renririx.athleticsmaniagames.UserConsent;

public class ConsentActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consent);

        TextView textView = findViewById(R.id.textView);
        // Without a link movement method, the anchors below would show as links but would not
        // respond to taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        String privacyLink =  getString(R.string.privacy_policy_url);
        String tosLink =  getString(R.string.terms_of_service_url);
        String rulesLink =  getString(R.string.game_rules_url);
        // Each placeholder becomes an anchor. For example, "Read {link}policy{/link}" becomes
        // "Read <a href=\"privacy url\">policy</a>". "{link}" does not match inside "{link2}"
        // because of its closing brace. The age note follows after two line breaks.
        String vop = getString(R.string.vop).replace("{link}", "<a href=\"" + privacyLink + "\">").replace("{link2}", "<a href=\"" + tosLink + "\">").replace("{link3}", "<a href=\"" + rulesLink + "\">").replace("{/link}", "</a>") + "<br /><br />" + getString(R.string.vop_age);
        textView.setText(Html.fromHtml(vop));

        final View decorView = getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener (new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                }
            }
        });
    }

    public void onContinueClick(View view) {
        // Milliseconds are divided down to whole seconds, so 5999 ms gives 5.
        long consentTime = System.currentTimeMillis()/1000;
        UserConsent.setConsentTime(consentTime);
        Intent intent = new Intent(ConsentActivity.this, WelcomeActivity.class);
        // skipSplash is false, so the welcome screen is not told to skip its splash. This screen
        // finishes right after.
        intent.putExtra("skipSplash", false);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ConsentActivity.this.startActivity(intent);
        ConsentActivity.this.finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    /**
     * super is not called, so Back does nothing here.
     */
    @Override
    public void onBackPressed() {
        //Disable
    }
}
