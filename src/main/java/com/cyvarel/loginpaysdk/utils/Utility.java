/*
 * Helpers for the SDK's Android code. They sign and verify request parameters by sorting keys,
 * URL-encoding values, joining them with "&" and hashing the result with Digest.digest. They also
 * turn JSON answers and URL query strings into Bundles, build device and user-agent strings, read
 * manifest meta-data, and keep a clock corrected by NTP. Two pieces of static state tie calls
 * together. getLocalCountry fills sCountryCode, which getAppKey(Context, String) reads to choose a
 * key suffix. NtpTimeTask fills ntpTime and systemRunTime, which getTime and getNTPTime read, so a
 * sync should finish before getTime can correct the local clock.
 */
package com.cyvarel.loginpaysdk.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.cyvarel.loginpaysdk.pay.PicoPay;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Utility {

    private static final String TAG = "Utility";

    /**
     * Country code cached by getLocalCountry; while it is null or empty, getAppKey(Context,
     * String) reads keys without the "_foreign" suffix.
     */
    private static String sCountryCode;

    public static String NTP_HOST = "pool.ntp.org";


    /**
     * 检查app的权限是否被禁用
     *
     * @param context
     * @param permission
     * @return true:授权成功(可使用)
     * false:授权失败(禁止使用)
     */
    public static boolean checkPermissions(Context context, String permission) {
        // Asks the PackageManager about this app's own package, so the answer reflects the
        // permission as declared and granted to the caller.
        PackageManager pm = context.getPackageManager();
        if (pm.checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;

    }

    /**
     * 对参数进行排序 拼接字符串后生成签名
     *
     * @param map        请求参数
     * @param app_secret 应用密钥
     * @return 签名字符串
     */
    public static String createSign(Map<String, Object> map, String app_secret) throws UnsupportedEncodingException {

        if (map == null || map.size() == 0) {
            return null;
        }
        else {
            // The caller's map is changed in place: app_secret is added and any signature entry is
            // dropped before the keys are sorted.
            map.put("app_secret", app_secret);
            map.remove("signature");
            String[] sArray = new String[map.size()];
            int i = 0;
            for (String key : map.keySet()) {
                sArray[i] = key;
                i++;
            }
            // Keys are sorted by natural String order. Example: {b=2, a="x y"} with secret s gives
            // "a=x+y&app_secret=s&b=2", because URLEncoder turns a space into "+".
            Arrays.sort(sArray);
            String signStr = "";
            for (String s : sArray) {
                // Entries whose value is null are left out of the string entirely, not written as
                // "key=".
                if (map.get(s) != null) {
                    signStr += s + "=" + URLEncoder.encode(map.get(s).toString(), "utf-8") + "&";
                }
            }
            // Drops the single trailing "&" left by the loop; an all-null map gives an empty
            // string, which is still hashed.
            if (signStr.endsWith("&")) {
                signStr = signStr.substring(0, signStr.length() - 1);
            }
            return Digest.digest(signStr);
        }
    }

    public static Bundle decodeJson(String response) {
        // Returns null for empty input, for input with no "{", when the JSON cannot be parsed, when
        // ret_code is missing or not a number, or when a success answer has no data object.
        if (!TextUtils.isEmpty(response) && response.indexOf("{") >= 0) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                Bundle bundle = new Bundle();
                // optString yields text for both a quoted and a numeric ret_code, so
                // {"ret_code":0} and {"ret_code":"0"} both parse to 0.
                int code = Integer.valueOf(jsonObject.optString("ret_code"));
                Logger.i(TAG, "code= " + code);
                if (code == 0) {
                    // getJSONObject throws when data is absent, and the catch below turns that
                    // into a null return.
                    JSONObject dataJson = jsonObject.getJSONObject("data");

                    bundle.putString("open_id", dataJson.optString("open_id"));
                    bundle.putString("expires_in", dataJson.optString("expires_in"));
                    bundle.putString("access_token", dataJson.optString("access_token"));
                    bundle.putString("refresh_token", dataJson.optString("refresh_token"));
                    bundle.putString("signature", dataJson.optString("signature"));
                    return bundle;
                }
                else {
                    // For a failure code such as 3, the bundle holds only ret_code "3" and
                    // ret_msg, with no token fields.
                    String retMsg = jsonObject.optString("ret_msg");
                    bundle.putString("ret_code", "" + code);
                    bundle.putString("ret_msg", retMsg);
                    return bundle;
                }
            }
            catch (JSONException | NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return null;
    }


    public static Bundle decodeUrl(String response) {

        Bundle bundle = new Bundle();
        // Null input gives an empty bundle. When a key repeats, the later pair overwrites the
        // earlier one. A parameter without "=" gets an empty value, and a value keeps any "=" it
        // holds.
        if (response != null) {
            String[] array = response.split("&");
            for (String parameter : array) {
                String[] parts = parameter.split("=", 2);
                try {
                    // URLDecoder also turns "+" into a space, so "a=x+y" gives a = "x y".
                    bundle.putString(URLDecoder.decode(parts[0], "UTF-8"),
                            parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
                }
                catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        return bundle;
    }

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds positive results to the nearest pixel: 11dp at
        // density 1.5 is 16.5, plus 0.5 is 17.0, giving 17.
        return (int) (dpValue * scale + 0.5f);
    }

    public static String generateGUID() {
        // A random UUID with its four dashes removed leaves 32 hex characters.
        String uniqueID = UUID.randomUUID().toString();
        uniqueID = uniqueID.replace("-", "");
        return uniqueID;
    }

    public static String generateUA(Context context) {

        StringBuilder sb = new StringBuilder();
        // Produces MANUFACTURER-MODEL_RELEASE_picosdk_0031405000_android, joined with single
        // underscores.
        sb.append(Build.MANUFACTURER).append("-").append(Build.MODEL);
        sb.append("_").append(Build.VERSION.RELEASE).append("_").append("picosdk").append("_").append("0031405000");
        sb.append("_").append("android");
        return sb.toString();
    }

    /**
     * 拼接设备、SDK 和系统版本信息，生成以 "__" 分隔的 UA 字符串
     */
    public static String generateUAAid(Context context) {

        StringBuilder aidBuilder = new StringBuilder();
        aidBuilder.append(Build.MANUFACTURER).append("-").append(Build.MODEL);

        // The result looks like MANUFACTURER-MODEL__picosdk__0031405000__android__android + RELEASE.
        String separator = "__";
        aidBuilder.append(separator);
        aidBuilder.append("picosdk");
        aidBuilder.append(separator);
        try {
            aidBuilder.append("0031405000".replaceAll("\\s+", "_"));
        }
        catch (Exception e) {
            aidBuilder.append("unknown");
        }
        aidBuilder.append(separator);
        aidBuilder.append("android");
        aidBuilder.append(separator);
        aidBuilder.append("android").append(Build.VERSION.RELEASE);

        return aidBuilder.toString();
    }

    public static String getAid(Context context, String appId) {
        AidManager.AidEntry aidEntry = AidManager.getInstance(context).getEntry(appId);
        // Returns an empty string, never null, when AidManager has no entry for appId.
        return aidEntry != null ? aidEntry.getValue() : "";
    }

    public static String getAppKey(Context context) {
        String sAppKey = "";
        try {
            ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (app != null) {
                // Bundle.getString gives null for an absent "key", so this overload can return
                // null. It returns "" only when the lookup throws.
                sAppKey = app.metaData.getString("key");
                if (sAppKey == null) {
                    Logger.w(TAG + "-Key", "Could not read NEST_APPKEY meta-data from AndroidManifest.xml.");
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return sAppKey;
    }

    /**
     * 读取 AndroidManifest.xml 中的 meta-data 值，非 CN 地区读取带 "_foreign" 后缀的键
     *
     * @param context
     * @param key meta-data 的键
     * @return 去除首尾空白后的值
     */
    public static String getAppKey(Context context, String key) {
        String sAppKey = "";

        // Any known country other than "CN" switches the lookup to key + "_foreign"; for example
        // "app_id" becomes "app_id_foreign".
        if (!TextUtils.isEmpty(sCountryCode) && !"CN".equals(sCountryCode)) {
            key += "_foreign";
        }

        try {

            ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (app != null) {
                // Meta-data values may be non-strings such as numbers, so the raw object is read
                // and converted with toString.
                Object o = app.metaData.get(key);
                // When the key is absent, sAppKey keeps its "" start value and is then trimmed, so
                // the caller gets "" rather than null.
                if (o != null)
                    sAppKey = o.toString();
                if (sAppKey == null) {
                    LogUtils.e(TAG + "-Key", "Could not read " + key + " meta-data from AndroidManifest.xml.");
                }
                else
                    sAppKey = sAppKey.trim();
            }
        }
        catch (Exception e) {
            // A null metaData bundle makes the get above throw, and the result stays "".
            e.printStackTrace();
        }

        return sAppKey;
    }

    /**
     * 获取android手机设置的国家码
     *
     * @return
     */
    public static String getCountryCode(Context context) {

        // Reads the global system setting stored under that name; the value is null when the
        // setting does not exist.
        String countryCode = android.provider.Settings.Global.getString(context.getContentResolver(), "user_settings_initialized");
        return countryCode;
    }

    public static String getDate() {
        Date data = new Date();
        // Formats the current time in the device's default time zone; the same Date is formatted
        // for the log and for the return value.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Logger.i(TAG, "time = " + format.format(data));
        return format.format(data);
    }

    public static String getDeviceIMEI(Context context) {
        TelephonyManager tm = null;
        String szImei = "";

        try {
            tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (checkPermissions(context, "android.permission.READ_PHONE_STATE")) {
                // Reached only when READ_PHONE_STATE is granted; a null device id is mapped to "",
                // and any exception also leaves "".
                szImei = tm.getDeviceId();
                if (szImei == null) {
                    szImei = "";
                }
            }
            else {

                Logger.w(TAG, "READ_PHONE_STATE permission should be added into AndroidManifest.xml.");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return szImei;
    }

    /**
     * 获取sdk初始化时的本地国家码
     *
     * @param context
     */
    public static void getLocalCountry(Context context) {
        String countryCode = getCountryCode(context);
        Logger.i(TAG, "countryCode--> " + countryCode);
        // Must run before getAppKey(Context, String) for the "_foreign" suffix to apply.
        sCountryCode = countryCode;
    }

    public static void getNTPTime(NtpCallback callback) {

        // Once a sync has stored a nonzero ntpTime, the callback fires at once on the calling
        // thread with true. Calls made before a sync finishes each start their own task.
        if (ntpTime != 0) {
            if (callback != null) callback.onResult(ntpTime != 0);
        }
        else {
            new NtpTimeTask(callback).execute("");
        }

    }

    public static String getProperties() {
        Runtime runtime = Runtime.getRuntime();
        String result = null;
        try {
            // Runs the shell command and keeps only its first output line; the result is null when
            // there is no output or the command fails with an IOException.
            Process process = runtime.exec("getprop pico");
            InputStream inputStream = process.getInputStream();
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String line;
            if ((line = bufferedReader.readLine()) != null) {
                Logger.d(TAG, "getprop pico: " + line);
                result = line;
            }
            process.destroy();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }


    public static String getSign(Context context, String packageName) {
        PackageInfo pinfo = null;
        try {
            pinfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            Signature[] signatures = pinfo.signatures;
            // Returns the digest of the first signature whose bytes are non-null. It returns null
            // when the package is not installed or there is no such signature.
            for (int i = 0; i < signatures.length; i++) {
                byte[] signature = signatures[i].toByteArray();
                if (signature != null) {
                    return Digest.digest(signature);
                }
            }
        }
        catch (PackageManager.NameNotFoundException e) {
        }
        return null;
    }

    public static long getTime() {

        long realTime = System.currentTimeMillis();

        // 本地时间与 NTP 时间相差超过 6 分钟时，按 NTP 时间加上开机后经过的时间校正
        if (ntpTime != 0 && Math.abs(ntpTime - realTime) > 1000 * 60 * 6) {
            realTime = ntpTime + (SystemClock.elapsedRealtime() - systemRunTime);
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:SS z");
        Date date = new Date(realTime);
        Log.i(TAG, "Real Time " + sdf.format(date));

        return realTime;
    }


    /**
     * Zero means no NTP sync has succeeded yet. Both fields are volatile because the background
     * task writes them and other threads read them.
     */
    private static volatile long ntpTime;
    private static volatile long systemRunTime;

    private static class NtpTimeTask extends AsyncTask<String, Void, Long> {

        private final NtpCallback callback;

        public NtpTimeTask(NtpCallback callback) {
            this.callback = callback;
        }

        @Override
        protected Long doInBackground(String... params) {

            NtpClient client = new NtpClient();

            // Up to three attempts, each with a 2000 ms timeout, so a failed sync can block this
            // worker thread for about six seconds or more.
            int tryCount = 3;

            outer:
            while (tryCount > 0) {
                if (client.sendNTPRequest(NTP_HOST, 2000)) {
                    long ntpTimeTemp = client.getNtpTime();

                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:SS z");
                    Log.i(TAG, "NTP: " + sdf.format(new Date(ntpTimeTemp)));

                    // Raw offset of the default time zone, subtracted only for the UTC log line
                    // below; the stored ntpTime is not changed.
                    int rawOffset = sdf.getTimeZone().getRawOffset();
                    // ntpTime and systemRunTime are written as a pair so getTime can add the
                    // uptime elapsed since this sync. systemRunTime comes first, so a reader that
                    // sees ntpTime set also sees its uptime.
                    systemRunTime = SystemClock.elapsedRealtime();
                    ntpTime = ntpTimeTemp;
                    Log.i(TAG,"UTC: "+sdf.format(new Date(ntpTime - rawOffset)));
                    break outer;
                }
                else {
                    Log.i(TAG, "NTP: false");
                }

                tryCount--;
            }

            // Always returns null, so success is reported through ntpTime rather than through the
            // task result.
            return null;
        }

        @Override
        protected void onPostExecute(Long aLong) {
            notifyCallback(aLong);
        }

        protected void notifyCallback(Long aLong) {
            if (callback != null) {
                // Reports whether any sync has ever succeeded, so a failed run after an earlier
                // success still reports true. It runs on the main thread through onPostExecute.
                callback.onResult(ntpTime != 0);
            }
        }
    }

    public static String getTimeStamp() {
        return System.currentTimeMillis() + "";
    }

    public static boolean isChineseLocale(Context context) {
        boolean result = true;
        try {
            Locale locale = context.getResources().getConfiguration().locale;
            // Locale.equals compares language, country and variant exactly, so zh_HK is not
            // matched and gives false.
            if (!Locale.CHINA.equals(locale)
                    && !Locale.CHINESE.equals(locale)
                    && !Locale.SIMPLIFIED_CHINESE.equals(locale)
                    && !Locale.TAIWAN.equals(locale)) {
                result = false;
            }
        }
        catch (Exception e) {
            // If the locale cannot be read, the method assumes a Chinese locale.
            result = true;
        }

        return result;
    }

    public static Boolean isPicoVersionSupportNewPay(Context context) {


        Intent intent = new Intent("com.cyvarel.action.sdkidentity");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        if (services == null || services.isEmpty()) {
            return false;
        }

        int versionCode = 0;
        // Each resolvable package overwrites versionCode, so the last one in the list decides. A
        // package that cannot be found leaves the previous value in place.
        for (ResolveInfo service : services) {
            if (service.serviceInfo == null || service.serviceInfo.applicationInfo == null
                    || TextUtils.isEmpty(service.serviceInfo.applicationInfo.packageName)) {
                continue;
            }

            String packageName = service.serviceInfo.applicationInfo.packageName;
            try {
                versionCode = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
            }
            catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        // With no matching service, or no usable package info, versionCode stays 0 and the result
        // is false.
        return versionCode >= 1920;
    }


    public static void openUserCenterActivity(Context context, String type, Bundle extras) {
        try {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            intent.putExtra("userCenter_appPackage", context.getPackageName());
            // type is used as the intent's data URI, so whichever activity handles that URI for
            // VIEW receives the caller's package name and extras.
            Uri uri = Uri.parse(type);
            intent.setData(uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtras(extras);
            context.startActivity(intent);
        }
        catch (ActivityNotFoundException e) {
        }
    }

    public static Bundle parseUri(String s) {
        Bundle b;
        try {
            URI u = new URI(s);
            // Only the query part is decoded. An unparsable string or a missing query gives an
            // empty bundle, since decodeUrl(null) returns one.
            b = decodeUrl(u.getQuery());
        }
        catch (Exception e) {
            b = new Bundle();
        }
        return b;
    }

    public static Bundle parseUrl(String url) {
        Bundle b;
        try {
            URL u = new URL(url);
            b = decodeUrl(u.getQuery());
            b.putAll(decodeUrl(u.getRef()));
        }
        catch (MalformedURLException e) {
            b = new Bundle();
        }
        return b;
    }

    public static String safeString(String str) {
        return TextUtils.isEmpty(str) ? "" : str;
    }

    /**
     * 计算签名并写入 signature 字段
     *
     * @param map       参数集合
     * @param field     临时加入签名计算的键
     * @param signValue 该键对应的值
     * @return 加入 signature 后的参数集合
     * @throws UnsupportedEncodingException
     */
    public static LinkedHashMap<String, Object> validateSign(
            LinkedHashMap<String, Object> map, String field,
            String signValue) throws UnsupportedEncodingException {
        // field is added only for the signing string and is removed again before returning. The
        // caller's map itself gains signature and is returned.
        map.put(field, signValue);
        String[] sArray = new String[map.size()];
        int i = 0;
        for (String key : map.keySet()) {
            sArray[i] = key;
            i++;
        }
        Arrays.sort(sArray);
        String signStr = "";
        for (String s : sArray) {
            // The signature, username and password entries never enter the signing string, even
            // when present and non-null.
            if (!"signature".equals(s) && !"username".equals(s) && !"password".equals(s)) {
                if (map.get(s) != null) {
                    signStr += s + "=" + URLEncoder.encode(map.get(s).toString(), "utf-8") + "&";
                }
            }
        }
        if (signStr.endsWith("&")) {
            signStr = signStr.substring(0, signStr.length() - 1);
        }
        String calValidSign = Digest.digest(signStr);
        map.put("signature", calValidSign);
        map.remove(field);
        return map;

    }

    public static boolean validateSign(Context context, JSONObject res) {

        Iterator<String> keys = res.keys();

        Map<String, Object> map = new HashMap<String, Object>();
        try {
            while (keys.hasNext()) {
                String key = keys.next();
                // opt returns JSONObject.NULL for JSON nulls, which is non-null here and enters
                // the signing string as "null". Nested objects enter as their JSON text.
                Object value = res.opt(key);
                map.put(key, value);
            }
            // If reading the secret throws, the map is verified without app_secret, which yields a
            // different digest.
            String app_secret = PicoPay.getInstance(context).getAppSecret();
            map.put("app_secret", app_secret);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // Uses the Map overload below, which removes signature from this local copy only.
        return Utility.validateSign(map);

    }

    /**
     * 计算并比较签名,验证参数签名的正确性
     *
     * @param map 参数字典
     * @return true:验签通过
     * false:验签失败
     */
    public static boolean validateSign(Map<String, Object> map) {
        boolean validate = false;
        if (map == null || map.size() == 0) {
            validate = false;
        }
        else {
            if (map.get("signature") == null) {
                validate = false;
            }
            else {
                // The expected signature is taken out of the caller's map before the rest is
                // hashed, so the map lacks signature afterwards whatever the result.
                String signValue = map.get("signature").toString();
                map.remove("signature");
                String[] sArray = new String[map.size()];
                int i = 0;
                for (String key : map.keySet()) {
                    sArray[i] = key;
                    i++;
                }
                Arrays.sort(sArray);
                String signStr = "";

                try {
                    for (String s : sArray) {
                        if (map.get(s) != null) {
                            signStr += s + "=" + URLEncoder.encode(map.get(s).toString(), "utf-8") + "&";
                        }
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                if (signStr.endsWith("&")) {
                    signStr = signStr.substring(0, signStr.length() - 1);
                }
                String calValidSign = Digest.digest(signStr);
                // An exact string comparison between the digest of the sorted, encoded string and
                // the received value.
                if (calValidSign.equals(signValue)) {
                    validate = true;

                }
            }
        }
        return validate;
    }
}
