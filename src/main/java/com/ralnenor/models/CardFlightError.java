/*
 * Defines fixed error values, each a message and numeric code, shared as constants that request
 * code hands to handler callbacks. Codes are grouped in ranges (general, transaction, reader,
 * server), and callers compare instances by reference, since equals is not overridden.
 */
package com.ralnenor.models;

public class CardFlightError {
	
	/**
	 * Set only by the constructor; no setters, so each shared constant stays fixed.
	 */
	private String message;

	private int code;
	
	/**
	 * Creates an error with a message and code
	 * 
	 * @param message
	 * @param code
	 */
	public CardFlightError(String message, int code) {
		this.message = message;
		this.code = code;
	}

	/* General Errors 1200 - 1299 **************************************************************************************/
	public static final CardFlightError CARDFLIGHT_GENERAL_ERROR = new CardFlightError("CardFlight Error", 1200);
	/**
	 * Returned by ValidateApiAccess when the account token is null, empty or still the placeholder
	 * value.
	 */
	public static final CardFlightError ACCOUNT_TOKEN_NOT_SET = new CardFlightError("Account Token not set", 1201);
	/**
	 * Checked before the account token, so it wins when both are unset.
	 */
	public static final CardFlightError API_KEY_NOT_SET = new CardFlightError("Api Key not set", 1202);
	/**
	 * Tokenize and vault use this for any validateCard failure, including a bad expiry date or
	 * CVV, not just a bad number.
	 */
	public static final CardFlightError CARD_NUMBER_NOT_VALID = new CardFlightError("Card Number invalid", 1203);
	public static final CardFlightError DEVICE_NOT_SUPPORTED = new CardFlightError("Device not supported", 1204);
	public static final CardFlightError DEVICE_TIMEOUT = new CardFlightError("Reader connection timeout", 1205);
	public static final CardFlightError CHARGE_TOKEN_MISSING = new CardFlightError("Charge token missing", 1206);
	/* Transaction Errors 1300 - 1399 **********************************************************************************/
	public static final CardFlightError TRANSACTION_ERROR = new CardFlightError("Transaction Error", 1300);
	/**
	 * Returned by authorize before any request is built.
	 */
	public static final CardFlightError TRANSACTION_AMOUNT_CANNOT_BE_ZERO = new CardFlightError("Transaction Amount cannot be zero", 1301);
	public static final CardFlightError CHARGE_NOT_REFUNDED = new CardFlightError("Charge not refunded", 1302);
	public static final CardFlightError CHARGE_NOT_CAPTURED = new CardFlightError("Charge not captured", 1303);
	public static final CardFlightError CHARGE_NOT_VOIDED = new CardFlightError("Charge not voided", 1304);
	public static final CardFlightError CURRENCY_NOT_SUPPORTED = new CardFlightError("Currency not supported", 1305);
	public static final CardFlightError TOKENIZATION_NOT_SUPPORTED =  new CardFlightError("Tokenization not supported for this card", 1306);
	/* Card Reader Errors 1400 - 1499 **********************************************************************************/
	public static final CardFlightError READER_ERROR = new CardFlightError("Reader error", 1400);
	public static final CardFlightError READER_BUSY = new CardFlightError("Reader busy", 1401);
	public static final CardFlightError EMV_READER_NOT_CONNECTED = new CardFlightError("EMV Reader not connected", 1402);
	public static final CardFlightError CRC_ERROR = new CardFlightError("CRC Error", 1403);
	public static final CardFlightError SWIPE_ERROR = new CardFlightError("Swipe error", 1404);
	public static final CardFlightError SWIPE_TIMEOUT = new CardFlightError("Swipe timeout", 1405);
	public static final CardFlightError SWIPE_INVALID = new CardFlightError("Swipe invalid", 1406);
	public static final CardFlightError AMOUNT_NOT_INCLUDED = new CardFlightError("Amount not included", 1407);
	public static final CardFlightError UNENCRYPTED_READER = new CardFlightError("Unencrypted reader", 1408);
	public static final CardFlightError UNABLE_TO_READ_VALID_CREDIT_CARD_DATA = new CardFlightError("Unable to read valid credit card data", 1409);
	public static final CardFlightError DIP_NOT_SUPPORTED = new CardFlightError("Dip not supported", 1410);
	/**
	 * Code 520 sits outside the 1400 range even though it is listed with the reader errors.
	 */
	public static final CardFlightError UNKNOWN_ERROR = new CardFlightError("Unknown error", 520);
	/* Server Errors ***************************************************************************************************/
	public static final CardFlightError BAD_RESPONSE_FROM_SERVER = new CardFlightError("Bad response from server", 500);
	/**
	 * Decline and transport errors use the 1500 range, while the bad-response error just above
	 * uses 500.
	 */
	public static final CardFlightError DECLINED = new CardFlightError("Declined", 1500);
	public static final CardFlightError COMMUNCATION_ERROR = new CardFlightError("Communication error", 1501);
	/**
	 * Sent by chargeCard before any other check when the device is offline.
	 */
	public static final CardFlightError NO_INTERNET_CONNECTION = new CardFlightError("No Internet connection", 1502);

	/**
	 * Returns the Error code
	 * @return the error code
	 */
	public int getCode() {
		return code;
	}
	
	/**
	 * Returns the Error message
	 * @return the error message
	 */
	public String getMessage() {
		return message;
	}
	
	/**
	 * Print formatting
	 * 
	 * @return String
	 */
	@Override
	public String toString() {
		// Code first, then message, e.g. "1202: Api Key not set".
		return code + ": " + message;
	}


}
