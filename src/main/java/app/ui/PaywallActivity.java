/*
 * Shows a purchase screen for monthly, annual and lifetime products and starts purchases through
 * the app's InAppBilling instance. onCreate hides the product rows behind a wait message and
 * connects billing. When the billing handler gets its message, it either shows a no-Google-Play
 * text or fills skuInfos and the price, struck-through old price, per-day and trial texts. Buttons
 * find their product in skuInfos by a substring of the SKU id, so a click before the handler has
 * run does nothing. Checking an existing license reloads items on a background thread and routes
 * by the result on the UI thread.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Keep;

import app.App;
import app.internal.InAppBilling;
import app.webguard.R;

import debug.DebugLog;
import license.LicenseChecker;
import logging.ErrorLog;
import settings.PreferenceStore;
import stats.Analytics;
import utils.DialogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class PaywallActivity extends Activity {

	private InAppBilling billing;
	private final ArrayList<InapInfo> skuInfos = new ArrayList<>();
	private Button buyMonthButton;
	private View yearOfferButton;
	private View lifeOfferButton;
	private View activeLicenseButton;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Set from the isCanBack extra, which defaults to false. It decides whether the back row is
	 * shown, whether the license-check button is hidden and whether back presses are honoured.
	 */
	private boolean canGoBack;
	TextView oldLifetimePriceView;
	TextView oldYearPriceView;

	public static boolean hasNoLicense()
	{
		return LicenseChecker.getLicense(true) == null;
	}

	/**
	 * Returns the first entry, in month, year, lifetime order, whose SKU id contains sku as a
	 * substring. It returns null when none match or billing has not answered yet.
	 */
	private InapInfo findInfo(String sku) {
		for (InapInfo item : skuInfos) {
			if (item.skuDetails.sku.contains(sku)) {
				return item;
			}
		}
		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_paywall);
		canGoBack = getIntent().getBooleanExtra("isCanBack", false);

		// Product rows stay hidden while the text view shows a wait message, until the billing
		// handler decides what to show.
		findViewById(R.id.ll_subs).setVisibility(View.GONE);
		((TextView) findViewById(R.id.tv_no_googleplay)).setText(R.string.please_wait);
		findViewById(R.id.check_active_license).setVisibility(canGoBack ? View.INVISIBLE : View.VISIBLE);
		findViewById(R.id.ll_back).setVisibility(canGoBack ? View.VISIBLE : View.GONE);
		findViewById(R.id.ll_back).setOnClickListener(this::onBackClicked);
		buyMonthButton = findViewById(R.id.buy_month);
		yearOfferButton = findViewById(R.id.year_offer_btn);
		lifeOfferButton = findViewById(R.id.life_offer_btn);
		activeLicenseButton = findViewById(R.id.check_active_license);
		oldLifetimePriceView = findViewById(R.id.old_lifetime_price);
		oldLifetimePriceView.setPaintFlags(oldLifetimePriceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		oldYearPriceView = findViewById(R.id.old_year_price);
		oldYearPriceView.setPaintFlags(oldYearPriceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

		connectBilling();

		buyMonthButton.setOnClickListener(this::onMonthClicked);
		yearOfferButton.setOnClickListener(this::onAnnualClicked);
		lifeOfferButton.setOnClickListener(this::onLifetimeClicked);
		activeLicenseButton.setOnClickListener(this::onActiveLicenseClicked);

		Analytics.paywallShown();
	}

	private void onBackClicked(View v) {
		finish();
	}

	private void onMonthClicked(View v) {
		buySku("month");
	}

	private void onAnnualClicked(View v) {
		buySku("annual");
	}

	private void onLifetimeClicked(View v) {
		buySku("lifetime");
	}

	private void onActiveLicenseClicked(View v) {
		checkSubscription();
	}

	private void buySku(String key) {
		InapInfo inapInfo = findInfo(key);
		if (inapInfo != null) {
			startPurchase(inapInfo.skuDetails);
		}
	}

	/**
	 * If the flow cannot be launched, an error dialog appears and its dismissal finishes the
	 * activity. On success, finish is posted to the main handler, so the screen closes on a later
	 * main-loop pass rather than inside the click.
	 */
	private void startPurchase(InAppBilling.MySkuDetails skuDetails) {
		ErrorLog.log("buy clicked " + skuDetails.sku);
		boolean isLaunched = billing.launchPurchase(this, skuDetails);
		if (!isLaunched) {
			showErrorDialog(getString(R.string.cant_connect_to_google_play));
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		});
	}

	private void connectBilling() {
		billing = App.getBilling();
		// This handler runs on the main looper, so handleMessage may touch views. It reads billing
		// state whenever connect delivers a message to it.
		billing.connect(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// With billing unavailable, the product rows stay hidden, and onBackPressed then
				// lets the user leave.
				if (!billing.isAvailable()) {
					Analytics.billingUnavailable(billing.getError());
					((TextView) findViewById(R.id.tv_no_googleplay)).setText(R.string.buy_text_no_googleplay);
					return;
				}
				findViewById(R.id.ll_subs).setVisibility(View.VISIBLE);
				findViewById(R.id.tv_no_googleplay).setVisibility(View.GONE);

				if (billing.hasMonthSku()) {
					skuInfos.add(new InapInfo(billing.getMonthSku()));
				}
				if (billing.hasYearSku()) {
					skuInfos.add(new InapInfo(billing.getYearSku()));
				}
				if (billing.hasLifetimeSku()) {
					skuInfos.add(new InapInfo(billing.getLifetimeSku()));
				}

				InapInfo info = findInfo("lifetime");
				if (info != null) {
					((TextView) findViewById(R.id.life_price)).setText(info.skuDetails.price);
					// The old price is five times the parsed price, rounded. For example, 9.99
					// with symbol $ shows "50 $".
					oldLifetimePriceView.setText(Math.round(info.priceFloat * 5) + " " + info.priceSymbol);
				}
				info = findInfo("annual");
				if (info != null) {
					((TextView) findViewById(R.id.year_price)).setText(info.skuDetails.price);

					// For example, an annual price of 29.99 / 365 = 0.0822 rounds to 0.08, which
					// is followed by the symbol and the day word.
					String dayPrice = roundTo(info.priceFloat / 365f, 2) + info.priceSymbol + " / " + getString(R.string.day);
					((TextView) findViewById(R.id.year_day_price)).setText(dayPrice);

					oldYearPriceView.setText(Math.round(info.priceFloat * 5) + " " + info.priceSymbol);
				}
				info = findInfo("month");
				if (info != null) {
					int freeTrialDays = 3;
					String sku = info.skuDetails.sku;
					// The trial length follows "month" in one of the SKU's "_"/"-" separated parts
					if (!TextUtils.isEmpty(sku)) {
						List<String> tokens = new ArrayList<>();
						String[] str = sku.split("_");
						for (String s : str) {
							tokens.addAll(Arrays.asList(s.split("-")));
						}
						for (String s : tokens) {
							if (s.contains("month")) {
								// Only the first part containing "month" is read. For
								// "sub_month7", the text after the five letters of month is "7",
								// giving 7 days. "month" alone or "monthly" keeps the default of
								// 3.
								int shift = s.indexOf("month") + 5;
								String daysStr = s.substring(shift);
								if (!TextUtils.isEmpty(daysStr)) {
									try {
										freeTrialDays = Integer.parseInt(daysStr);
									} catch (NumberFormatException e) {
									}
								}
								break;
							}
						}
					}
					// The day count fills the string's argument, and its XXX placeholder becomes
					// the matching noun form from getDaysSuffix.
					String trialStr = getString(R.string.start_free_trial, String.valueOf(freeTrialDays)).replace("XXX", getDaysSuffix(freeTrialDays));
					buyMonthButton.setText(trialStr);

					String afterTrialPrice = info.skuDetails.price + " / " + getString(R.string.month_after_free_trial);
					((TextView) findViewById(R.id.after_info)).setText(afterTrialPrice);
				}
			}
		});
	}

	/**
	 * Rounds half up by scaling with 10 to the power decimalPlace, truncating, then adding one
	 * when the dropped fraction is at least 0.5. For example, 8.216 at scale 100 gives 0.08. A
	 * decimalPlace below 1 still uses a factor of 10.
	 */
	public static float roundTo(float n, int decimalPlace) {
		int factor = 10;
		for (int i = 1; i < decimalPlace; i++) {
			factor *= 10;
		}
		n *= factor;
		int iPart = (int) n;
		float fPart = n - iPart;
		return (fPart >= 0.5f ? iPart + 1 : iPart) / ((float) factor);
	}

	public static void launch(Context context) {
		launchWithBackOption(context, false);
	}

	public static void launchWithBackOption(Context context, boolean canGoBack) {
		Intent intent = new Intent(context, PaywallActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (canGoBack) {
			intent.putExtra("isCanBack", true);
		}
		context.startActivity(intent);
	}

	/**
	 * Pairs a billing SKU with a numeric price and a currency text, both parsed from its display
	 * price.
	 */
	@Keep
	private static class InapInfo {
		public float priceFloat;
		public String priceSymbol;
		public final InAppBilling.MySkuDetails skuDetails;

		public InapInfo(InAppBilling.MySkuDetails skuDetails) {
			this.skuDetails = skuDetails;
			priceFloat = getFloatPrice(skuDetails.price);
			priceSymbol = getCurrencySymbol(skuDetails.price);
		}

		/**
		 * Keeps only digits, dots and commas, then reads commas as decimal points, so "9,99 €"
		 * becomes 9.99. Any parse failure leaves 0.
		 */
		private float getFloatPrice(String str) {
			float price = 0f;
			str = Pattern.compile("([^0-9.,]+)").matcher(str).replaceAll("").replace(",", ".");
			try {
				price = Float.parseFloat(str);
			} catch (Exception e) {
			}
			return price;
		}

		/**
		 * Removes digits, dots, commas and spaces, so "9,99 €" leaves "€" and "$9.99" leaves "$".
		 */
		private String getCurrencySymbol(String str) {
			return Pattern.compile("([0-9., ]+)").matcher(str).replaceAll("");
		}
	}

	/**
	 * Chooses the Russian noun form for a count. A tens digit of 1 (11 to 19) gives дней.
	 * Otherwise a last digit of 1 gives день, 2 to 4 gives дня, and the rest give дней. For
	 * example, 21 gives день, 3 gives дня and 12 gives дней.
	 */
	public String getDaysSuffix(int daysCount) {
		int tens = daysCount % 100 / 10;
		if (tens == 1) {
			return "дней";
		}
		switch (daysCount % 10) {
			case 1:
				return "день";
			case 2:
			case 3:
			case 4:
				return "дня";
			default:
				return "дней";
		}
	}

	/**
	 * A new thread reloads items and polls isLoading once a second until it clears, then the UI
	 * thread reads the license. With a license, it calls the active-subscription route and closes.
	 * Without one, it clears the stored active flag and routes by the subs_expired preference,
	 * staying open.
	 */
	public void checkSubscription() {
		Analytics.checkLicenseClicked();
		DebugLog.log("WG_InAppBilling", "paywallLoadItems");

		new Thread(new Runnable() {
			@Override
			public void run() {
				InAppBilling billing = App.getBilling();
				billing.loadItems(false);
				while (billing.isLoading()) {
					DialogUtils.sleep(1000L);
				}
				DialogUtils.runOnUiThread(PaywallActivity.this, new Runnable() {
					@Override
					public void run() {
						if (!hasNoLicense()) {
							DebugLog.log("WG_InAppBilling", "paywallSubscriptionOK");
							SubscriptionRouter.onSubscriptionActive();
							finish();
						} else {
							PreferenceStore.setLicenseActive(false);
							DebugLog.log("WG_InAppBilling", "paywallNoSubscription");
							if (PreferenceStore.getBoolean("subs_expired", false)) {
								SubscriptionRouter.onSubscriptionExpired();
							} else {
								SubscriptionRouter.onNoSubscription();
							}
						}
					}
				});
			}
		}).start();
	}

	/**
	 * The dialog is built on the main looper, so this may be called from any thread. Any dismissal
	 * of the dialog finishes the activity.
	 */
	public void showErrorDialog(final String message) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(PaywallActivity.this);
				alertDialog.setCancelable(false).setIcon(R.drawable.icon).setMessage(message);
				alertDialog.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						DialogUtils.dismissDialog(null, (Dialog) dialog, false);
					}
				});

				Dialog dlg = alertDialog.create();
				dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						finish();
					}
				});
				DialogUtils.showDialog(PaywallActivity.this, dlg);
			}
		});
	}

	/**
	 * Back is honoured only when the screen was launched with the back option or billing is
	 * unavailable. Otherwise the press is swallowed.
	 */
	@Override
	public void onBackPressed() {
		if (canGoBack || !App.getBilling().isAvailable()) {
			super.onBackPressed();
		}
	}
}
