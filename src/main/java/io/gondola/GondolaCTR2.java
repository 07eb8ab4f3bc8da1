package io.gondola;

import android.app.Activity;
import android.util.Log;

import io.liftpass.a_2;

/**
 * Each metric is bound to a numbered slot. String slots 0–6 and number slots 12–30 are used here,
 * and callers rely on these numbers staying fixed.
 */
public class GondolaCTR2 extends a_2  {

	private static GondolaCTR2 GondolaInstance = null;

	private String GondolaServer = "http://liftpass.gondola.io";
	private String GondolaSecureServer = "https://liftpass.gondola.io";
	private String GondolaApplicationKey = "YOUR_APPLICATION_KEY";
	private String GondolaApplicationSecret = "YOUR_APPLICATION_SECRET";
	private String GondolaDefaultPricesPath = "GondolaDefaultPrices.json";
	private String GondolaVersion = "GondolaCTR2 2.0";

	/**
	 * Only the first call builds the instance; later calls ignore their activity argument.
	 */
	public static GondolaCTR2 getInstance(Activity activity) {
		if (GondolaInstance == null) {
			GondolaInstance = new GondolaCTR2(activity);
		}
		return GondolaInstance;
	}

	public static GondolaCTR2 getInstance() {
		if (GondolaInstance == null) {
			// Without a prior getInstance(Activity), this logs and returns null.
			Log.e("Liftpass", "Gondola.getInstance(Activity) must be called to initialize SDK.");
		}
		return GondolaInstance;
	}

	private GondolaCTR2(Activity activity) {
		// The base class is set up first, before any pipes or metrics are registered.
		init(GondolaApplicationKey, GondolaApplicationSecret, GondolaServer, GondolaSecureServer, GondolaDefaultPricesPath, activity);
		setStringPipe("io.liftpass.LiftpassLanguageMetric", 0);
		setStringPipe("io.liftpass.TotalDollarsSpentCurrencyMetric", 1);
		setStringPipe("io.liftpass.LiftpassDeviceModelMetric", 2);
		setStringPipe("io.liftpass.LiftpassDeviceManufacturerMetric", 3);
		setStringPipe("io.liftpass.LiftpassVersionMetric", 4);

		setNumberPipe("io.liftpass.LiftpassDeviceTelephoneMetricMetric", 12);
		setNumberPipe("io.liftpass.LiftpassTimezoneMetric", 13);
		setNumberPipe("io.liftpass.LiftpassCurrency1Metric", 14);
		setNumberPipe("io.liftpass.TotalDollarsSpentMetric", 15);
		setNumberPipe("io.liftpass.LiftpassSessionsCountMetric", 16);
		setNumberPipe("io.liftpass.TotalPlayTimeMetric", 17);
		setNumberPipe("io.liftpass.LiftpassTotalVirtualPurchasesMetric", 18);
		setNumberPipe("io.liftpass.LiftpassTotalIAPPurchasesMetric", 19);

		// The SDK version is recorded once per instance, in string slot 5.
		updateStringMetric(5, GondolaVersion);
	}

	public String getVersion() {
		return GondolaVersion;
	}


	/**
	* Set the saved game metric.
	* Metric type: String
	* @param metricsJSON the saved game data.
	*/
	public void switchingToSavedGame(String metricsJSON) {
		// Slot 6 holds the saved-game JSON as a plain string and replaces any earlier value.
		updateStringMetric(6, metricsJSON);
	}

	/**
	* Increment the number of in-game coins earned organically.
	* Metric type: Number
	* @param coins the number of coins.
	*/
	public void incrementOrganicallyEarnedCoins(int coins) {
		// The count is added to the running total in slot 20; the no-argument forms below are used
		// for single events.
		incrementNumberMetric(20, coins);
	}

	/**
	* Increment the number of unique general levels won by the player.
	* Metric type: Number
	*/
	public void newGeneralLevelWon() {
		incrementNumberMetric(21);
	}

	/**
	* Increment the number of levels won by the player.
	* Metric type: Number
	*/
	public void levelWon() {
		incrementNumberMetric(22);
	}

	/**
	* Increment the number of levels lost by the player.
	* Metric type: Number
	*/
	public void levelLost() {
		incrementNumberMetric(23);
	}

	/**
	* Increment the number of hints used by the player.
	* Metric type: Number
	* @param hints The number of hints.
	*/
	public void incrementHintsUsed(int hints) {
		incrementNumberMetric(24, hints);
	}

	/**
	* Increment the number of bombs used by the player.
	* Metric type: Number
	* @param number The number of bombs.
	*/
	public void incrementBombsUsed(int number) {
		incrementNumberMetric(25, number);
	}

	/**
	* Increment the number of teleports used by the player.
	* Metric type: Number
	* @param number The number of teleports.
	*/
	public void incrementTeleportsUsed(int number) {
		incrementNumberMetric(26, number);
	}

	/**
	* Increment the number of balloons used by the player.
	* Metric type: Number
	* @param number The number of balloons.
	*/
	public void incrementBalloonsUsed(int number) {
		incrementNumberMetric(27, number);
	}

	/**
	* Increment the number of video advertisements viewed by the player.
	* Metric type: Number
	*/
	public void videoAdWatched() {
		incrementNumberMetric(28);
	}

	/**
	* Increment the number of times the general gate was unlocked.
	* Metric type: Number
	*/
	public void generalGateUnlocked() {
		incrementNumberMetric(29);
	}

	/**
	* Increment the number of times the additional gate was unlocked.
	* Metric type: Number
	*/
	public void additionalGateUnlocked() {
		incrementNumberMetric(30);
	}

	/**
	* Get the number of in-game coins needed to purchase the given virtual good.
	* Only currency 1 is used.
	* @param productId The SKU.
	*/
	public int getPriceForVirtualGood(String productId) {
		// A good with no price returns 0, so callers can't tell a free good from an unpriced one.
		int iapCurrency1Price = 0;

		if (hasPricesForGood(productId)) {
			// Only currency 1 is read, cast to int.
			iapCurrency1Price = (int) getPrice(productId).getCurrency1();
		} else {
			Log.e("Liftpass", "Price for virtual good " + productId + " has no price set.");
		}

		return iapCurrency1Price;
	}

	/**
	* Get the number of in-game coins you should give to the player for purchasing the given product.
	* @param productId The SKU.
	*/
	public int getRewardForIAP(String productId) {
		// A missing reward also returns 0 after logging.
		int iapCurrency1Price = 0;

		if (hasRewardForGood(productId)) {
			iapCurrency1Price = (int) getReward(productId).getCurrency1();
		} else {
			Log.e("Liftpass", "Reward for in-app purchase " + productId + " has no price set.");
		}

		return iapCurrency1Price;
	}
}
