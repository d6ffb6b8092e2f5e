package com.ralnenor.models;

import com.ralnenor.interfaces.LoggingHandler;

import unnamed.Logger;
import unnamed.MerchantAccountUpdater;

/**
 * Single shared holder of the merchant credentials; every Card request reads its tokens here.
 */
public class CardFlight {
	public static boolean loggingEnabled = true;
	public static boolean isLoggingDebug = false;
	public static SuperUserMode environment = SuperUserMode.PRODUCTION;

	private static CardFlight instance = null;
	private MerchantAccountUpdater merchantAccountUpdater;

	private CardFlight() {
		this.merchantAccountUpdater = new MerchantAccountUpdater();
	}

	/**
	 * Created on the first call; later calls return that same instance.
	 */
	public static CardFlight getInstance() {
		if(instance == null) {
			instance = new CardFlight();
		}
		return instance;
	}

	/**
	 * Returns the API token
	 */
	public String getApiToken() {
		Logger.logDebug("CardFlight: getApiToken");
		return merchantAccountUpdater.getApiKey();
	}

	/**
	 * Returns the account token
	 */
	public String getAccountToken() {
		Logger.logDebug("CardFlight: getAccountToken");
		return merchantAccountUpdater.getMerchantId();
	}

	/**
	 * Returns null only when both tokens are usable. The placeholders "YOUR_API_TOKEN" and
	 * "YOUR_ACCOUNT_TOKEN" count as unset, just like null or "". The API key is checked first, so
	 * its error wins when both are missing.
	 */
	public CardFlightError ValidateApiAccess() {
		if ( getApiToken() == null || getApiToken().equals("YOUR_API_TOKEN") || getApiToken().equals("") ) {
			return CardFlightError.API_KEY_NOT_SET;
		} else if ( getAccountToken() == null || getAccountToken().equals("YOUR_ACCOUNT_TOKEN") || getAccountToken().equals("")) {
			return CardFlightError.ACCOUNT_TOKEN_NOT_SET;
		}

		return null;
	}

	/*** Configuration ***/

	/**
	 * Sets the Account Token and API Token
	 * @param apiToken
	 * @param merchantId
	 */
	public void setApiTokenAndAccountToken(String apiToken, String merchantId) {
		Logger.logDebug("CardFlight: setApiTokenAndAccountToken");
		merchantAccountUpdater.setCredentials(apiToken, merchantId);
	}

	/**
	 * Enables/Disables logging to get verbose or quiet
	 *
	 * @param logging Logging enabled status
	 */
	public void setLogging (Boolean logging) {
		// Unboxes the argument, so null throws.
		loggingEnabled = logging;
	}

	/**
	 * Returns the Version Number
	 */
	public static String getVersion() {
		return "3.1";
	}
	public static int getBuild() { return 1603091133; }

	/**
	 * Registers the handler that receives log messages.
	 *
	 * @param handler LoggingHandler used to receive logs
	 */
	public static void setLoggingHandler(LoggingHandler handler){ Logger.setLoggingHandler(handler); }


	public boolean isEMVMerchantAccount() {
		return merchantAccountUpdater.isReady();
	}
}
