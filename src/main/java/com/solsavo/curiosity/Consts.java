/*
 * BillingService uses these for binding, for reading broadcasts and for filling and reading
 * sendBillingRequest bundles. The two enums turn the protocol's integer codes into names by
 * ordinal. Their valueOf(int) overloads never throw: a number outside the range falls back to a
 * fixed default.
 */
package com.solsavo.curiosity;

/**
 * The names and codes of in-app billing version 2, which the market's billing service and the app
 * share.
 */
public class Consts {
  /** A request's outcome; each code's ordinal is the protocol's number. */
  public enum ResponseCode {
    /**
     * The order of the constants is the mapping itself; moving or inserting one changes how every
     * code is decoded.
     */
    RESULT_OK,
    RESULT_USER_CANCELED,
    RESULT_SERVICE_UNAVAILABLE,
    RESULT_BILLING_UNAVAILABLE,
    RESULT_ITEM_UNAVAILABLE,
    RESULT_DEVELOPER_ERROR,
    RESULT_ERROR;

    /**
     * An overload of the generated valueOf(String), chosen by argument type. For example, 1 gives
     * RESULT_USER_CANCELED, while 7 and the -1 that BillingService reads for a missing code both
     * give RESULT_ERROR.
     */
    public static ResponseCode valueOf(int index) {
      ResponseCode[] values = values();
      return (index < 0 || index >= values.length) ? RESULT_ERROR : values[index];
    }
  }

  /** An order's state; each state's ordinal is the protocol's number. */
  public enum PurchaseState {
    PURCHASED,
    CANCELED,
    REFUNDED,
    EXPIRED;

    /**
     * For example, 2 gives REFUNDED, while -1 or 4 give CANCELED, so an unknown state is never
     * reported as PURCHASED.
     */
    public static PurchaseState valueOf(int index) {
      PurchaseState[] values = values();
      return (index < 0 || index >= values.length) ? CANCELED : values[index];
    }
  }

  /**
   * Paired with setPackage(MARKET_PACKAGE) when binding; the tests register their service under
   * the same pair.
   */
  public static final String MARKET_BILLING_SERVICE_ACTION = "com.android.vending.billing.MarketBillingService.BIND";
  public static final String MARKET_PACKAGE = "com.android.vending";

  // The market's broadcasts and their extras
  public static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";
  public static final String ACTION_NOTIFY = "com.android.vending.billing.IN_APP_NOTIFY";
  public static final String ACTION_PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";
  public static final String INAPP_REQUEST_ID = "request_id";
  public static final String INAPP_RESPONSE_CODE = "response_code";
  public static final String NOTIFICATION_ID = "notification_id";
  public static final String INAPP_SIGNED_DATA = "inapp_signed_data";
  public static final String INAPP_SIGNATURE = "inapp_signature";

  // The keys of sendBillingRequest's request and response bundles
  public static final String BILLING_REQUEST_METHOD = "BILLING_REQUEST";
  public static final String BILLING_REQUEST_API_VERSION = "API_VERSION";
  public static final String BILLING_REQUEST_PACKAGE_NAME = "PACKAGE_NAME";
  public static final String BILLING_REQUEST_ITEM_ID = "ITEM_ID";
  public static final String BILLING_REQUEST_ITEM_TYPE = "ITEM_TYPE";
  public static final String BILLING_REQUEST_DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";
  public static final String BILLING_REQUEST_NOTIFY_IDS = "NOTIFY_IDS";
  public static final String BILLING_REQUEST_NONCE = "NONCE";
  public static final String BILLING_RESPONSE_RESPONSE_CODE = "RESPONSE_CODE";
  public static final String BILLING_RESPONSE_PURCHASE_INTENT = "PURCHASE_INTENT";
  public static final String BILLING_RESPONSE_REQUEST_ID = "REQUEST_ID";
}
