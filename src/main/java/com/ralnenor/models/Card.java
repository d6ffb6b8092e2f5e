/*
 * Holds one payment card, either keyed in (number, expiry, CVV, zip) or read as an opaque
 * card-data string, and sends it to the payment API to charge, authorize, decrypt, tokenize or
 * vault. Each request method first runs its own checks (connectivity, API credentials, amount or
 * card validity), stores the Context, builds a JSONObject whose card part depends on whether
 * cardData is set, and posts it through the inherited post with a callback that gets this card and
 * the caller's handler. toJson pairs with the JSONObject constructor, and writeToParcel with
 * readFromParcel; each pair must keep its keys or field order in step.
 */
package com.ralnenor.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import com.ralnenor.interfaces.CardFlightAuthHandler;
import com.ralnenor.interfaces.CardFlightCardVaultHandler;
import com.ralnenor.interfaces.CardFlightDecryptHandler;
import com.ralnenor.interfaces.CardFlightPaymentHandler;
import com.ralnenor.interfaces.CardFlightTokenizationHandler;
import com.ralnenor.util.CardType;
import com.ralnenor.util.ConnectionUtils;
import com.ralnenor.util.Encryption;

import java.io.Serializable;
import java.security.PublicKey;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.Amounts;
import unnamed.AuthCallback;
import unnamed.CardCreator;
import unnamed.CardValidator;
import unnamed.CardVaultCallback;
import unnamed.ChargeCallback;
import unnamed.ChargeResource;
import unnamed.DecryptCallback;
import unnamed.ExpiryValidator;
import unnamed.Logger;
import unnamed.TokenizationCallback;

/**
 * Card Object used to charge payment cards
 */
public final class Card extends ChargeResource implements Parcelable, Serializable {

    private static final String TAG = Card.class.getSimpleName();

    /**
     * Card fields
     */
    public String cardToken;
    protected String name;
    /**
     * Every constructor and readFromParcel strip spaces from this value, so validation and the
     * last-four logic work on the bare digits.
     */
    protected String cardNumber;
    protected String cvv;
    protected Integer expirationMonth;
    protected Integer expirationYear;
    protected String last4;
    protected CardType cardType;
    /**
     * Decides the swiped-versus-keyed branch in every request and validation method: while set,
     * the keyed fields are ignored and validateNumber passes without checking a number.
     */
    protected String cardData;
    protected String zipCode;
    /**
     * Transient, so serialization skips it; only the request methods set it, and getAuthorizeUrl,
     * getDecryptUrl and getVaultUrl read preferences through it, so they need one of those methods
     * to run first.
     */
    private transient Context context;
    /**
     * Sent as "fallback" in the charge payload and round-tripped through toJson, but not written
     * to a Parcel.
     */
    protected boolean fallback;

    public void setCardType(CardType cardType){
        this.cardType = cardType;
    }

    /**
     * Constructor with last4
     *
     * @param last4    The last 4 digits of the card number.
     * @param cardType The type of card.
     */
    public Card(String last4, CardType cardType) {
        this.last4 = last4;
        this.cardType = cardType;
    }

    /**
     * Reads the same keys that toJson writes, so the two must stay in step. The opt getters fill
     * missing keys with defaults: "" for strings, 0 for the expiry fields and false for
     * is_fallback, but a missing card_data stays null, as toJson leaves it out for a keyed card.
     * Spaces are stripped from card_number.
     */
    public Card (JSONObject cardObject) {
        this.cardType = CardType.fromName(cardObject.optString("card_type"));
        this.expirationMonth = cardObject.optInt("exp_month");
        this.expirationYear = cardObject.optInt("exp_year");
        this.last4 = cardObject.optString("last_4");
        this.cardType = CardType.fromName(cardObject.optString("card_type"));
        this.cardData = cardObject.optString("card_data", null);
        // optString returns "" for a missing key, so replaceAll never sees null here.
        this.cardNumber = cardObject.optString("card_number").replaceAll(" ", "");
        this.cvv = cardObject.optString("cvv");
        this.zipCode = cardObject.optString("zip_code");
        this.fallback = cardObject.optBoolean("is_fallback");
        this.name = cardObject.optString("name");

        // Because optString gives "" rather than null, the null check always passes; an empty name
        // makes substring(0, 1) throw, and the catch turns that into "Unknown".
        try {
            if (name != null) {
                // Capitalises the first letter and lowercases the rest, e.g. "CARDHOLDER" becomes
                // "Cardholder".
                name = name.toUpperCase(Locale.US).substring(0, 1) +
                        name.toLowerCase(Locale.US).substring(1);
            }
        } catch ( Exception e) {
            name = "Unknown";
        }
    }

    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();

        try {

            // With no cardType, getName throws NullPointerException and the type is derived from
            // the number through getType instead; if the number is empty too, that call throws as
            // well and the outer catch makes the whole result null.
            try {
                jsonObject.put("card_type", this.cardType.getName());
            } catch ( NullPointerException e) {
                jsonObject.put("card_type", this.getType());
            }

            jsonObject.put("exp_month", this.expirationMonth);
            jsonObject.put("exp_year", this.expirationYear);
            jsonObject.put("last_4", this.last4);
            // Null field values remove the key rather than storing JSON null, which is why a keyed
            // card's JSON has no card_data.
            jsonObject.put("card_data", this.cardData);
            jsonObject.put("card_number", this.cardNumber);
            jsonObject.put("cvv", this.cvv);
            jsonObject.put("zip_code", this.zipCode);
            jsonObject.put("is_fallback", this.fallback);
            jsonObject.put("name", this.name);
        } catch (Exception e) {
            Logger.logDebug(e.getMessage());
            jsonObject = null;
        }

        return jsonObject;
    }

    /**
     * Constructor with expiration date, last 4 digits and name
     */
    public Card(int expMonth, int expYear, String last4, String name) {
        super();
        expirationMonth = expMonth;
        expirationYear = expYear;
        this.last4 = last4;
        this.name = name;
    }

    /**
     * Constructor with full card details
     *
     * @param cardNumber      card number
     * @param expirationMonth expiration month
     * @param expirationYear  expiration year
     * @param cvv             security digits
     * @param name            card holder name
     * @param last4           last 4 digits of card number
     */
    public Card(String cardNumber, Integer expirationMonth, Integer expirationYear, String cvv, String name,
                String last4, CardType cardType, boolean fallback) {
        super();
        this.name = name;
        this.cardNumber = cardNumber.replaceAll(" ", "");
        this.cvv = cvv;
        this.expirationMonth = expirationMonth;
        this.expirationYear = expirationYear;
        this.last4 = last4;
        this.cardType = cardType;
        this.fallback = fallback;
    }

    /**
     * Constructor with card number, expiration date, cvv and zip code
     *
     * @param cardNumber      card number
     * @param cvv             security digits
     * @param expirationMonth expiration month
     * @param expirationYear  expiration year
     * @param zipCode         the card zip code
     */
    public Card(String cardNumber, Integer expirationMonth, Integer expirationYear, String cvv, String zipCode) {
        super();
        this.name = "";
        // A null cardNumber throws here, before the null checks below are reached.
        this.cardNumber = cardNumber.replaceAll(" ", "");
        this.expirationMonth = expirationMonth;
        this.expirationYear = expirationYear;
        this.cvv = cvv;

        if (cardNumber != null && cardNumber.length() > 4) {
            // Taken from the argument as passed, not the stripped field; a number of four
            // characters or fewer leaves last4 empty, and getLast4 then returns null.
            this.last4 = cardNumber.substring(cardNumber.length() - 4, cardNumber.length());
        } else {
            this.last4 = "";
        }

        this.cardType = cardNumber != null ? CardType.fromNumber(cardNumber) : CardType.UNKNOWN_CARD;

        this.zipCode = zipCode;
    }

    /**
     * Returns null on any encryption failure, so every getEncrypted method can yield null and
     * callers must check.
     */
    private String encryptString(PublicKey publicKey, String string) {
        String encryptedString;
        try {
            encryptedString = new Encryption(publicKey).RSAEncrypt(string);
        } catch (Exception err) {
            Logger.logDebug("Card: encryptString: Error: " + err.getLocalizedMessage());
            encryptedString = null;
        }
        return encryptedString;
    }

    /**
     * Starts the process of charging a credit card
     *
     * @param context                    Context of the calling activity
     * @param params                     Map of params and values
     * @param cardFlightPaymentHandler Interface called once a charge is complete
     */
    public void chargeCard(Context context, HashMap params, final CardFlightPaymentHandler cardFlightPaymentHandler) {
        Logger.logInfo("Card chargeCard");

        // The offline check runs before the credential check, so a device with no connection
        // reports NO_INTERNET_CONNECTION even when the tokens are also unset.
        if (ConnectionUtils.isDeviceOffline(context)) {
            cardFlightPaymentHandler.transactionFailed(CardFlightError.NO_INTERNET_CONNECTION);
            return;
        }

        CardFlightError error = CardFlight.getInstance().ValidateApiAccess();
        if ( error != null ) {
            cardFlightPaymentHandler.transactionFailed(error);
            return;
        }

        // Stored only after both checks pass, just before the URL and callback that may use it.
        this.context = context;
        JSONObject chargeParams = new JSONObject();

        try {
            chargeParams.put("account_token", CardFlight.getInstance().getAccountToken());
            chargeParams.put("key", CardFlight.getInstance().getApiToken());
            chargeParams.put("amount", Amounts.fromOptions(params).toString());
            chargeParams.put("description", getDescription(params));
            chargeParams.put("currency", getCurrency(params));
            chargeParams.put("customer_id", getCustomerId(params));
            chargeParams.put("callback_url", getCallbackUrl(params));
            chargeParams.put("merchant_id", getMerchantId(params));
            chargeParams.put("service_fee", getServiceFee(params));
            chargeParams.put("fallback", fallback);
            chargeParams.put("tlv", getTlv(params));
            chargeParams.put("metadata", params.get("metadata"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Here an empty string counts as keyed, unlike authorize, tokenize and
        // getEncryptedCardHash, which treat any non-null cardData as swiped.
        if ( this.cardData == null || this.cardData.equals("")  ) {
            Logger.logDebug("Card: chargeCard: Card data is from a manual entry");

            try {
                // Keyed fields are nested in a "card" object, with expiry sent as strings such as
                // "7" and "2030".
                JSONObject cardJSONObject = new JSONObject();
                cardJSONObject.put("number", this.cardNumber);
                cardJSONObject.put("exp_month", String.valueOf(this.expirationMonth));
                cardJSONObject.put("exp_year", String.valueOf(this.expirationYear));
                cardJSONObject.put("zipcode", getZipCode());

                cardJSONObject.put("cvv", this.cvv);
                chargeParams.put("card", cardJSONObject);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Logger.logDebug("Card: chargeCard: Card data is a from a swipe");
            try {
                chargeParams.put("card", getCardData());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        super.post(getChargesUrl(context), chargeParams, new ChargeCallback(this, cardFlightPaymentHandler));
    }

    /**
     * Starts the process to authorize a credit card
     *
     * @param context                    Context of calling activity
     * @param params                     Map of params and values
     * @param cardFlightAuthHandler Interface called once the auth is complete
     */
    public void authorize(Context context, HashMap params, final CardFlightAuthHandler cardFlightAuthHandler) {
        Logger.logDebug("Card authCard");

        // Set before any check because getAuthorizeUrl, called at the end, reads preferences
        // through this.context.
        this.context = context;

        CardFlightError error = CardFlight.getInstance().ValidateApiAccess();
        if (error != null) {
            cardFlightAuthHandler.authFailed(error);
            return;
        }

        // A zero amount is refused before any request is built.
        if (Amounts.fromOptions(params).intValue() == 0) {
            CardFlightError zeroAmount = CardFlightError.TRANSACTION_AMOUNT_CANNOT_BE_ZERO;
            Logger.logDebug(zeroAmount.getMessage());
            cardFlightAuthHandler.authFailed(zeroAmount);
            return;
        }

        JSONObject chargeParams = new JSONObject();

        try {
            chargeParams.put("account_token", CardFlight.getInstance().getAccountToken());
            chargeParams.put("key", CardFlight.getInstance().getApiToken());
            chargeParams.put("amount", Amounts.fromOptions(params).toString());
            chargeParams.put("description", getDescription(params));
            chargeParams.put("currency", getCurrency(params));
            chargeParams.put("customer_id", getCustomerId(params));
            chargeParams.put("callback_url", getCallbackUrl(params));
            chargeParams.put("merchant_id", getMerchantId(params));
            chargeParams.put("service_fee", getServiceFee(params));
            // Metadata goes as its string form here, while chargeCard passes the raw map value.
            chargeParams.put("metadata", getMetadata(params).toString());

            if (getCardData() != null) {
                Logger.logDebug("Card data is a from a swipe");
                chargeParams.put("card", getCardData());

            } else {
                Logger.logDebug("Card data is a from manual entry");

                // Keyed fields sit at the top level of the payload here, not nested under "card"
                // as in chargeCard.
                chargeParams.put("exp_month", String.valueOf(this.expirationMonth));
                chargeParams.put("exp_year", String.valueOf(this.expirationYear));
                chargeParams.put("number", this.cardNumber);
                chargeParams.put("cvv", this.cvv);
                chargeParams.put("zipcode", getZipCode());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        super.post(getAuthorizeUrl(), chargeParams, new AuthCallback(this, cardFlightAuthHandler));
    }

    /**
     * Starts the process to decrypt private label cards
     *
     * @param context                  Context of the calling activity
     * @param cardFlightDecryptHandler Interface called once the decryption is complete
     */
    public void decryptPrivateLabel(Context context, final CardFlightDecryptHandler cardFlightDecryptHandler) {
        Logger.logDebug("Private label decrypt");

        CardFlightError error = CardFlight.getInstance().ValidateApiAccess();
        if ( error != null ) {
            cardFlightDecryptHandler.decryptFailed(error);
            return;
        }

        this.context = context;
        JSONObject decryptParams = new JSONObject();

        try {
            // String.valueOf turns a null cardData into the text "null", so the request is still
            // sent.
            decryptParams.put("card", String.valueOf(getCardData()));
            decryptParams.put("key", CardFlight.getInstance().getApiToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        super.post(getDecryptUrl(), decryptParams, new DecryptCallback(this, cardFlightDecryptHandler));
    }

    public String getName() {
        return this.name;
    }

    /**
     * Masks a bare number for display: "4111111111111111" gives "**** **** **** 1111"; a value
     * that already holds '*' and one of four or fewer characters are returned unchanged.
     */
    public String getCardNumber() {
        if ( CardValidator.isEmpty(this.cardNumber) ) {
            return "";
        } else if ( this.cardNumber.contains("*") ) {
            return this.cardNumber;
        } else if ( this.cardNumber.length() > 4 ) {
            return "**** **** **** " + getLast4();
        } else {
            return this.cardNumber;
        }
    }

    public String getEncryptedCardNumber(PublicKey publicKey) {
        return encryptString(publicKey, cardNumber);
    }

    /**
     * No RSA step here: swipe data is returned as stored.
     */
    public String getEncryptedCardData() {
        return getCardData();
    }

    /**
     * A swiped card yields one "card" entry; a keyed card yields the RSA-encrypted number, month
     * and year, and neither CVV nor zip is included.
     */
    public HashMap getEncryptedCardHash(PublicKey publicKey) {
        HashMap<String, String> encryptedCardData = new HashMap<String, String>();

        if ( getCardData() != null ) {
            encryptedCardData.put("card", getCardData());
        } else {
            encryptedCardData.put("number", getEncryptedCardNumber(publicKey));
            encryptedCardData.put("exp_month", getEncryptedExpirationMonth(publicKey));
            encryptedCardData.put("exp_year", getEncryptedExpirationYear(publicKey));
        }

        return encryptedCardData;
    }

    /**
     * Unboxes the Integer field, so a null month throws NullPointerException; the year getter
     * behaves the same.
     */
    public int getExpirationMonth() {
        return expirationMonth;
    }

    public String getEncryptedExpirationMonth(PublicKey publicKey) {
       return encryptString(publicKey, String.valueOf(expirationMonth));
    }

    public int getExpirationYear() {
        return expirationYear;
    }

    public String getEncryptedExpirationYear(PublicKey publicKey) {
        return encryptString(publicKey, String.valueOf(expirationYear));
    }

    /**
     * String.valueOf makes a null CVV the text "null" before encryption; getEncryptedZipCode does
     * the same for zip.
     */
    public String getEncryptedCVV(PublicKey publicKey) {
        return encryptString(publicKey, String.valueOf(cvv));
    }

    public String getEncryptedZipCode(PublicKey publicKey) {
        return encryptString(publicKey, String.valueOf(zipCode));
    }

    /**
     * Prefers the stored last4, then the number's last four characters if it has more than four,
     * else null.
     */
    public String getLast4() {
        if (!CardValidator.isEmpty(last4)) {
            return last4;
        } else if ( cardNumber != null && cardNumber.length() > 4) {
            return cardNumber.substring(cardNumber.length() - 4, cardNumber.length());
        } else {
            return null;
        }
    }

    /**
     * Same rule as getLast4 without the stored field: numbers of four or fewer characters and null
     * give null.
     */
    public static String lastFourDigits(String cardNumber) {
        if ( cardNumber != null && cardNumber.length() > 4) {
            return cardNumber.substring(cardNumber.length() - 4, cardNumber.length());
        } else {
            return null;
        }
    }

    public CardType getCardType() {
        return cardType;
    }

    /**
     * Derives the type from the number only when no type is stored.
     */
    public String getType() {
        if(cardType == null && !CardValidator.isEmpty(cardNumber)) {
            return CardType.fromNumber(cardNumber).getName();
        }
        return cardType.getName();
    }

    /**
     * Normalises a null zip to "" and stores it, so after the first call the field is never null.
     */
    public String getZipCode() {
        if ( this.zipCode == null ) {
            this.zipCode = "";
        }
        return this.zipCode;
    }

    public void tokenize(Context context, CardFlightTokenizationHandler tokenizeHandler) {

        Logger.logDebug("Card: tokenize");

        // Validation runs before the Context is stored, and a null handler is allowed: the failure
        // is then dropped silently.
        if (!validateCard()) {
            if ( tokenizeHandler != null ) {
                tokenizeHandler.tokenizationFailed(CardFlightError.CARD_NUMBER_NOT_VALID);
            }
            return;
        }


        this.context = context;

        super.post(getTokenizeUrl(), getTokenizeParams(), new TokenizationCallback(this, tokenizeHandler));
    }

    public void vault(Context context, CardFlightCardVaultHandler cardFlightCardVaultHandler) {
        Logger.logDebug("Card: vault");

        if (!validateCard()) {
            if ( cardFlightCardVaultHandler != null ) {
                cardFlightCardVaultHandler.vaultFailed(CardFlightError.CARD_NUMBER_NOT_VALID);
            }
            return;
        }

        // Must precede the post, since getVaultUrl reads preferences through this.context.
        this.context = context;

        super.post(getVaultUrl(), getTokenizeParams(), new CardVaultCallback(this, cardFlightCardVaultHandler));
    }

    public JSONObject getTokenizeParams() {
        JSONObject cf_params = new JSONObject();

        try {
            cf_params.put("key", CardFlight.getInstance().getApiToken());
            cf_params.put("account_token", CardFlight.getInstance().getAccountToken());

        // Any non-null cardData is sent as "card"; otherwise flat bracketed keys are used.
        if ( getCardData() != null ) {
            Logger.logDebug("Card: getTokenizeParams: Card data is a from a swipe");
            cf_params.put("card", getCardData());
        } else {
            Logger.logDebug("Card: getTokenizeParams: Card data is from manual edit");

            cf_params.put("card[number]", cardNumber);
            // These toString calls need non-null expiry, which validateCard guarantees for
            // tokenize and vault, because validateExpiryDate rejects null month or year.
            cf_params.put("card[exp_month]", expirationMonth.toString());
            cf_params.put("card[exp_year]", expirationYear.toString());

        }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return cf_params;
    }

    /**
     * Number and expiry are always checked; the CVV is checked only when one was entered, so an
     * empty CVV never fails validation.
     */
    public boolean validateCard() {
        boolean valid = true;

        if (cvv != null && !cvv.equals("")) {
            if (!validateNumber() || !validateExpiryDate() || !validateCVC()) {
                valid = false;
            }
        } else {
            if (!validateNumber() || !validateExpiryDate()) {
                valid = false;
            }
        }

        return valid;
    }

    public boolean validateNumber() {
        // Swipe data is accepted without checking; only keyed numbers are validated.
        if ( getCardData() != null ) {
            Logger.logDebug("Card validateNumber from swipe");
            return true;
        }

        if (CardValidator.isEmpty(cardNumber)) {
            Logger.logDebug("Card validateNumber Blank TextField");
            return false;
        }

        // Removes whitespace and hyphens, e.g. "4111-1111-1111-1111" becomes 16 digits that pass
        // Luhn (digit sum 30) and the 16-digit length check.
        String digits = cardNumber.trim().replaceAll("\\s+|-","");
        if (CardValidator.isEmpty(digits) || !CardValidator.isNumeric(digits) || !isValidLuhn(digits)) {
            Logger.logDebug("Card: validateNumber: Invalid Number");
            return false;
        } else {
            // American Express must have exactly 15 digits; every other type, including unknown,
            // needs exactly 16.
            if ("American Express".equals(cardType.getName())) {
                if (digits.length() != 15) return false;
            } else if (digits.length() != 16) return false;

            Logger.logDebug("Card: validateNumber: Valid Number");
            return true;
        }
    }

    public boolean validateCVC() {
        boolean valid = false;
        if (CardValidator.isEmpty(cvv)){
            Logger.logDebug("Card: validateCVC: Blank TextField");
        } else {
            String code = cvv.trim();
            // Unknown cards accept 3 or 4 digits, American Express only 4 and all others only 3;
            // e.g. "123" fails for Amex but passes for an unknown type.
            boolean lenOK = (cardType == CardType.UNKNOWN_CARD && code.length() >= 3 && code.length() <= 4) ||
                    ("American Express".equals(cardType.getName()) && code.length() == 4) ||
                    (!"American Express".equals(cardType.getName()) && code.length() == 3);
            if (CardValidator.isNumeric(code) && lenOK) {
                valid = true;
                Logger.logDebug("Card: validateCVC: Valid");
            } else {
                Logger.logDebug("Card: validateCVC: Invalid CVC");
            }
        }

        return valid;
    }

    public boolean validateExpiryDate() {
        // Short-circuit order matters: month and year are proven non-null before isExpired unboxes
        // them.
        return validateExpMonth()
                && validateExpYear()
                && !ExpiryValidator.isExpired(expirationYear, expirationMonth);
    }

    public boolean validateExpMonth() {
        if (expirationMonth != null) {
            return expirationMonth >= 1 && expirationMonth <= 12;
        } else {
            return false;
        }
    }

    public boolean validateExpYear() {
        return (expirationYear != null && !ExpiryValidator.isYearOutOfRange(expirationYear));
    }


    /**
     * Overwrites cardData, which turns a keyed card into a swiped one for every later request.
     */
    public void setCardDataFromBytes(byte[] data) {
        StringBuffer tlvString = new StringBuffer();
        String tagString;
        for (int i = 0; i < data.length; i++) {
            // Masking with 0xFF maps a negative byte to 0..255, so toHexString gives two digits,
            // not a sign-extended eight.
            int value = 0xFF & data[i];
            tagString = Integer.toHexString(value);

            if (tagString.length() == 1) tagString = "0" + tagString;

            tlvString.append(tagString);

            // Adds a space after every fourth byte except the last, e.g. bytes 01 02 03 04 05
            // become "01020304 05".
            if ((i + 1) % 4 == 0 && i != data.length - 1) {
                tlvString.append(' ');
            }
        }

        cardData = tlvString.toString();
    }

    public void setCardData(String data) {
        this.cardData = data;
    }

    /**
     * Returns the Card data
     *
     * @return String
     */
    protected String getCardData() {
        return this.cardData;
    }

    /**
     * Parcelable Class Functions
     */

    public static final Parcelable.Creator CREATOR = new CardCreator();

    /**
     * Zero: the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Logger.logDebug("Card: writeToParcel");
        dest.writeString(name);
        dest.writeString(cardNumber);
        dest.writeString(cvv);
        // writeValue keeps a null Integer as null, where writeInt could not.
        dest.writeValue(expirationMonth);
        dest.writeValue(expirationYear);

        // A missing type is written as "", which readFromParcel treats as a cue to derive the type
        // from the number.
        if ( cardType != null ) {
            dest.writeString(cardType.getName());
        } else {
            Logger.logDebug("Card: writeToParcel: type == null");
            dest.writeString("");
        }

        // A null cardData is written as null and comes back as null, so a keyed card stays keyed.
        if ( cardData != null ) {
            Logger.logDebug("Card: writeToParcel: cardData == null");
            dest.writeString(cardData);
        } else {
            dest.writeString(null);
        }

    }

    protected void readFromParcel(Parcel in) {
        Logger.logDebug("Card: readFromParcel");
        name = in.readString();
        cardNumber = in.readString();
        if (cardNumber != null) cardNumber = cardNumber.replaceAll(" ", "");
        cvv = in.readString();
        // Reads back what writeValue wrote; the null class loader is enough for Integer.
        expirationMonth = (Integer) in.readValue(null);
        expirationYear = (Integer) in.readValue(null);

        String typeString = in.readString();

        // An empty or null name falls back to deriving the type from the stripped number.
        if (typeString != null && !typeString.equals("")) {
            this.cardType = CardType.fromName(typeString);
        } else {
            this.cardType = CardType.fromCardNumber(cardNumber);
        }

        cardData = in.readString();
    }

    /**
     * Builds a card only from parcel data; context stays null until a request method is called.
     */
    public Card(Parcel source) {
        super();
        readFromParcel(source);
    }

    /**
     * Returns the tokenize api url
     *
     * @return String
     */
    private String getTokenizeUrl() {
        return getRootApiUrl() + "/cards/tokenize";
    }

    public String getAuthorizeUrl() {
        String url = getRootApiUrl();

        // Throws if context is still null; a non-empty "_root_api_url" entry in "cf_pref" replaces
        // the inherited root URL.
        SharedPreferences prefs = this.context.getSharedPreferences("cf_pref", Context.MODE_PRIVATE);
        url = prefs.getString("_root_api_url", url) + "/authorize";

        return url;
    }

    public String getDecryptUrl() {
        String url = getRootApiUrl();

        SharedPreferences prefs = this.context.getSharedPreferences("cf_pref", Context.MODE_PRIVATE);
        url = prefs.getString("_root_api_url", url) + "/charges/decrypt_private_label_credit_card";

        return url;
    }

    public String getVaultUrl() {
        String url = getRootApiUrl();

        SharedPreferences prefs = this.context.getSharedPreferences("cf_pref", Context.MODE_PRIVATE);
        url = prefs.getString("_root_api_url", url) + "/cards/vault";

        return url;
    }

    public void setCardType(String type) {
        cardType = CardType.fromName(type);
    }

    /**
     * The flag starts true and flips before first use, so the rightmost digit is not doubled and
     * every second digit leftward is.
     */
    private boolean isValidLuhn(String digits) {
        int sum = 0;
        boolean alternate = true;

        for (int i = digits.length() - 1; i >= 0; --i ) {
            char ch = digits.charAt(i);
            if (!Character.isDigit(ch)) {
                return false;
            }

            int digit = Integer.parseInt("" + ch);
            alternate = !alternate;

            if (alternate) {
                digit *= 2;
            }

            // For a doubled digit above 9, (d % 10) + 1 equals the sum of its two digits, e.g. 7 *
            // 2 = 14 gives 5.
            if (digit > 9) {
                digit = (digit % 10) + 1;
            }

            sum += digit;
        }

        return (sum % 10 == 0);
    }

    /**
     * Uses cardType directly, with no fallback to the number as getType has.
     */
    public String getCardTypeStringAbreviated(boolean abreviated) {
        return abreviated ? this.cardType.getAbbreviation() : cardType.getName();
    }

}
