/*
 * Uploads a batch of stored metrics to a worker server, and asks the main server which worker to
 * use. sendMetrics starts at attempt 1. sendMetricsAttempt first resolves user ids through a
 * callback, then posts the storage as signed JSON to the worker's "/core" path. If the send fails,
 * it retries once and then hands the batch back to SDKClient for saving. fetchWorkerServer posts
 * device event params to the main server and turns the JSON reply into a NetworkStorage, which it
 * passes to the caller's callback. Both methods deliver their outcome only through callbacks,
 * never through a return value.
 */
package com.eltenix.core.logic;

import android.content.Context;

import com.eltenix.core.data.EventParams;
import com.eltenix.core.data.consts.NetworkConsts;
import com.eltenix.core.network.CoreAsyncTask;
import com.eltenix.core.network.OnRequestSend;
import com.eltenix.core.network.Request;
import com.eltenix.core.network.Response;
import com.eltenix.core.network.WorkerServerCallback;
import com.eltenix.core.utils.DeviceUtils;
import com.eltenix.core.utils.IOUtils;
import com.eltenix.core.utils.UserIdsCallback;
import com.eltenix.core.utils.log.CoreLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;

public class MetricsSender {

    private static String logTag = MetricsSender.class.getSimpleName();

    /**
     * Sends metrics to the worker server
     *
     * @param worker     worker server
     * @param metricsStorage metrics
     */
    public static void sendMetrics(Context context, String worker, final MetricsStorage metricsStorage) {
        // The count starts at 1, so the "attempt <= 1" check in the response handler allows
        // exactly one retry. That makes two sends in total before the batch is saved instead.
        sendMetricsAttempt(context, worker, metricsStorage, 1);
    }

    static void sendMetricsAttempt(final Context context, final String worker, final MetricsStorage metricsStorage, final int attempt) {
        // A null or empty storage has nothing to send, so the call returns without saving anything
        // either.
        if (metricsStorage == null || metricsStorage.size() == 0) return;

        // Without a worker URL the batch is not dropped; it goes to SDKClient's data storage, to
        // be sent later.
        if (worker == null || worker.isEmpty()) {
            CoreLog.i(logTag, "Not active node server. Save ...");
            SDKClient.getInstance().saveToDataStorage(metricsStorage);
            return;
        }

        DeviceUtils.getUserIDs(context, new UserIdsCallback() {
            @Override
            public void onUserIds(String uid, String prev) {

                // The worker is used as a base URL and "/core" is appended as it stands. A worker
                // ending in "/" therefore produces "//core".
                final String serverUrl = worker + "/core";

                Request request = new Request(serverUrl);
                request.addParameter("uid", uid);
                // The previous id is optional and is only sent when DeviceUtils reports one.
                if (prev != null)
                    request.addParameter("prev", prev);
                request.addParameter("id", SDKClient.getInstance().getApplicationKey());
                request.setNeedSigned(true);
                // The whole storage is serialized into the POST body with getBytes(), which uses
                // the platform's default charset.
                request.setPostData(metricsStorage.toJSON().toString().getBytes());

                CoreAsyncTask task = new CoreAsyncTask(new OnRequestSend() {
                    @Override
                    public void OnSend(Response response) {

                        // A reply other than HTTP 200 on attempt 1 calls sendMetricsAttempt again
                        // with attempt 2, repeating the empty and worker checks and the user id
                        // lookup. A failure on attempt 2 fails the check and the batch is saved.
                        // Only a 200 counts as delivered and triggers sendLatestEvents.
                        if (response.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            CoreLog.d("ElteNix", "Metric storage has been send successfully");
                            SDKClient.getInstance().sendLatestEvents();
                        } else if (attempt <= 1) {
                            sendMetricsAttempt(context, worker, metricsStorage, attempt + 1);
                        } else
                            SDKClient.getInstance().saveToDataStorage(metricsStorage);
                    }
                });
                task.execute(request);

            }
        });

    }

    /**
     * The callback always receives a non-null NetworkStorage, even when the reply is empty or
     * fails to parse.
     */
    public static void fetchWorkerServer(Context context, final WorkerServerCallback callback) {
        // This is the previously saved storage and may be null. It supplies the prev id for the
        // request params and is reused for result codes 0 and 2.
        final NetworkStorage localStorage = IOUtils.loadStorage(context, NetworkStorage.class, NetworkStorage.FILE_NAME);

        final String serverUrl = NetworkConsts.MAIN_SERVER + "/web";

        Request request = new Request(serverUrl);
        request.addParameter("f", "get_worker_server_url_v3");
        request.addParameter("id", SDKClient.getInstance().getApplicationKey());
        request.setNeedSigned(true);

        // When nothing is stored yet, EventParams is built with a null prev id.
        EventParams params = new EventParams(context, localStorage != null ? localStorage.getPrevId() : null);
        request.setPostData(params.toJson().toString().getBytes());

        CoreAsyncTask task = new CoreAsyncTask(new OnRequestSend() {
            @Override
            public void OnSend(Response response) {
                NetworkStorage networkStorage = null;
                try {
                    String answer = response.getResponseMessage();
                    // A null or empty answer leaves networkStorage unset, so a fresh NetworkStorage is
                    // passed on.
                    if (answer != null && !answer.equals("")) {
                        JSONObject object = new JSONObject(response.getResponseMessage());

                        // A missing "result" defaults to -1, which sends the whole object to
                        // NetworkStorage(JSONObject) below.
                        int result = object.optInt("result", -1);

                        // optString and optInt return "" and 0 for missing keys, and these
                        // defaults are written over the storage fields in every non-negative
                        // result case.
                        String worker = object.optString("worker");
                        int timeForRequest = object.optInt("timeForRequest");
                        int countForRequest = object.optInt("countForRequest");
                        int eventParamsCount = object.optInt("eventParamsCount");

                        if (result >= 0) {
                            // Code 0 keeps the local storage and code 1 builds a new one from the
                            // reply. Code 2 keeps the local one but clears its worker and
                            // statistics. Any other non-negative code, for example 3, leaves the
                            // storage null, so a fresh NetworkStorage is created next.
                            switch (result) {
                                case 0:
                                    networkStorage = localStorage;
                                    break;
                                case 1:
                                    networkStorage = new NetworkStorage(object);
                                    break;
                                case 2:
                                    networkStorage = localStorage;
                                    if (networkStorage != null) {
                                        networkStorage.clearWorker();
                                        networkStorage.clearStatistics();
                                    }
                                    break;
                            }

                            if (networkStorage == null)
                                networkStorage = new NetworkStorage();

                            networkStorage.setWorkerServer(worker);
                            networkStorage.setTimeForRequest(timeForRequest);
                            networkStorage.setCountForRequest(countForRequest);
                            networkStorage.setEventParamsCount(eventParamsCount);

                        } else networkStorage = new NetworkStorage(object);
                    }

                } catch (JSONException e) {
                    // A parse failure is only logged; the fallback below still hands the callback
                    // a NetworkStorage.
                    CoreLog.e("ElteNix", "", e);
                }

                if (networkStorage == null)
                    networkStorage = new NetworkStorage();

                // The callback is optional; with null the fetched storage is discarded.
                if (callback != null)
                    callback.onResult(networkStorage);
            }
        });
        task.execute(request);
    }
}
