/*
 * Persists at most one unverified boost purchase in shared preferences, as a flag plus response
 * code, purchase data and signature keys, and separately tracks a consume token. Callers store a
 * purchase, read it back for checking, then delete it. The purchase data is encrypted on save and
 * decrypted on read, so it should only be read through its getter.
 */
package net.draveza.products;

import net.draveza.helper.FFXSharedPreferences;
import net.draveza.thirdparty.EncryptDecrypt;

public class BoostHelper {

    /**
     * Returns false and leaves the stored purchase untouched if one is already pending, so a
     * second purchase cannot overwrite the first until deleteUnverifiedBoost runs.
     */
    public static boolean storeUnverifiedBoost(int responseCode, String purchaseData, String signature) {
        if(hasUnverifiedBoost()) {
            return false;
        } else {
            FFXSharedPreferences.saveBoolean("ProductBoost", true);
            FFXSharedPreferences.saveInt("ProductBoostResponseCode", responseCode);
            FFXSharedPreferences.saveString("ProductBoostPurchaseData", EncryptDecrypt.encryptIt(purchaseData));
            FFXSharedPreferences.saveString("ProductBoostSignature", signature);
        }
        return true;
    }

    public static void deleteUnverifiedBoost() {
        FFXSharedPreferences.removeEntry("ProductBoost");
        FFXSharedPreferences.removeEntry("ProductBoostResponseCode");
        FFXSharedPreferences.removeEntry("ProductBoostPurchaseData");
        FFXSharedPreferences.removeEntry("ProductBoostSignature");
    }

    public static boolean hasUnverifiedBoost() {
        return FFXSharedPreferences.getBoolean("ProductBoost", false);
    }

    public static int getUnverifiedBoostResponseCode() {
        return FFXSharedPreferences.getInt("ProductBoostResponseCode");
    }

    public static String getUnverifiedBoostPurchaseData() {
        return EncryptDecrypt.decryptIt(FFXSharedPreferences.getString("ProductBoostPurchaseData"));
    }

    public static String getUnverifiedBoostSignature() {
        return FFXSharedPreferences.getString("ProductBoostSignature");
    }

    public static void setLastBoostConsumeToken(String purchaseToken) {
        FFXSharedPreferences.saveString("ProductBoostWasConsumed", purchaseToken);
    }

    public static String getLastBoostConsumeToken() {
        return FFXSharedPreferences.getString("ProductBoostWasConsumed");
    }

    /**
     * Both branches reset the token to the empty string; the return value only reports whether a
     * non-empty token was present beforehand.
     */
    public static boolean clearLastBoostConsumeToken() {
        if(FFXSharedPreferences.getString("ProductBoostWasConsumed").equals("")) {
            FFXSharedPreferences.saveString("ProductBoostWasConsumed", "");
            return false;
        } else {
            FFXSharedPreferences.saveString("ProductBoostWasConsumed", "");
            return true;
        }
    }

    /**
     * True whenever the stored token equals the empty string, as it does right after
     * clearLastBoostConsumeToken.
     */
    public static boolean wasLastBoostConsumedByGooglePlayStore() {
        return FFXSharedPreferences.getString("ProductBoostWasConsumed").equals("");
    }

}
