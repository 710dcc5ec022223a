/*
 * Stateless static utilities used across the app. They cover list filtering, input checks, hex and
 * byte conversions, IMEI-to-MAC conversion, date and version formatting, and app and link helpers
 * on Android. The SD-recording checks combine three inputs: the feature plan in `GlobalInfo`, a
 * version substring compared as text, and a flag from `FlavorFactory`. `getIPCamViewTime` turns
 * the stored view-time setting into milliseconds.
 */
package com.garlenex.fourSecure.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.flavor.FlavorFactory;
import com.garlenex.fourSecure.models.DevicesCenter;

import java.math.BigInteger;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Helper {

    /**
     * Log tag used by `logExecptionStackTrace`.
     */
    public static final String TAG = "climax.4secure";
    public static final String TAG_Extensions = "[Extensions]";

    /**
     * Categories of a six-digit result_code: its first two digits (10000 -> "010000" -> 1).
     */
    public static final int NORMAL_RESULT_CODE_TYPE_SUCCESS = 1;
    public static final int NORMAL_RESULT_CODE_TYPE_FAILURE = 2;

    /**
     * Returns a new list holding the elements the predicate accepts, in their original order. The
     * input list is not modified, and an empty input gives an empty result.
     */
    public static <T> ArrayList<T> filterList(ArrayList<T> arrayListA, DevicesCenter.Predicate<T> predicate) {

        ArrayList<T> arrayListB = new ArrayList<T>();
        Iterator<T> iterator = arrayListA.iterator();
        while (iterator.hasNext()) {
            T element = iterator.next();
            if (predicate.apply(element)) {
                arrayListB.add(element);
            }
        }
        return arrayListB;

    }

    /**
     * Rejects null, "" and the text "null" before parsing. "-0.5" parses but is negative, so the
     * result is false. "abc" throws, the exception is logged, and the result is false.
     */
    public static boolean isNonNegativeNumeric(String str) {
        if (str == null || str.equals("") || str.equals("null"))
            return false;

        try {
            float x = Float.valueOf(str);
            if (x < 0) return false;
        } catch (Exception e) {
            logExecptionStackTrace(e);
            return false;
        }
        return true;
    }

    public static void logExecptionStackTrace(Exception e) {
        LogUtils.INSTANCE.e(TAG, "!!!!!!!!!!!!!!!Exception: \n" + e);
    }

    public static boolean isSupportP2p() {


        // P2P is reported as supported from API level 21 (Lollipop) upward.
        int sdk = android.os.Build.VERSION.SDK_INT;
        if (sdk >= Build.VERSION_CODES.LOLLIPOP) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isEmailValid(String email) {
        boolean isValid = false;

        // The last label must be at least 2 letters. CASE_INSENSITIVE lets A-Z match lowercase too.
        String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);

        Matcher matcher = pattern.matcher(email);
        if (matcher.matches()) {
            isValid = true;
        }

        return isValid;
    }

    public static boolean isSupportZSeriesSDRecording() {
        String version;
        boolean result;

        // The feature plan is checked first. Only when SD-card recording is enabled is the
        // firmware version read.
        if (ExtensionsKt.toCheckEnable(GlobalInfo.INSTANCE.getSFeaturePlan().getCamSub().getSdcard_recording())) {
            version = GlobalInfo.INSTANCE.getSFMVersion();
            // Takes the four characters after the first underscore. For example, "X_6.9N_1" gives
            // "6.9N".
            String subVersion = version.substring(version.indexOf('_') + 1, version.indexOf('_') + 5);

            // Plain string comparison: "7.0A" passes and "6.9A" fails, because 'A' sorts before
            // 'N'.
            result = (subVersion.compareTo("6.9N") >= 0);
            result &= FlavorFactory.getFlavorInstance().isEnableZSeriesSDRecord();

            return result;
        }

        return false;
    }

    public static boolean isSupportR3SDRecording(String fmVersion) {
        String version;
        boolean result;

        if (ExtensionsKt.toCheckEnable(GlobalInfo.INSTANCE.getSFeaturePlan().getCamSub().getSdcard_recording())) {
            // A null or empty firmware version gives false without any parsing.
            if ((fmVersion != null) && (fmVersion.equals("") != true)) {

                version = fmVersion;
                String subVersion = version.substring(version.indexOf('_') + 1, version.indexOf('_') + 5);

                result = (subVersion.compareTo("6.9N") >= 0);
                result &= FlavorFactory.getFlavorInstance().isEnableR3SDRecord();

                return result;
            }
        }
        return false;
    }

    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        if (len == 0) return new byte[]{};
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // Each pair of hex digits becomes one byte, with the first digit as the high nibble.
            // For example, "0A1F" gives {0x0A, 0x1F}, and "" returns an empty array.
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    public static String byteArrayToHexStr(byte[] b) {
        if (b == null) return null;
        char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[b.length * 2];
        for (int j = 0; j < b.length; j++) {
            // Masking with 0xFF stops sign extension: byte -1 becomes 255 and is written as "FF".
            // Output is always uppercase.
            int v = b[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static String hex2String(String hex) {
        StringBuilder sb = new StringBuilder();
        char[] hexData = hex.toCharArray();
        // Each digit pair becomes one character code, so "4142" gives "AB". The length - 1 bound
        // skips a trailing unpaired digit.
        for (int count = 0; count < hexData.length - 1; count += 2) {
            int first = Character.digit(hexData[count], 16);
            int second = Character.digit(hexData[count + 1], 16);
            int value = first * 16 + second;
            sb.append((char) value);
        }
        return sb.toString();
    }

    public static Boolean isRequiredChecking(int layoutId) {
        ArrayList<Integer> requireCheckingResId = FlavorFactory.getFlavorInstance().getRequireCheckingResId();
        // A flavor that supplies no list (null) makes every layout count as not requiring a check.
        return requireCheckingResId != null && requireCheckingResId.contains(layoutId);
    }

    public static String getVersion() {
        String v = "2.9.4";
        // The version text is split on dots and rejoined after the localized label, giving
        // "<label> 2.9.4".
        String[] arr = v.split("\\.");
        return String.format("%s %s.%s.%s", UIHelper.INSTANCE.getResString(R.string.v2_version),
                arr[0], arr[1], arr[2]);
    }

    public static String hexToDecimal(String input) {
        String output = input.replace(":", "");
        // Only the last six hex digits count. For example, "AA:BB:CC:00:01:0F" becomes "00010F",
        // which is 271.
        String output2 = output.substring(output.length() - 6);
        return String.valueOf(Integer.parseInt(output2,16));
    }

    public static String getDefaultLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getDefaultDateFormat() {
        SimpleDateFormat dateFormat = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
        String pattern = dateFormat.toPattern();
        LogUtils.INSTANCE.d("[Helper]", "pattern = " + pattern);
        // The locale's short date pattern is split on dots, slashes, hyphens and spaces. Each
        // piece is then mapped to yyyy, MM or dd, which keeps the locale's field order. For
        // example, "M/d/yy" becomes "MM/dd/yyyy".
        String [] patternSplit = pattern.split("[./\\- ]+");
        for (int i=0; i<patternSplit.length; i++) {
            if (patternSplit[i].contains("y")) {
                patternSplit[i] = "yyyy";
            } else if(patternSplit[i].contains("M")) {
                patternSplit[i] = "MM";
            } else {
                patternSplit[i] = "dd";
            }
        }
        String defaultDateFormat = patternSplit[0]+"/"+patternSplit[1]+"/"+patternSplit[2];
        LogUtils.INSTANCE.d("[Helper]", "DefaultDateFormat = " + defaultDateFormat);
        return defaultDateFormat;
    }



    public static String transImeiToMac(String IMEI) {
        // The first 14 IMEI digits are read as one decimal number. Fourteen decimal digits never
        // exceed 12 hex digits.
        BigInteger bigIMEI = new BigInteger(IMEI.substring(0, 14));
        String hexMAC = Long.toHexString(bigIMEI.longValue());

        boolean isFullMac = hexMAC.length() == 12;
        if (!isFullMac) {
            // Pads short results with leading zeros to 12 lowercase hex digits. For example, 255
            // gives "0000000000ff".
            long lastTwelveHex = Long.parseLong(hexMAC, 16);
            hexMAC = String.format("%012x", lastTwelveHex);
        }

        // Adds a colon after every two hex digits. The substring then drops the trailing colon,
        // giving "00:00:00:00:00:ff".
        String mac = hexMAC.replaceAll("(.{2})", "$1:");
        return mac.substring(0, mac.length() - 1);
    }

    /**
     * Reports whether the text parses as an int. Decimals and words such as "off" give false.
     */
    private static boolean isStr2Num(String str){
        try{
            int d = Integer.parseInt(str);
        }catch (NumberFormatException nfe){
            return false;
        }
        return true;
    }

    public static int getIPCamViewTime(){
        int time=0;
        // Numeric settings count minutes: "5" gives 5 × 60 × 1000 = 300000 ms. "off" gives 0, and
        // "unlimit" returns the constant without this scaling.
        if( isStr2Num(GlobalInfo.INSTANCE.getSIpcamViewTime()) ){
            time = Integer.parseInt(GlobalInfo.INSTANCE.getSIpcamViewTime());
        } else if (GlobalInfo.INSTANCE.getSIpcamViewTime().equals("off")){
            return  0;
        } else if (GlobalInfo.INSTANCE.getSIpcamViewTime().equals("unlimit")){
            return Constants.UNLIMIT_TIMEOUT_SEC;
        } else time = Integer.parseInt(GlobalInfo.INSTANCE.getSIpcamViewTime());

        return time*60*1000;
    }

    /**
     * Formats a Unix time in seconds with the given SimpleDateFormat pattern, in the device's time
     * zone and locale.
     */
    public static String formatUnixTimeToString(int unixTime, String format) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.getDefault());
        // Multiplying by 1000L does the arithmetic in long, so present-day second counts do not
        // overflow int on the way to milliseconds.
        return dateFormat.format(new java.util.Date(unixTime * 1000L));
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // A missing package throws `NameNotFoundException`, which is reported as false.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens the store's web page of the given package in whatever app handles the link.
     */
    public static void openLink(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
        // The new-task flag lets this start an activity from a Context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
