/*
 * Robolectric tests of start-up, the onboarding screen and the push service. The App under test
 * has already run onCreate, which started OnboardingActivity; onboarding() builds that activity
 * from the recorded intent, and events() lists the Analytics log lines so tests can assert exactly
 * which events fired, in order.
 */
package app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.*;
import android.view.*;
import android.widget.*;

import app.analytics.*;
import app.ui.*;
import app.webguard.*;

import com.google.firebase.messaging.*;

import java.io.*;
import java.util.*;
import java.util.stream.*;

import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final App app = (App) RuntimeEnvironment.getApplication();

    public static List<String> events() {
        // Public and static so PaywallActivityTest can import it; only the message of each line is
        // kept.
        return ShadowLog.getLogsForTag("Analytics").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    private OnboardingActivity onboarding() {
        // getNextStartedActivity removes the intent from the queue, so each test can take the
        // onboarding intent only once.
        return Robolectric.buildActivity(OnboardingActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    /** Starts App, then the launcher activity, and prints what it shows. */
    @Test
    public void start() throws Exception {
        assertEquals(OnboardingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher class is read from the manifest rather than named, so the next line checks
        // that it is the paywall.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();
        assertTrue(screen instanceof PaywallActivity);
        print(screen.getWindow().getDecorView());
    }

    private static void print(View view) {
        // isShown needs the view and all its ancestors visible, so hidden texts are skipped in
        // this depth-first walk.
        if (view instanceof TextView && view.isShown()) {
            System.out.println(((TextView) view).getText());
        }
        // The loop condition doubles as the type check: a view that is not a ViewGroup ends the
        // loop at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i));
        }
    }

    @Test
    public void onboardingNextPagesThroughFiveSectionsThenCompletes() {
        OnboardingActivity activity = onboarding();
        ViewFlipper flipper = activity.findViewById(R.id.info_place);
        Set<Object> shown = new HashSet<>();
        for (int page = 0; page < 5; page++) {
            View section = flipper.getCurrentView();
            // Each page adds its image resource id and two texts, so 15 distinct values after five
            // pages means no two sections share any of them.
            shown.add(shadowOf(((ImageView) section.findViewById(R.id.info_image)).getDrawable()).getCreatedFromResId());
            shown.add(((TextView) section.findViewById(R.id.main_info)).getText());
            shown.add(((TextView) section.findViewById(R.id.more_info)).getText());
            // Checked before each click, so only the fifth click may close the screen.
            assertFalse(activity.isFinishing());
            activity.findViewById(R.id.next_btn).performClick();
        }
        assertEquals(15, shown.size());
        assertTrue(activity.isFinishing());
        assertEquals(List.of("onboarding_completed"), events());
    }

    @Test
    public void onboardingSkipRecordsSkipAndCloses() {
        OnboardingActivity activity = onboarding();
        activity.findViewById(R.id.skip_text).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(List.of("onboarding_skipped"), events());
    }

    @Test
    public void onboardingPrivacyTextOpensPolicyInBrowser() {
        OnboardingActivity activity = onboarding();
        activity.findViewById(R.id.privacy_text).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Nothing stored privacy_policy_url, so this is PreferenceStore's default.
        assertEquals("https://example.com/privacy", browser.getDataString());
    }

    @Test
    public void onboardingIgnoresBack() {
        OnboardingActivity activity = onboarding();
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertTrue(events().isEmpty());
    }

    @Test
    public void pushMessageIsLogged() {
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        // Checks that the manifest routes the messaging action first to FirebaseMes.
        assertEquals(FirebaseMes.class.getName(), app.getPackageManager().queryIntentServices(event, 0).get(0).serviceInfo.name);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        new FirebaseMes().onMessageReceived(new RemoteMessage(new Bundle()));
        // Restored before asserting, so later output goes to the console again.
        System.setOut(out);
        assertTrue(printed.toString().contains("Now message recieved"));
    }
}
