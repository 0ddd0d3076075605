/*
 * Runs a paged introduction held in a ViewFlipper and fills five info sections, each with an icon,
 * a title and a description from resources. The next button moves the flipper forward. Past the
 * last page it records completion and closes. The skip text records a skip and closes, and the
 * privacy text opens the policy URL in a viewer. The back key is ignored, so next and skip are the
 * ways out this code provides.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import app.webguard.R;

import settings.PreferenceStore;
import stats.Analytics;

public class OnboardingActivity extends Activity {
    private ViewFlipper flipper;
    private Button nextButton;
    private TextView skipText;
    private TextView privacyText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);

        flipper = findViewById(R.id.info_place);
        nextButton = findViewById(R.id.next_btn);
        skipText = findViewById(R.id.skip_text);
        privacyText = findViewById(R.id.privacy_text);


        // Each section view must contain info_image, main_info and more_info children, which
        // fillInfoSection looks up inside that view.
        fillInfoSection(findViewById(R.id.freedom), getResources().getDrawable(R.drawable.world), getString(R.string.freedom), getString(R.string.freedom_info));
        fillInfoSection(findViewById(R.id.secure), getResources().getDrawable(R.drawable.lock), getString(R.string.secure), getString(R.string.secure_info));
        fillInfoSection(findViewById(R.id.adblock), getResources().getDrawable(R.drawable.mail), getString(R.string.adblock), getString(R.string.adblock_info));
        fillInfoSection(findViewById(R.id.privacy), getResources().getDrawable(R.drawable.key), getString(R.string.privacy2), getString(R.string.privacy_info));
        fillInfoSection(findViewById(R.id.payment_safety), getResources().getDrawable(R.drawable.card), getString(R.string.payment_safety), getString(R.string.payment_safety_info));

        nextButton.setOnClickListener(this::onNextClicked);
        skipText.setOnClickListener(this::onSkipClicked);
        privacyText.setOnClickListener(this::openPrivacyPolicy);
    }

    private void onNextClicked(View v) {
        advanceOrFinish();
    }

    private void onSkipClicked(View v) {
        skipOnboarding();
    }

    private void skipOnboarding() {
        Analytics.onboardingSkipped();
        finish();
    }

    private void openPrivacyPolicy(View v) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(PreferenceStore.getPrivacyPolicyUrl())));
    }

    private void fillInfoSection(View wrap, Drawable picture, String mainInfo, String moreInfo) {
        ((ImageView) wrap.findViewById(R.id.info_image)).setImageDrawable(picture);
        ((TextView) wrap.findViewById(R.id.main_info)).setText(mainInfo);
        ((TextView) wrap.findViewById(R.id.more_info)).setText(moreInfo);
    }

    private void advanceOrFinish() {
        // This is the position of the visible page. With three pages, a click on index 2 fails the
        // 3 < 3 test, so it completes instead of advancing.
        int index = flipper.indexOfChild(flipper.getCurrentView());
        if (index + 1 < flipper.getChildCount()) {
            flipper.showNext();
        } else {
            Analytics.onboardingCompleted();
            finish();
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets the screen be started from a Context that is not an Activity,
     * such as a service or the application.
     */
    public static void start(Context ctx) {
        Intent intent = new Intent(ctx, OnboardingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    /**
     * This is left empty and does not call super, so the back key neither closes the activity nor
     * returns to the previous page.
     */
    @Override
    public void onBackPressed() {
    }
}
