package yesss.affair.Common.ScanBarcode.android;

/**
 * Enumerates the possible sources of the Intent we receive.
 */
public enum IntentSource {
  /**
   * NONE marks an intent from none of the other sources.
   */
  NATIVE_APP_INTENT, PRODUCT_SEARCH_LINK, ZXING_LINK, NONE
}
