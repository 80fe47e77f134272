// Stand-in for the Swrve analytics SDK (com.swrve.sdk.SwrveSDK): a plain stand-in that sends nothing.
// It keeps the instance, writes each call to the log and keeps a per-install user id, as the SDK does.
package com.swrve.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.swrve.sdk.config.SwrveConfig;

import java.util.Map;
import java.util.UUID;

/**
 * Each event or lifecycle call only checks that createInstance ran, throwing otherwise, and writes
 * one debug line while SwrveLogger is active. Unlike the Swrve SDK, which queues events and sends
 * them to Swrve's servers, nothing is queued or sent here, and iapPlay never reads purchaseData or
 * dataSignature.
 */
public class SwrveSDK {
    private static final String TAG = "SwrveSDK";
    private static Application app;
    private static SwrveConfig config;
    private static String userId;

    public static synchronized void createInstance(Application application, int appId, String apiKey, SwrveConfig swrveConfig) {
        if (application == null || apiKey == null || apiKey.length() == 0) {
            throw new IllegalArgumentException("Swrve needs an application and an api key");
        }
        if (app != null) {
            throw new RuntimeException("A Swrve instance was already created");
        }
        app = application;
        config = swrveConfig;
        SharedPreferences prefs = application.getSharedPreferences("swrve_prefs", 0);
        userId = prefs.getString("userId", null);
        if (userId == null) {
            userId = UUID.randomUUID().toString();
            prefs.edit().putString("userId", userId).apply();
        }
        log("createInstance " + appId + " " + config.getSelectedStack());
    }

    private static synchronized void checkInstance() {
        if (app == null) {
            throw new RuntimeException("Please call SwrveSDK.createInstance first");
        }
    }

    private static void log(String s) {
        if (SwrveLogger.isActive()) Log.d(TAG, s);
    }

    public static void onCreate(Activity activity) { checkInstance(); log("onCreate " + activity); }
    public static void onPause() { checkInstance(); log("onPause"); }
    public static void onResume(Activity activity) { checkInstance(); log("onResume " + activity); }
    public static void onDestroy(Activity activity) { checkInstance(); log("onDestroy " + activity); }
    public static void onLowMemory() { checkInstance(); log("onLowMemory"); }
    public static void onNewIntent(Intent intent) { checkInstance(); log("onNewIntent " + intent); }

    public static void iapPlay(String productId, double productPrice, String currency, String purchaseData, String dataSignature) {
        checkInstance();
        log("iapPlay " + productId + " " + productPrice + " " + currency);
    }

    public static void currencyGiven(String givenCurrency, double givenAmount) {
        checkInstance();
        log("currencyGiven " + givenCurrency + " " + givenAmount);
    }

    public static void purchase(String item, String currency, int cost, int quantity) {
        checkInstance();
        log("purchase " + item + " " + currency + " " + cost + " " + quantity);
    }

    public static void event(String name) {
        checkInstance();
        log("event " + name);
    }

    public static void event(String name, Map<String, String> payload) {
        checkInstance();
        log("event " + name + " " + payload);
    }

    public static void userUpdate(Map<String, String> attributes) {
        checkInstance();
        log("userUpdate " + attributes);
    }

    public static String getUserId() {
        checkInstance();
        return userId;
    }
}
