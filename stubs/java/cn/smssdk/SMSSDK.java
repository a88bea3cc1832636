// Stand-in for SMSSDK: makes a code for each number, logs it instead of texting it, and accepts only that code;
// as the SMS service's server does for the app's server, it hands the code to the backend stand-in, which checks the one sent with a sign-up or reset.
package cn.smssdk;

import android.content.Context;
import android.util.Log;

import com.qiniu.android.storage.UploadManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SMSSDK {
    public static final int RESULT_COMPLETE = -1;
    public static final int RESULT_ERROR = 0;
    public static final int EVENT_GET_VERIFICATION_CODE = 2;
    public static final int EVENT_SUBMIT_VERIFICATION_CODE = 3;

    // id, name, dialling code, mobile country code
    private static final String[][] COUNTRIES = {
            {"1", "United States", "1", "310"}, {"14", "United Kingdom", "44", "234"}, {"24", "France", "33", "208"},
            {"25", "Germany", "49", "262"}, {"40", "Japan", "81", "440"}, {"41", "South Korea", "82", "450"},
            {"42", "China", "86", "460"}, {"43", "Hong Kong", "852", "454"}, {"44", "Taiwan", "886", "466"},
            {"47", "Singapore", "65", "525"}, {"58", "Australia", "61", "505"}, {"70", "Canada", "1", "302"}};

    private static final List<EventHandler> sHandlers = new ArrayList<EventHandler>();
    private static final Map<String, String> sCodes = new HashMap<String, String>();
    private static final SecureRandom sRandom = new SecureRandom();

    /**
     * Key and secret are ignored and nothing is set up here; the real SMSSDK needs this call with
     * valid app keys before it can send codes.
     */
    public static void initSDK(Context context, String appKey, String appSecret) {}

    public static synchronized void registerEventHandler(EventHandler handler) { sHandlers.add(handler); }

    public static synchronized void unregisterAllEventHandler() { sHandlers.clear(); }

    public static void getVerificationCode(String country, String phone) {
        String code = String.format("%04d", sRandom.nextInt(10000));
        synchronized (SMSSDK.class) { sCodes.put(country + " " + phone, code); }
        Log.i("SMSSDK", "verification code for +" + country + " " + phone + ": " + code);
        handOver(country.replace("+", ""), phone, code);
        afterEvent(EVENT_GET_VERIFICATION_CODE, RESULT_COMPLETE, Boolean.TRUE);
    }

    public static void submitVerificationCode(String country, String phone, String code) {
        String expected;
        synchronized (SMSSDK.class) { expected = sCodes.get(country + " " + phone); }
        if (expected != null && expected.equals(code)) {
            synchronized (SMSSDK.class) { sCodes.remove(country + " " + phone); }
            HashMap<String, Object> data = new HashMap<String, Object>();
            data.put("country", country);
            data.put("phone", phone);
            afterEvent(EVENT_SUBMIT_VERIFICATION_CODE, RESULT_COMPLETE, data);
        } else {
            afterEvent(EVENT_SUBMIT_VERIFICATION_CODE, RESULT_ERROR, new Throwable("wrong verification code"));
        }
    }

    public static String[] getCountry(String id) {
        for (String[] c : COUNTRIES) if (c[0].equals(id)) return new String[]{c[1], c[2]};
        return null;
    }

    public static String[] getCountryByMCC(String mcc) {
        for (String[] c : COUNTRIES) if (c[3].equals(mcc)) return new String[]{c[1], c[2]};
        return null;
    }

    private static void handOver(String country, String phone, String code) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(UploadManager.base() + "/sms/codes").openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            OutputStream out = c.getOutputStream();
            out.write(("{\"country\":\"" + country + "\",\"phone\":\"" + phone + "\",\"code\":\"" + code + "\"}").getBytes(StandardCharsets.UTF_8));
            out.close();
            c.getResponseCode();
            c.disconnect();
        } catch (Exception e) {
            Log.w("SMSSDK server", "backend not reached: " + e);
        }
    }

    /**
     * Handlers run at once on the caller's thread, before getVerificationCode or
     * submitVerificationCode returns, whereas the real SMSSDK reports afterEvent later from a
     * background thread.
     */
    private static void afterEvent(int event, int result, Object data) {
        List<EventHandler> handlers;
        synchronized (SMSSDK.class) { handlers = new ArrayList<EventHandler>(sHandlers); }
        for (EventHandler h : handlers) h.afterEvent(event, result, data);
    }
}
