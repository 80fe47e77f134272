package com.elravo.cloudraiders.seventeenbullets;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.elravo.cloudraiders.IntLog;
import com.elravo.cloudraiders.SDLActivity;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * This class handles requests system and performing them asynchronously.
 */
public class RequestManager {

    public static final int THREAD_OPTION_SAME = 0;
    public static final int THREAD_OPTION_SEPARATE = 1;
    public static final int THREAD_OPTION_ASYNC_TASK = 2;

    public static final int RM_OK = 0;
    public static final int RM_BAD_RESPONSE = -1;

    private Context ctx;
    private String _salt;
    int _connId;
    private boolean mIgnoreHashCheck = false;

    private Thread workingThread = null;
    private ConcurrentLinkedQueue<RequestData> queue = new ConcurrentLinkedQueue<RequestData>();

    private static RequestManager instance;

    public static RequestManager instance()
    {
        return instance;
    }

    private static final String DEFAULT_REQUEST_SALT = "REQUEST_SALT_PLACEHOLDER";

    /**
     * Constructor.
     *
     * @param ctx
     */
    public RequestManager(Context ctx) {
        this.ctx = ctx;

        _salt = DEFAULT_REQUEST_SALT;
        _connId = 0;

        // Each new instance replaces the static one, and instance() returns null until the first
        // one is created.
        instance = this;
    }

    /**
     * Sets salt for requests.
     *
     * @param salt
     */
    public void setSalt(String salt) {
        _salt = salt;
    }

    /**
     * Sets whether a request manager should ignore checking hash in the responses.
     *
     * @param ignore True if needed to ignore hashcode checking.
     *
     */
    public void setIgnoreHash(boolean ignore) {
        mIgnoreHashCheck = ignore;
    }

    /**
     * Makes request string adding environment information into it.
     *
     * @param requestString Request string.
     * @param randSeed Request random value.
     *
     * @return Update request string.
     */
    private String makeRequestString(String requestString, int randSeed) {
        String udid = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        // These defaults survive only if the telephony lookup throws before the assignments. If
        // getSubscriberId throws, imei keeps the value already read.
        String imei = "0";
        String imsi = "0";
        try {
            TelephonyManager mTelephonyMgr = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            imei = mTelephonyMgr.getDeviceId();
            imsi = mTelephonyMgr.getSubscriberId();
        }
        catch(Exception e) {
        }
        if(imsi == null)
            imsi = "";
        String randomParamStr = randSeed + "";
        StringBuilder s = new StringBuilder(200);
        s.append(_salt);
        s.append(udid);
        s.append(imei);
        s.append(requestString);
        s.append(randomParamStr);
        // The request hash is MD5 over salt, udid, imei, request and rand joined with no
        // separators. The receiver has to rebuild the same concatenation in this order. A null
        // imei is appended as the text "null", which is also how the query formats it.
        String hash = calcMD5Hash(s.toString());

        String guid = "";
        try {
            SharedPreferences prefs = SDLActivity.mSingleton.getSharedPreferences("MyCountry_guid", Context.MODE_PRIVATE);
            guid = prefs.getString("MC_guid", null);
        } catch (Exception e) {}

        // Values are written without URL encoding. The action part carries requestString and the
        // system info as they are, so their own "&" and "=" become separate query parameters. A
        // missing guid is formatted as the text "null".
        StringBuilder str = new StringBuilder(200);
        str.append(String.format("udid=%s&", udid));
        str.append(String.format("imei=%s&", imei));
        str.append(String.format("imsi=%s&", imsi));
        str.append(String.format("guid=%s&", guid));
        str.append(String.format("rand=%s&", randomParamStr));
        str.append(String.format("hash=%s&", hash));
        str.append(String.format("action=%s", requestString));

        return str.toString();
    }

    /**
     * Makes request data from url, http method and parameters.
     *
     * @param urlString String representing request file location.
     * @param requestString String representing request parameters.
     * @param methodGet Request type. True if it's GET type request, False if not (POST is used then). 
     * @param addSystemInfo Should some system info be added to request parameters. 
     * @param randSeed Request random value used to match request and responses.
     *
     * @return An object holding request data.
     */
    private RequestData makeRequest(String urlString, String requestString, boolean methodGet,
                                    boolean addSystemInfo, int randSeed) {
        RequestData request = new RequestData();
        try {
            String payload;
            if (addSystemInfo) {
                payload = makeRequestString(requestString, randSeed);
            } else {
                payload = requestString;
            }

            if (methodGet) {
                urlString = urlString + "?" + payload;
            }

            IntLog.v("request:", payload);

            request.url = new URL(urlString);
            if (!methodGet) {
                request.data = payload;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }

        return request;
    }
    
    /**
     * Sends a request.
     *
     * @param reqData Request data to be send.
     *
     * @return True if request succeeded.
     */
    private boolean handleRequest(RequestData reqData) {
        boolean success = false;
        try {
            URLConnection conn = reqData.url.openConnection();
            conn.setConnectTimeout(reqData.timeout);
            conn.setReadTimeout(reqData.timeout);
            // This asks the server not to keep the connection open after the response.
            conn.setRequestProperty("Connection", "close");

            // Only POST requests carry a body. doOutput has to be set before getOutputStream, and
            // setting it makes an HTTP connection send POST.
            if (reqData.data != null) {
                conn.setDoOutput(true);
                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                wr.write(reqData.data);
                wr.flush();
                wr.close();
            }

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
            int bufSize = 4096;
            byte[] buffer = new byte[bufSize];
            int next = bis.read(buffer);
            while (next > -1) {
                bos.write(buffer, 0, next);

                // The listener receives the whole accumulated buffer each time, not just the new
                // chunk.
                if (reqData.listener != null) {
                    reqData.listener.onDataReceived(bos);
                }

                next = bis.read(buffer);

                // Cancellation is checked only after the next read, so one more chunk may be read
                // first. The thrown exception is caught below, which reports the request as a
                // failure.
                if (reqData.listener != null && reqData.listener.getCancelFlag()) {
                    throw new InterruptedException("cancelled by user");
                }
            }
            bos.flush();
            reqData.responseData = bos.toByteArray();

            success = true;
        } catch (Exception e) {
            IntLog.v("RequestManager", "Request failed: " + e.getLocalizedMessage());
            success = false;
        }

        return success;
    }
    
    /**
     * Sends a request in the same, parallel or other thread.
     *
     * @param requestData Request data to be send.
     * @param threadOption An option specifying a thread on which the request should be evaluated.
     */
    private void processRequest(final RequestData requestData, int threadOption) {
        if (threadOption == THREAD_OPTION_SAME) {
            // This blocks the caller until the response is fully read, and the callbacks run on
            // the caller's thread.
            boolean success = handleRequest(requestData);
            if (requestData.listener != null) {
                if (success) {
                    requestData.listener.onSuccess(requestData.randSeed, requestData.responseData);
                } else {
                    requestData.listener.onFailure();
                }
            }

        } else if (threadOption == THREAD_OPTION_SEPARATE) {
            queue.add(requestData);
            // A single worker drains the queue in FIFO order and clears the reference once the
            // queue is empty. Listeners are called on that worker thread.
            if (workingThread == null) {
                workingThread = new Thread(
                        new Runnable() {
                            @Override
                            public void run() {

                                RequestData reqData = null;
                                while((reqData = queue.poll()) != null) {

                                    boolean success = handleRequest(reqData);
                                    if (reqData.listener != null) {
                                        if (success) {
                                            reqData.listener.onSuccess(reqData.randSeed, reqData.responseData);
                                        } else {
                                            reqData.listener.onFailure();
                                        }
                                    }
                                }
                                workingThread = null;
                            }
                        }
                );
                workingThread.start();

            }
        } else if (threadOption == THREAD_OPTION_ASYNC_TASK) {
            AsyncTask<RequestData, Void, Void> task = new AsyncTask<RequestData, Void, Void>()  {
                private RequestData mData;
                private boolean mSuccess;
                @Override
                protected Void doInBackground(RequestData... params) {
                    mData = params[0];
                    mSuccess = handleRequest(mData);
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    if (mData.listener != null) {
                        // Only this path also treats a null responseData as a failure.
                        // onPostExecute runs on the main thread, while onDataReceived and
                        // getCancelFlag are called from the background thread.
                        if (mSuccess && mData.responseData != null) {
                            mData.listener.onSuccess(mData.randSeed, mData.responseData);
                        } else {
                            mData.listener.onFailure();
                        }
                    }
                }
            };

            task.execute(requestData);

        } else {
            IntLog.e("RequestManager: ", "unknown threadOption!");
        }
    }
    
    /**
     * Helper method to make system info request string params.
     * 
     * @return  Formatted string to use in request as request parameters.
     */
    private String systemInfoRequestParams() {
        String model = Build.MODEL;
        try {
            // Encoding turns spaces and other reserved characters into query-safe text, for
            // example "A B" into "A+B".
            model = URLEncoder.encode(model,"UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Ignore an exception.
        }

        Display d = ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
        int width = d.getWidth(); 
        int height = d.getHeight(); 
        String resolution = String.format("%dx%d", width, height);

        String systemVersion =  Build.VERSION.SDK_INT + "";
        try {
            systemVersion = URLEncoder.encode(systemVersion,"UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Ignore an exception.
        }

        // Multiplying by 0.001 and casting truncates to whole seconds. For example, 1234567 ms
        // gives 1234.
        String time = String.format("%d", (long)(System.currentTimeMillis() * 0.001));
        
        String lang = Locale.getDefault().getLanguage();
        String country = Locale.getDefault().getCountry();

        String str = String.format("model=%s&res=%s&sysver=%s&time=%s&lang=%s&country=%s", model, resolution, systemVersion, time, lang, country);

        return str;
    }

    /**
     * Sends a request.
     *
     * @param urlString String representing request file location.
     * @param requestString String representing request parameters.
     * @param timeout Value in milliseconds after which a request is timed out.
     * @param methodGet Request type. True if it's GET type request, False if not (POST is used then).
     * @param addSystemInfo Should some system info be added to request parameters.
     * @param threadOption An option specifying a thread on which the request should be evaluated.
     * @param listener A request listener to be notified about events happenning during request sending.
     */
    private void sendRequest(String urlString, String requestString, int timeout, boolean methodGet, 
                             boolean addSystemInfo, int threadOption, RequestListener listener) {

        // Math.random() is in [0, 1), so the seed is always nine digits, from 100000000 to
        // 999999999. For example, 0.5 gives 549999999.
        int randSeed = (int)((Math.random() * 899999999) + 100000000);

        String sysinfo = systemInfoRequestParams();
        // The system info is joined to requestString before signing, so it ends up inside the
        // action value and is covered by the request hash.
        RequestData data = makeRequest(urlString, requestString + "&" + sysinfo, methodGet, addSystemInfo, randSeed);
        
        if (data == null) {
            IntLog.e("SDL", "sendRequest: failed to make request");
            if (listener != null) {
                listener.onFailure();
            }

        } else {
            data.timeout = timeout;
            data.listener = listener;

            if (addSystemInfo) {
                // Without system info the seed is not sent, so randSeed stays 0 and onSuccess
                // receives 0.
                data.randSeed = randSeed;
            }
            
            processRequest(data, threadOption);
        }
    }

    /**
     * Sends POST request.
     *
     * @param urlString String representing request file location.
     * @param requestString String representing request parameters.
     * @param timeout Value in milliseconds after which a request is timed out.
     * @param threadOption An option specifying a thread on which the request should be evaluated.
     * @param listener A request listener to be notified about events happening during request sending.
     */
    public void sendPostRequest(String urlString, String requestString, int timeout, 
                                int threadOption, RequestListener listener) {

        sendRequest(urlString, requestString, timeout, false, 
                true, threadOption, listener);
    }

    /**
     * Sends GET request.
     *
     * @param urlString String representing request file location.
     * @param requestString String representing request parameters.
     * @param timeout Value in milliseconds after which a request is timed out.
     * @param threadOption An option specifying a thread on which the request should be evaluated.
     * @param listener A request listener to be notified about events happening during request sending.
     */
    public void sendGetRequest(String urlString, String requestString, int timeout, 
                               int threadOption, RequestListener listener) {

        sendRequest(urlString, requestString, timeout, true, 
                true, threadOption, listener);
    }
    
    /**
     * Sends simple GET request (the response is not handled).
     *
     * @param urlString String representing request file location.
     * @param requestString String representing request parameters.
     * @param timeout Value in milliseconds after which a request is timed out.
     * @param separateThread Should request be perfromed on separate thread.
     */
    public void sendSimpleGetStat(String urlString, String requestString, int timeout, boolean separateThread) {

        // There is no listener, system info or seed, so any response is read and then dropped. A
        // bad URL is ignored silently.
        RequestData data = makeRequest(urlString, requestString, true, false, 0);
        if (data == null) {
            return;
        }
        data.timeout = timeout;

        processRequest(data, separateThread ? THREAD_OPTION_SEPARATE : THREAD_OPTION_SAME);
    }

    /**
     * Checks hash against salt.
     *
     * @param hash A hash string to be checked.
     * @param data String data which to check hash against. 
     */
    private boolean checkHash(String hash, String data) {
        // Response hashes put the salt after the data, unlike request hashes, which start with the
        // salt. The hash is still computed when the check is ignored.
        String realHash = calcMD5Hash(data + _salt);
        return mIgnoreHashCheck || hash.equals(realHash);
    }

    /**
     * Parses JSON response data string returning a map of parsed values.
     *
     * @param req_rand Request random identifier. 
     * @param strdata String representing JSON data.
     *
     * @return A map holding parsed values.
     */
    public HashMap<String, Object> parseJSONResponse(int req_rand, String strdata) {
        HashMap<String, Object> outMap = null;
        int amp = strdata.indexOf("&");
        // A leading "&" would leave an empty hash segment, so it is rejected like a missing
        // separator.
        if (amp == -1 || amp == 0) {
            return null;
        }

        do {
            String[] hash = strdata.substring(0, amp).split("=");
            // Requiring exactly two parts rejects an empty hash value ("hash=") and any hash that
            // contains "=".
            if (hash.length != 2 || !hash[0].equals("hash")) {
                break;
            }
            String jsonPart = strdata.substring(amp + 1);

            // position of the first = in the whole response
            int eq = strdata.indexOf("=");
            // When the first part is exactly "hash" followed by one "=", the first "=" of the
            // whole response is always at index 4. The json part is then cut at that same index,
            // so this relies on "hash" and "json" both being four letters. For example,
            // "hash=ab&json={...}" gives eq 4, jsonPart "json={...}" and jsonStr "{...}".
            if (eq == -1 || eq < 4) {
                break;
            }

            // don't support any keywords except json
            if (!jsonPart.substring(0, eq).equals("json")) {
                break;
            }

            String jsonStr = jsonPart.substring(eq + 1);

            if (!checkHash(hash[1], jsonStr)) {
                break;
            }

            outMap = new HashMap<String, Object>();

            GsonBuilder gsonbuilder = new GsonBuilder();
            gsonbuilder.registerTypeAdapter(Object.class, new NaturalDeserializer());
            Gson gson = gsonbuilder.create();

            HashMap<String, Object> jsonMap;
            try {
                // Every Object value is decoded by NaturalDeserializer, and the casts below depend
                // on the types it produces. Malformed JSON returns null.
                jsonMap = gson.fromJson(jsonStr, outMap.getClass());
            } catch (Exception e) {
                return null;
            }

            do {
                try {
                    // A nonzero error returns a map holding only error and an optional msg,
                    // without checking rand. A missing, zero or non-Integer error falls through to
                    // the rand check.
                    Integer error = (Integer)jsonMap.get("error");
                    if (error != null && error != 0) {
                        outMap = new HashMap<String, Object>();
                        outMap.put("error", error);
                        if (jsonMap.containsKey("msg")) {
                            String mess = (String)jsonMap.get("msg");
                            if (mess != null && mess.length() > 0) {
                                outMap.put("msg", mess);
                            }
                        }
                        
                        return outMap;
                    }
                } catch (Exception e) {
                }

                try {
                    // rand must arrive as a JSON string. A number causes a ClassCastException and
                    // a null result. A rand that differs from the one sent also yields null, which
                    // drops responses meant for another request.
                    String strrand = (String) jsonMap.get("rand");
                    if (strrand == null) {
                        outMap = null;
                        break;
                    }

                    Integer rand = Integer.parseInt(strrand);
                    if (rand != req_rand) {
                        outMap = null;
                    } else {
                        outMap = jsonMap;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    outMap = null;
                }
            } while (false);
        } while (false);

        return outMap;
    }

    /**
     * Calculates md5 hash for a value.
     *
     * @param value A string for which to calculate md5 hash.
     * @return A string representing md5 hash for a value.
     */
    public final String calcMD5Hash(String value) {
        // Null or empty input yields null rather than a hash.
        if (value == null || value.length() == 0) {
            return null;
        }

        String result = null;
        try {
            MessageDigest hashEngine = MessageDigest.getInstance("MD5");
            // ISO-8859-1 gives one byte per char, so value.length() matches the byte count. Chars
            // outside Latin-1 are encoded as "?" before hashing.
            hashEngine.update(value.getBytes("iso-8859-1"), 0, value.length());
            result = convertToHex(hashEngine.digest());
        } catch(Exception e) {
        }
        return result;
    }

    /**
     * Converts a Md5 hashed data to a correpsonding string value.
     *
     * @param data A bytes array holding MD5 hashed data.
     *
     * @return A corresponding string.
     */
    private static final String convertToHex(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }

        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            // Each byte becomes two lowercase hex digits, high nibble first, so a 16-byte MD5
            // gives 32 chars. For example, 0xA7 gives "a7". The mask removes the sign bits that
            // the byte-to-int promotion adds.
            int halfbyte = (data[i] >>> 4) & 0x0F;
            int two_halfs = 0;
            do {
                if ((0 <= halfbyte) && (halfbyte <= 9)) {
                    buf.append((char) ('0' + halfbyte));
                } else {
                    buf.append((char) ('a' + (halfbyte - 10)));
                }
                halfbyte = data[i] & 0x0F;
            } while(two_halfs++ < 1);
        }
        return buf.toString();
    }

    /**
     * Class representing request data.
     */
    private class RequestData {
        URL url;
        String data;    // Needed in POST request
        int timeout;
        RequestListener listener;
        int randSeed;
        byte[] responseData;
    }

    /**
     * Request listener interface.
     * Used to getting information about request in parsing thread, reporting success or failure.
     */
    public interface RequestListener {
        /**
         * On data received callback is called everytime a chunk of data is received.
         *
         * @param bos Accumulated data, including already received and a new chunk.
         */
        void onDataReceived(ByteArrayOutputStream bos);

        /**
         * On success callback is called if requests completes successfully.
         *
         * @param randSeed Rand param specified in request data.
         * @param result Result of the request.
         */
        void onSuccess(int randSeed, byte[] result);

        /**
         * On failure callback is called if request sending fails.
         */
        void onFailure();

        /**
         * Method called to get cancellation flag which controls accumulating flag.
         * If returned false the request won't be canceled. 
         * @return True if the request should be cancelled.
         */
        boolean getCancelFlag();
    }

    public static class RequestAdapter implements RequestListener {
        /**
         * volatile lets a flag set from another thread become visible to the thread reading the
         * response.
         */
        protected volatile boolean mCancelFlag;

        public RequestAdapter() {
            super();
            this.mCancelFlag = false;
        }

        @Override
        public void onDataReceived(ByteArrayOutputStream bos) {
        }

        @Override
        public void onSuccess(int randSeed, byte[] result) {
        }

        @Override
        public void onFailure() {
        }

        @Override
        public boolean getCancelFlag() {
            return mCancelFlag;
        };
    }
}
