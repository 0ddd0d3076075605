/*
 * Robolectric tests of PaywallActivity, steering PlayStore with the playstore.installed and
 * playstore.products system properties and its private purchases set, all reset after each test.
 * open() launches with or without the back option and builds the started activity; check() polls
 * for the route's toast; texts() joins view texts with | so one assertion covers many views.
 */
package app.ui;

import static app.AppTest.events;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.*;
import android.os.*;
import android.view.*;
import android.widget.*;

import app.webguard.*;

import java.util.*;
import java.util.stream.*;

import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.shadows.*;
import org.robolectric.util.*;

import playstore.*;
import settings.*;

@RunWith(RobolectricTestRunner.class)
public class PaywallActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /** The stand-in store's owned products, which test code alone adds to. */
    private final Set<String> purchases = ReflectionHelpers.getStaticField(PlayStore.class, "purchases");

    @After
    public void resetStore() {
        // System properties live for the whole JVM, so clearing them restores the installed store
        // and the default products file for the next test.
        System.clearProperty("playstore.installed");
        System.clearProperty("playstore.products");
        purchases.clear();
    }

    private PaywallActivity open(boolean canGoBack) {
        PaywallActivity.launchWithBackOption(app, canGoBack);
        return Robolectric.buildActivity(PaywallActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    private static String texts(PaywallActivity activity, int... ids) {
        return IntStream.of(ids).mapToObj(id -> ((TextView) activity.findViewById(id)).getText()).collect(Collectors.joining("|"));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the license check and waits for the route that it takes. */
    private static String check(PaywallActivity activity) throws InterruptedException {
        ShadowToast.reset();
        activity.findViewById(R.id.check_active_license).performClick();
        // loadItems works on its own thread, so this waits up to 100 rounds of 50 ms, idling the
        // main looper each round; with no toast it returns null.
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(50);
            idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void offersShowOnceBillingConnects() {
        PaywallActivity.launch(app);
        ActivityController<PaywallActivity> controller = Robolectric.buildActivity(PaywallActivity.class, shadowOf(app).getNextStartedActivity()).create();
        // Only created, not started, the screen shows the waiting text; the offers appear after
        // start, resume and idle.
        assertEquals("Подождите…", texts(controller.get(), R.id.tv_no_googleplay));
        PaywallActivity activity = controller.start().resume().get();
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_subs).getVisibility());
        assertEquals("59,99 €|300 €|29,99 €|0.08€ / день|150 €|Попробовать 7 дней бесплатно|4,99 € / месяц после пробного периода",
                texts(activity, R.id.life_price, R.id.old_lifetime_price, R.id.year_price, R.id.year_day_price,
                        R.id.old_year_price, R.id.buy_month, R.id.after_info));
        assertTrue((activity.oldYearPriceView.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals(List.of("paywall_shown"), events());
    }

    @Test
    public void unavailableBillingSaysSoAndBackCloses() {
        // Set before opening so connect fails; the event carries checkInstalled's exception
        // message after the colon.
        System.setProperty("playstore.installed", "false");
        PaywallActivity activity = open(false);
        assertEquals("Покупки недоступны: нет Google Play.", texts(activity, R.id.tv_no_googleplay));
        assertTrue(events().contains("billing_unavailable: Google Play Store is not installed"));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void eachOfferStartsItsPurchaseAndCloses() {
        // Each offer gets a fresh screen; launchPurchaseFlow returns true only for ids the
        // products file lists, so the screen closes with no dialog.
        for (int offer : new int[] {R.id.buy_month, R.id.year_offer_btn, R.id.life_offer_btn}) {
            PaywallActivity activity = open(false);
            activity.findViewById(offer).performClick();
            idle();
            assertTrue(activity.isFinishing());
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Index 2 is the third ErrorLog line, so each click must log exactly one line before it,
        // the last from the lifetime offer.
        assertEquals("buy clicked premium_lifetime", ShadowLog.getLogsForTag("ErrorLog").get(2).msg);
    }

    @Test
    public void purchaseThatCannotStartShowsErrorUntilDismissed() {
        PaywallActivity activity = open(false);
        // Set after opening, so the offers are loaded but launchPurchaseFlow now catches the
        // IOException and returns false, and the test expects the error dialog.
        System.setProperty("playstore.installed", "false");
        activity.findViewById(R.id.buy_month).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Нет связи с Google Play.", shadowOf(dialog).getMessage());
        assertFalse(activity.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void licenseCheckRoutesByLoadedPurchases() throws Exception {
        PaywallActivity activity = open(false);
        assertEquals("Подписки нет", check(activity));
        PreferenceStore.setLicenseActive(true);
        // With the flag set and nothing owned, the test expects the expired route, license_active
        // cleared and the screen kept open.
        assertEquals("Подписка истекла", check(activity));
        assertFalse(PreferenceStore.getBoolean(PreferenceStore.LICENSE_ACTIVE, true));
        assertFalse(activity.isFinishing());

        // Owning a product lets getLicense return it, and the test expects license_active set,
        // subs_expired false and the screen closed.
        purchases.add("premium_annual");
        assertEquals("Подписка активна", check(activity));
        assertTrue(PreferenceStore.getBoolean(PreferenceStore.LICENSE_ACTIVE, false));
        assertFalse(PreferenceStore.getBoolean("subs_expired", true));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backOptionShowsBackControlElseLicenseCheckAndIgnoresBack() {
        PaywallActivity activity = open(true);
        // With the back option the license check is INVISIBLE, keeping its space, while without it
        // the back control is GONE.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.check_active_license).getVisibility());
        activity.findViewById(R.id.ll_back).performClick();
        assertTrue(activity.isFinishing());
        activity = open(true);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        activity = open(false);
        assertEquals(View.GONE, activity.findViewById(R.id.ll_back).getVisibility());
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void trialDaysDefaultToThreeAndPricesRoundHalfUpWithSymbolFirst() {
        System.setProperty("playstore.products", "src/test/resources/trial-products.properties");
        assertEquals("Попробовать 3 дня бесплатно|0.04$ / день|65 $", texts(open(false), R.id.buy_month, R.id.year_day_price, R.id.old_year_price));
    }

    @Test
    public void daysSuffixFollowsRussianPlural() {
        PaywallActivity activity = new PaywallActivity();
        // The counts cover the plural rule: 1 and 21 take день, 3 takes дня, and 0, 5, 11 and 114
        // take дней, since 11 and 114 end in 11 to 14.
        String nouns = IntStream.of(0, 1, 3, 5, 11, 21, 114).mapToObj(activity::getDaysSuffix).collect(Collectors.joining(" "));
        assertEquals("дней день дня дней дней день дней", nouns);
    }
}
