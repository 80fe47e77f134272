/*
 * Performs a device login against a server. createParams collects device, account and game values
 * from the system helpers and the GameValuesProvider. getHash signs those values with the
 * provider's consumer secret. login then sends the values and the signature as a GET request to
 * the host's /v2/init path. Signing is retried with a growing pause until it yields a hash or the
 * retries run out, and a response carrying fzudid replaces the stored device id when the two
 * differ.
 */
package com.elravo.fzmobile.service;

import android.content.Context;

import com.elravo.fzmobile.exceptions.FzNotReadyException;
import com.elravo.fzmobile.exceptions.LoginFailedException;
import com.elravo.fzmobile.fzsecurity.KeyValuePair;
import com.elravo.fzmobile.fzsecurity.Signer;
import com.elravo.fzmobile.fzudid.FzUDID_manager;
import com.elravo.fzmobile.helpers.IoHelper;
import com.elravo.fzmobile.helpers.SystemHelper;
import com.elravo.fzmobile.http.HttpManager;
import com.elravo.fzmobile.http.HttpRequestConfig;
import com.elravo.fzmobile.http.HttpRequestParam;
import com.elravo.fzmobile.http.HttpResponseData;
import com.elravo.fzmobile.http.HttpResultType;

import java.io.IOException;
import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class LoginManager {
	private static final String ADVERTISE_ID = "advertId";
	private static final String ANDROID = "android";
	private static final String ANDROID_ID = "androidId";
	final private static String CONSUMER_KEY = "consumerKey";
	private static final String INIT_PATH = "/v2/init";
	final private static String DEVICE_MODEL = "deviceModel";
	private static final String DENSITY = "density";
	private static final String FZUDID = "fzudid";
	private static final String SUPPORT_ID = "supportId";
	private static final String OS = "os";
	final private static String LANGUAGE = "language";
	final private static String OS_VERSION = "osVersion";
	final private static String SIGNATURE = "sig";
	final private static String LOCALE = "locale";
	final private static String SDK_VERSION = "sdkVersion";
	final private static String GAME_VERSION = "gameVersion";
	final private static String PLAYER_LEVEL = "playerLevel";
	final private static String ACCOUNT_EMAIL = "email";

	final private Context context;
	final private GameValuesProvider gameValuesProvider;
	
	public LoginManager(Context context, GameValuesProvider gameValuesProvider) {
		if (context == null) throw new NullPointerException("context must not be null");
		if (gameValuesProvider == null) throw new NullPointerException("gameValuesProvider must not be null");

		this.context = context;
		this.gameValuesProvider = gameValuesProvider;
	}
	
	/**
	 * Throws LoginFailedException when signing keeps failing or the HTTP result is not OK. An
	 * empty body, a body that is not JSON, or a body without fzudid still ends normally with
	 * nothing changed.
	 */
	public void login(URI host) throws LoginFailedException, IOException {
		if (host == null) throw new NullPointerException("host must not be null");
		
		final List<HttpRequestParam> params = createParams();
		String hash = null;
		int i = 0;
		// getHash returns null on failure, and the pause grows by 200 ms per failed round. The
		// check follows the sleep, so the eleventh failure throws after a 2200 ms pause, about
		// 13.2 s of waiting in all. An interrupt cuts the sleep short and skips that round's
		// check.
		while ((hash = getHash(params)) == null) {
			i++;
			try {
				Thread.sleep(i * 200);
				if (i > 10) {
					throw new LoginFailedException("Signature con't be decrypted");
				}
			} catch (InterruptedException e) {}
		}
		
		// Appended only after hashing, so the signature is not part of its own input.
		params.add(new HttpRequestParam(SIGNATURE, hash));
		
		HttpManager httpManager = HttpManager.getInstance();
		// INIT_PATH starts with a slash, so it replaces any path on the host while keeping the
		// scheme and authority; a host with path /base still reaches /v2/init.
		String requestUri = host.resolve(INIT_PATH).toString();
		HttpRequestConfig config = new HttpRequestConfig();
		HttpResponseData response = httpManager.executeHttpGet(requestUri, params, config);
		
		if (response.result != HttpResultType.OK) {
			throw new LoginFailedException(MessageFormat.format("Http error ({0}) occured while trying to login ", response.returnCode));
		}
		
		if (!response.response.equals("")) {
			try {
				// A body that is not a JSON object is caught below and only printed, and login
				// still returns normally.
				JSONObject answer = new JSONObject(response.response);
				if (answer.has(FZUDID)) {
					String udid = answer.getString(FZUDID);
					try {
						String oldUdid = FzUDID_manager.getFzUDID();
						// Only a non-null id that differs from the stored one is saved, together
						// with the host. If the id manager is not ready, the new id is dropped.
						if (udid != null && !udid.equals(oldUdid)) {
							FzUDID_manager.setNewFzUDID(context, udid, host);
						}
					} catch (FzNotReadyException e) {
		
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Copies each param's name and value into KeyValuePairs in list order and hashes them with the
	 * consumer secret. A result equal to the literal string "null" is mapped to null, which login
	 * treats as a failed attempt.
	 */
	private String getHash(final List<HttpRequestParam> params) {
		Signer signer = new Signer();
		
		final List<KeyValuePair> paramsSigner = new ArrayList<KeyValuePair>();

		for (HttpRequestParam param : params) {
			paramsSigner.add(new KeyValuePair(param.getName(), param.getValue()));
		}
		
		String result = signer.getHash(paramsSigner, gameValuesProvider.getConsumerSecret());
		
		if ("null".equals(result)) {
			result = null;
		}
		
		return result;
	}
	
	
	/**
	 * Builds the params in a fixed order. advertId is sent when available; only without it is
	 * androidId sent, and then only if it is non-empty. fzudid, supportId (from the stored
	 * inGamePlayerId property, default empty) and email are included only when present. login
	 * appends the signature to the returned list.
	 */
	private List<HttpRequestParam> createParams() {
		// Screen density in dots per inch as a decimal string, e.g. 320 becomes "320".
		String dpi = String.valueOf(context.getResources().getDisplayMetrics().densityDpi);

		final List<HttpRequestParam> params = new LinkedList<HttpRequestParam>();
		
		params.add(new HttpRequestParam(DEVICE_MODEL, SystemHelper.getDeviceModel()));
		params.add(new HttpRequestParam(LANGUAGE, SystemHelper.getLanguage()));
		params.add(new HttpRequestParam(LOCALE, SystemHelper.getLocale()));		
		params.add(new HttpRequestParam(OS_VERSION, SystemHelper.getOsVersion()));
		params.add(new HttpRequestParam(SDK_VERSION, String.valueOf(21200)));
		String idfa = SystemHelper.getAdvertisingId(context);
		if (idfa != null) {
			params.add(new HttpRequestParam(ADVERTISE_ID, idfa));
		} else {
			String androidId = SystemHelper.getAndroidId(context);
			if (androidId != null && !androidId.equals("")) {
				params.add(new HttpRequestParam(ANDROID_ID, androidId));
			}
		}
		String fzUdid = SystemHelper.getFzUDID();
		if (fzUdid != null && !fzUdid.equals("")) {
			params.add(new HttpRequestParam(FZUDID, fzUdid));
		}
		String supportId = IoHelper.getProperty(context, "inGamePlayerId", "");
		if (!supportId.equals("")) {
			params.add(new HttpRequestParam(SUPPORT_ID, supportId));
		}
		params.add(new HttpRequestParam(OS, ANDROID));
		params.add(new HttpRequestParam(DENSITY, dpi));
		String email = SystemHelper.getEmail(context);
		if (email != null) {
			params.add(new HttpRequestParam(ACCOUNT_EMAIL, email));
		}
		
		params.add(new HttpRequestParam(CONSUMER_KEY, gameValuesProvider.getConsumerKey()));
		params.add(new HttpRequestParam(GAME_VERSION, gameValuesProvider.getGameVersion()));
		params.add(new HttpRequestParam(PLAYER_LEVEL, gameValuesProvider.getPlayerLevel()));
		return params;
	}
}
