/*
 * Loads textures, asset files and scripts for a native renderer and passes the results back
 * through the native methods declared at the end. The data flow is the same throughout: a URL is
 * resolved against the shared view's host or the app assets, stored in a cache file named by a
 * hash, and then handed to native code as a path or a decoded Bitmap. Static state is shared by
 * all callers: the registered view, the renderer version and the script variable map.
 * setFzViewInstance must come first, because without a view there is no context and most methods
 * do nothing. runScriptResource fills the script map, and setScriptEnvironment later pushes it to
 * native code.
 */
package com.elravo.fzmobile.fzview;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import com.elravo.fzmobile.http.HttpListener;
import com.elravo.fzmobile.http.HttpManager;
import com.elravo.fzmobile.http.HttpRequestConfig;
import com.elravo.fzmobile.http.HttpRequestHeader;
import com.elravo.fzmobile.http.HttpResponseData;
import com.elravo.fzmobile.http.HttpResultType;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Base64InputStream;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Native helping static class
 * 
 * Loading resources for native and drawing them means 
 * you don't need to use it yourself
 * 
 *
 */
public final class NativeHelper 
{
	private final static Logger logger = Logger.getLogger("NativeHelper");
	/**
	 * One-shot flag, so that only the first non-null setFzViewInstance starts a cache prune in
	 * this process.
	 */
	private static boolean cleanCacheDirectory = true;
	
	/**
	 * While this is null, getContext returns null, getCacheFile returns null, and most methods
	 * here return without any callback.
	 */
	private static FzView mFzViewSharedInstance;
	/**
	 * Script variables from the config JSON of runScriptResource. Their values replace "{key}"
	 * placeholders in resource URLs, and setScriptEnvironment sends them to native code. A null
	 * value marks a key that must be cleared natively and then removed.
	 */
	private static HashMap<String, Object> mScriptMap = new HashMap<String, Object>();
	
	private final static String CACHE_FOLDER = "fzcache";
	/**
	 * removeOldCache keeps this many of the newest files in each cache folder.
	 */
	private final static int CACHE_MAX_FILES_COUNT = 15;
	private final static String SCRIPT_VAR_PREFIX = "VAR_";
	/**
	 * Path on the host that returns several required files in one response, requested with
	 * numbered query parameters.
	 */
	private final static String FILE_BATCH_URI = "/static/batch";
	private final static String REQUIRE_RESPONSE_FIELD = "require";
	/**
	 * Compared with Uri.getScheme: "data" URIs are decoded in memory and "file" URIs are read from
	 * the app assets.
	 */
	private final static String BASE64_PREFIX = "data";
	private final static String ASSETS_PREFIX = "file";
	/**
	 * Chunk size for reading the batch response; delimiter bytes carried between reads share this
	 * buffer.
	 */
	private final static int FILE_BATCH_BUFFER_LENGTH = 1024;

	/**
	 * Zero means no native renderer. runScriptResource does nothing at zero, and closeEvent and
	 * isNativeWindowActive call native code only when this is positive.
	 */
	private static int rendererVersion = 0;
	

	/**
	 * Default listener: reports status 1 with the cache path, or status 0 with an empty path.
	 */
	private static OnLoadCompletedListener nativeLoadCompletedListener = new OnLoadCompletedListener() {		
		@Override
		public void onLoadSuccess(String url, String cachepath) {
			nativeResourceLoadedCallback(url, cachepath, 1);
		}
		
		@Override
		public void onLoadError(String url) {
			nativeResourceLoadedCallback(url, "", 0);
		}
	};
	
	/* Возвращает true, если есть что закрыть*/
	public static boolean closeEvent(){
		// With no renderer, or if the native call throws, the result is false.
		boolean result = false;
		if (rendererVersion > 0) {
			try {
				result = nativeCloseAll() > 0;
			} catch (Exception e) {
				result = false;
			}
		}
		return result;
	}
	
	public static Context getContext() {
		return mFzViewSharedInstance == null ? null : mFzViewSharedInstance.getContext();
	}
	
	public static float getDisplayDensity() {
		Context ctx = getContext();
		// Falls back to a density of 1.0 when no view is registered.
		return ctx == null ? 1.0f : ctx.getResources().getDisplayMetrics().density;
	}
	
	public static FzView getFzView() {
		return mFzViewSharedInstance;
	}
	
	/**
	 * FZView can be null, if view was not initialized.
	 * @return notifications allowed flag
	 */
	public static int getIsNotificationsAllowed() {
		FzView view = getFzView();
		return view != null && view.getController().getNotificationsAllowed() ? 1 : 0; 
	}
	
	/**
	 * FZView can be null, if view was not initialized.
	 * @return pushes allowed flag
	 */
	public static int getIsPushesAllowed() {
		FzView view = getFzView();
		return view != null && view.getController().getPushesAllowed() ? 1 : 0;
	}

	public static int getRendererVersion() {
		return rendererVersion;
	}
	
	/**
	 * Leading slashes are stripped only to detect the scheme; the unmodified url is the key passed
	 * to nativeInitBitmapData. Data URIs are decoded on a new thread, and every other URL goes
	 * through loadResource and is decoded from the cache file. On each path that ends in a
	 * callback, native code receives either a Bitmap or null.
	 */
	public static void loadBitmap(final String url) {
		Uri imageUri = Uri.parse(url.replaceFirst("^/+", ""));
		if (BASE64_PREFIX.equals(imageUri.getScheme())) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {						
						String uri = url;
						// Replaces each placeholder that has a non-null script value; with
						// {"user": 42}, "/img/{user}.png" becomes "/img/42.png".
						for (String key : mScriptMap.keySet()) {
							if (mScriptMap.get(key) != null) {
								uri = uri.replace("{" + key + "}", mScriptMap.get(key).toString());
							}
						}
						
						// "//data:..." becomes "/data:...", which the optional leading slash in
						// the regex below accepts.
						if (uri.startsWith("//")) {
							uri = uri.substring(1);
						}
						// Removes the "data:type/subtype;base64," header and leaves only the
						// payload, so "data:image/png;base64,XYZ" leaves "XYZ".
						String base64String = uri.replaceFirst("/?data:(\\S+)/(\\S+);base64,", "");
						InputStream stream = new Base64InputStream(new ByteArrayInputStream(base64String.getBytes()));
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inPreferredConfig = Bitmap.Config.ARGB_8888;
						Bitmap bm = BitmapFactory.decodeStream(stream, null, options);
						// Reading one pixel makes a null decode result throw a
						// NullPointerException here, which the catch turns into a null bitmap for
						// native code.
						bm.getPixel(0, 0);
						nativeInitBitmapData(bm, url);	
					}
					catch (OutOfMemoryError e) {
						logger.log(Level.SEVERE, "Out of Memory error on loading texture from base64 " + url, e);
						nativeInitBitmapData(null, url);
					}
					catch (Exception e) {
						nativeInitBitmapData(null, url);
					}
				}
			}).start();
		}
		else {
			loadResource(url, new OnLoadCompletedListener() {
				
				@Override
				public void onLoadSuccess(String url, String cachepath) {
					Bitmap bitmap = null;
					
					try {
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inPreferredConfig = Bitmap.Config.ARGB_8888;
						bitmap = BitmapFactory.decodeFile(cachepath, options);	
					}
					catch (OutOfMemoryError e) {
						bitmap = null;
						logger.log(Level.SEVERE, "Out of Memory error on loading texture image " + url, e);
					}
					
					if (bitmap != null) {
						try {
							// If the probe fails, the cache file is treated as corrupt: it is
							// deleted and loaded again through this same listener, so the new copy
							// gets the same check. If the delete fails, the bitmap is passed on as
							// it is.
							bitmap.getPixel(0, 0);
						}
						catch (Exception e) {
							logger.log(Level.SEVERE, "File " + cachepath + " is corrupt. Try reload", e);
							File file = new File(cachepath);
							if (file.delete()) {
								loadResource(url, this);
								return;
							}
						}
					}
					nativeInitBitmapData(bitmap, url);
				}
				
				@Override
				public void onLoadError(String url) {
					logger.log(Level.SEVERE, "Error on loading texture " + url);
					nativeInitBitmapData(null, url);
				}
			});
		}
	}
	
	/**
	 * Loading resource with default fail and error callback
	 * @param uri
	 */
	public static void loadResource (String uri) {
		loadResource(uri, nativeLoadCompletedListener);
	}
	
	/**
	 * Loading resource
	 * @param url
	 * @param listener
	 */
	public static void loadResource(final String url, final OnLoadCompletedListener listener) {
		Uri imageUri = Uri.parse(url);
		if (ASSETS_PREFIX.equals(imageUri.getScheme())) {
			final String fileName = Uri.parse(url).getPath().replaceFirst("^/", "");
			new Thread(new Runnable() {
				@Override
				public void run() {
					File cache = getCacheFile(url);
					if (cache != null) {
						// A readable cached copy is reused, so each asset is copied only once.
						if (!cache.exists() || !cache.canRead()) {
							InputStream stream;
							try {
								stream = getAssets().open(fileName);
								OutputStream out;
								out = new FileOutputStream(cache);
								IOUtils.copy(stream, out);
								out.flush();
								stream.close();
								out.close();
							} catch (IOException e) {
								logger.log(Level.SEVERE, MessageFormat.format("LoadResource IoException {0} occured while loading: {1}", e.getMessage(), url), e);
								e.printStackTrace();
								listener.onLoadError(url);
								return;
							}
						}
						listener.onLoadSuccess(url, cache.getAbsolutePath());
					}
				}
			}).start();
		}
		else {			
			String uri = url;
			for (String key : mScriptMap.keySet()) {
				if (mScriptMap.get(key) != null) {
					uri = uri.replace("{" + key + "}", mScriptMap.get(key).toString());
				}
			}
			
			if (uri.startsWith("//")) {
				uri = uri.substring(1);
			}
			
			FzView view = getFzView();
			if (view != null) {
				
				URI apiUri = view.getHost();
				
				// Encoding keeps "/&?#=" so that the path and query structure survive. For
				// example, "img/a b.png" resolved against a host whose path is "/base/" gives
				// ".../base/img/a%20b.png".
				final String loadUri = apiUri.resolve(Uri.encode(uri, "/&?#=")).toString();
				
				// The key is the full resolved URL, so the same relative path on different hosts
				// maps to different files.
				final File cache = getCacheFile(loadUri);
				
				// If cache is null here, the download still runs but cannot be stored, and it ends
				// in onLoadError.
				if (cache == null || !cache.exists() || !cache.canRead()) {
				
					HttpManager manager = HttpManager.getInstance();
					manager.executeHttpLoadInNewThread(loadUri, new HttpListener() {						
						@Override
						public void onHttpSuccess(HttpResponseData data) {
							if (data.result == HttpResultType.OK) {							
								try {
									InputStream stream = data.responseData.getEntity().getContent();
									if (cache != null) {
										OutputStream out = new FileOutputStream(cache);
										
										IOUtils.copy(stream, out);
										out.flush();
										stream.close();
										out.close();
										
										listener.onLoadSuccess(url, cache.getAbsolutePath());
										return;
									}										
								} catch (IllegalStateException e) {
									logger.log(Level.SEVERE, MessageFormat.format("LoadResource IllegalStateException {0} occured while loading: {1}", e.getMessage(), loadUri), e);
									e.printStackTrace();
								} catch (IOException e) {
									logger.log(Level.SEVERE, MessageFormat.format("LoadResource IoException {0} occured while loading: {1}", e.getMessage(), loadUri), e);
									e.printStackTrace();
									// Deletes the partly written file; otherwise the
									// exists/canRead check above would treat it as cached on the
									// next load.
									if (cache.exists()) {
										cache.delete();
									}
								}
							}
							else {
								logger.log(Level.SEVERE, MessageFormat.format("Http error ({0}) occured while trying to load resource {1}", data.returnCode, loadUri));
								try {
									data.responseData.getEntity().getContent().close(); // hands the connection back to the pool
								} catch (IOException ignored) {
								}
							}
							// Reached for non-OK results, caught exceptions, and a missing cache
							// file.
							listener.onLoadError(url);								
						}						
						@Override
						public void onHttpError(HttpResponseData data) {
							logger.log(Level.SEVERE, MessageFormat.format("LoadResource http error {0} occured while loading: {1}", data.result.toString(), loadUri));
							listener.onLoadError(url);								
						}
					});					
				}
				else {
					// A cache hit is also reported on a separate thread, so this branch never
					// calls the listener on the caller's thread.
					Thread thread = new Thread(new Runnable() {
						
						@Override
						public void run() {
							listener.onLoadSuccess(url, cache.getAbsolutePath());
							
						}
					});
	
					thread.start();
				}
			}
		}
	}
	
	public static void notifyOfferDidHide() {
		FzView view = getFzView();
		if (view != null) {
			view.getObservable().onOfferHide();
		}
	}
	
	public static void notifyOfferDidShow() {
		FzView view = getFzView();
		if (view != null) {
			view.getObservable().onOfferShow();
		}
	}
	
	/**
	 * Does nothing while no view is registered.
	 */
	public static void runJsInInvisibleWebView(String code) {
		FzView view = getFzView();
		if (view != null) {
			view.getControllerHidden().executeJs(code);
		}
	}
	
	/**
	 * The script argument is either a plain URL or JSON with "url" and an optional "modified" time
	 * in milliseconds. Stale files are deleted and queued in requireList, and the config is parsed
	 * into script variables and more required files. If the list is empty, native code runs the
	 * script right away. Otherwise, or if that run returns 0, a background thread downloads the
	 * files and retries the native run.
	 */
	public static void runScriptResource(final String script, String config) {
		if (rendererVersion != 0) {

			// With Long.MAX_VALUE, a plain URL always counts as newer than its cache, so the main
			// script is always deleted and downloaded again.
			long modified = Long.MAX_VALUE;
			
			String url = script;
			List <String> requireList = new ArrayList<String>();
			
			final FzView fzView = getFzView();
			if (fzView != null) {
				
				final URI apiUri = fzView.getHost();
				
				// Parsed as JSON only if it contains both braces; for
				// {"url":"main.lua","modified":5000}, a cache file with lastModified 4000 is
				// stale.
				if (script.contains("{") && script.contains("}")) {
					
					try {
						JSONObject object = new JSONObject(script);
						
						url = object.getString("url");
						
						if (object.has("modified")) {
							modified = object.getLong("modified");
						}
					} catch (JSONException e) {
						logger.log(Level.SEVERE, MessageFormat.format("Json decode error {0} on runScriptResource", e.getMessage()), e);
	
						return;
					}			
				}
				
				// Resolved without Uri.encode; the batch and single downloads below use the same
				// key when they store files.
				final File primaryCache = getCacheFile(apiUri.resolve(url).toString());
								
				if (primaryCache == null || (modified > primaryCache.lastModified())) {
					requireList.add(url);
					if (primaryCache != null && primaryCache.exists()) {
						primaryCache.delete();
					}
				}
				
				// Values are set to null instead of being removed, so keys missing from the new
				// config are cleared natively and dropped by setScriptEnvironment.
				for (String key : mScriptMap.keySet()) {
					mScriptMap.put(key, null);
				}
				
				if (config != null && !config.equals("")) {
					
					JSONObject object = null;
					
					try {
						object = new JSONObject(config);				
						
						JSONObject configItem;				
						for (Iterator<?> iter = object.keys(); iter.hasNext();) {
							Object item = iter.next();
							
							if (!(item instanceof String)) { continue; }
							
							String key = (String)item;
							
							// A required entry with a cached file is kept only when it has
							// "modified" and the file is not older: with modified 5000,
							// lastModified 6000 keeps the file, while 4000, or no "modified",
							// deletes it and queues it. Entries without "url" are skipped, and
							// absent files are queued.
							if (REQUIRE_RESPONSE_FIELD.equals(key)) {
								JSONArray arr = object.getJSONArray(REQUIRE_RESPONSE_FIELD);
								if (arr.length() > 0) {
									for (int i = 0; i < arr.length(); i++) {
										configItem = arr.getJSONObject(i);
										if (configItem.has("url")) {
											String uri = configItem.getString("url");
											File file = getCacheFile(apiUri.resolve(uri).toString());
											if (file != null && file.exists()) {
												if (configItem.has("modified")) {
													long d = configItem.getLong("modified");
													long t = file.lastModified();
													if (t < d) {
														file.delete();		
													}
													else {
														continue;
													}
												}
												else {
													file.delete();		
												}											
											}
											requireList.add(uri);
										}
									}
								}
							}
							else {
								// Raw JSON values are stored; types that setScriptEnvironment does
								// not handle stay in the map but are never sent.
								mScriptMap.put(key, object.get(key));
							}
						}
					} catch (JSONException e) {
						logger.log(Level.SEVERE, MessageFormat.format("Json decode error {0} on runScriptResource", e.getMessage()), e);			
						return;
					}
				}
				
				// The || short-circuits, so the synchronous native run is tried only when nothing
				// needs downloading.
				if (requireList.size() > 0 || nativeRunScriptResource(url) == 0) {
					final String scriptUrl = url;
					new Thread(new Runnable() {
						@Override
						public void run() {
							if (requireList.size() > 1) {
								HttpManager manager = HttpManager.getInstance();
								// Paths are numbered from 1 in list order and are not encoded:
								// [main.lua, lib.lua] gives
								// ".../static/batch?1=main.lua&2=lib.lua".
								String uri = apiUri.resolve(FILE_BATCH_URI).toString() + "?";
								for (int i = 0; i < requireList.size(); i++) {
									if (i > 0) {
										uri += "&";
									}
									uri += Integer.toString(i + 1) + "=" + requireList.get(i);
								}
								File cache = null;
								try {				
									HttpResponseData data = manager.executeHttpLoad(uri);
									InputStream stream = data.responseData.getEntity().getContent();
									if (data.result != HttpResultType.OK) {
										stream.close();
										throw new IOException("Http error " + data.returnCode);
									}
									
									// Batch format: first line is the file delimiter, then for each file
									// its path line followed by its content terminated by the delimiter
									byte[] buffer = new byte[FILE_BATCH_BUFFER_LENGTH];
									// max is the buffer capacity, mx the end of valid data, and
									// pos the count of delimiter bytes matched so far, which are
									// also the bytes kept at the start of the buffer. div holds
									// the delimiter, and the newline separates the header lines.
									int max = buffer.length, pos = 0, mx = 0;
									byte[] div = null;
									byte delimeter = '\n';
									FileOutputStream out = null;
									// Each read appends after the pos bytes carried over from the
									// previous chunk.
									while ((mx = stream.read(buffer, pos, max - pos)) > 0) {
										mx += pos; // the buffer starts with the delimiter bytes kept from the last read
										int i = 0;
										
										while (i < mx) {								
											// The first line, up to the newline, becomes the
											// delimiter.
											if (div == null) {
												for (; i < mx && buffer[i] != delimeter; i++){}
												div = Arrays.copyOf(buffer, i);
												i++;
											}
											else if (out == null) {
												int previ = i;
												for (; i < mx && buffer[i] != delimeter; i++){}													
												String filename = new String(Arrays.copyOfRange(buffer, previ, i));
												cache = getCacheFile(apiUri.resolve(filename).toString());
												if (cache == null || !cache.exists() && !cache.createNewFile() || !cache.canWrite()) {
													break;
												}
												out = new FileOutputStream(cache);			
												i++;
											}
											else {
												// A partial match runs to the end of the data, so
												// its pos bytes move to the buffer start. Setting i
												// to mx ends this chunk, and matching resumes after
												// the next read.
												if (i + pos == mx) {
													for (int j = 0; j < pos; j++) {
														buffer[j] = buffer[mx - pos + j];
													}
													i += pos;
												}
												else if (pos == 0) {
													while (i < mx && buffer[i] != div[0]) {
														out.write(buffer[i]);
														++i;
													}
													if (i < mx) {
														pos++;
													}
												}
												else {
													// Extends the match one byte at a time. On a
													// mismatch, the matched prefix and the mismatching
													// byte are written as content; with delimiter "--X"
													// and data "--Y", three bytes are written and i
													// advances by three.
													while (i + pos < mx && pos > 0 && pos < div.length) {
														if (buffer[i + pos] == div[pos]) {
															pos++;
															continue;
														}
														out.write(buffer, i, pos + 1);
														i += pos + 1;
														pos = 0;
													}
													
													// A full delimiter with at least one byte after it
													// closes the current file and skips the delimiter
													// plus that byte, so a three-byte delimiter advances
													// i by four and the next line is read as a path.
													if (pos == div.length && i + pos < mx) {
														out.close();
														cache = null;
														out = null;
														i += pos + 1;
														pos = 0;
													}
												}
											}
										}
										
										// The inner loop ends early only through the path break
										// above, and that stops the reading.
										if (i < mx) {
											break;
										}
									}

									// Closes the file still open when the stream ends.
									if (out != null) {
										out.close();
									}
								} catch (IOException e) {
									logger.log(Level.SEVERE, MessageFormat.format("LoadBatch IoException {0} occured while loading: {1}", e.getMessage(), uri), e);
									// Deletes the file being written, so partial content is not
									// reused as a cache hit.
									if (cache != null && cache.exists()) {
										cache.delete();
									}
								}
							}
							else if (requireList.size() == 1) {
								HttpManager manager = HttpManager.getInstance();
								String uri = apiUri.resolve(requireList.get(0)).toString();												
								File cache = getCacheFile(uri);
								if (cache != null) {
									try {
										HttpResponseData data = manager.executeHttpLoad(uri);
										InputStream stream = data.responseData.getEntity().getContent();
										if (data.result != HttpResultType.OK) {
											stream.close();
											throw new IOException("Http error " + data.returnCode);
										}
										
										OutputStream out = new FileOutputStream(cache);
										IOUtils.copy(stream, out);
										out.flush();
										stream.close();
										out.close();
									} catch (IOException e) {
										logger.log(Level.SEVERE, MessageFormat.format("LoadOne IoException {0} occured while loading: {1}", e.getMessage(), uri), e);
									    if (cache.exists()) {
									    	cache.delete();
									    }
									}
								}
							}
							// There are at most five native attempts with 15-second sleeps between
							// them, four sleeps in all. After the fifth failure, the
							// renderer-not-loaded event is reported. An interrupt skips the sleep
							// and goes straight to the next attempt.
							int count = 5;
							while (count > 0 && nativeRunScriptResource(scriptUrl) == 0) {
								--count;
								if (count > 0) {
									try {
										Thread.sleep(15000);
									} catch (InterruptedException e) {
										continue;
									}
								}
							    else {
									fzView.getControllerEvent().callbackShowEvent(EventViewController.EventStatusCodeErrorRendererNotLoaded);
									return;
							    }
							}
						}
						
					}).start();
											
				}
			}			
		}
	}
		
	public static void sendCommandToInvisibleWebView(String command) {	
		// Commands containing "setResource(" are dropped, and all others are forwarded when a view
		// exists.
		if (!command.contains("setResource(")) {
			FzView view = getFzView();
			if (view != null) {
				view.getControllerHidden().command(command);
			}
		}
	}
	
	public static void sendErrorCodeToInvisibleWebView(int code) {
		FzView view = getFzView();
		if (view != null) {
			view.getControllerEvent().callbackShowEvent(code);
		}
	}
	
	/**
	 * The url is resolved against the view host, and header JSON becomes the request config.
	 * Method 1 sends GET; any other value sends POST with the body bytes in the platform charset.
	 * The result goes to nativeHttpRequestCallback under the caller's callback id. Without a view,
	 * nothing is sent and no callback is made. A header parse error leaves the config null, and
	 * the request is sent without extra headers.
	 */
	public static void sendHttpRequest(String url, int method, String headersStr, String body, final int callback) {
		FzView fzView = getFzView();

		if (fzView != null) {
			URI apiUri = fzView.getHost();
			url = apiUri.resolve(url).toString();		
			HttpManager manager = HttpManager.getInstance();
			HttpRequestConfig requestConfig = null;
			if (!headersStr.equals("")) {			
				JSONObject headersJson;
				try {
					headersJson = new JSONObject(headersStr);
					Iterator<?> headersIterator = headersJson.keys();
					requestConfig = new HttpRequestConfig();					
					while (headersIterator.hasNext()) {
						String header = headersIterator.next().toString();
						requestConfig.addHeader(new HttpRequestHeader(header, headersJson.optString(header)));
					}
				} catch (JSONException e) {
					logger.log(Level.SEVERE, MessageFormat.format("SendHttpRequest JSONException {0} occured while parsing headers: {1}", e.getMessage(), headersStr));
				}				
			}
			
			HttpListener listener = new HttpListener() {
				
				@Override
				public void onHttpSuccess(HttpResponseData data) {	
					// A non-OK result on the success path reports its return code with an empty
					// body.
					if (HttpResultType.OK.equals(data.result)) {
						nativeHttpRequestCallback(callback, data.returnCode, data.response);
					}
					else {
						nativeHttpRequestCallback(callback, data.returnCode, "");
					}
				}
				
				@Override
				public void onHttpError(HttpResponseData data) {
					int result;
					
					// 1001 marks a network error and 1002 an unexpected error; any other failure
					// reports the HTTP return code.
					if (HttpResultType.NETWORK_ERROR.equals(data.result)) {
						result = 1001;
					}
					else if (HttpResultType.UNEXPECTED_ERROR.equals(data.result)) {
						result = 1002;
					}
					else {
						result = data.returnCode;
					}
					nativeHttpRequestCallback(callback, result, "");
				}
			};
			
			if (method == 1) {
				manager.executeHttpGetInNewThread(url, listener, null, requestConfig);
			}
			else {
				manager.executeHttpPostInNewThread(url, listener, body.getBytes(), requestConfig);
			}
		}
	}
	
	/**  
	 * Экспортируем для возможности установки версии рендерера
	 * @param version
	 */
	public static void setRendererVersion(final int version) {
		rendererVersion = version;
	}
	
	/**
	 * Each variable goes to native code as "VAR_" plus the uppercased key: key "userId" with
	 * Integer 7 becomes nativeSetIntEnv("VAR_USERID", 7). Doubles are narrowed to float, and null
	 * values are cleared natively.
	 */
	public static void setScriptEnvironment() {
		List<String> keysForRemove = new ArrayList<String>();
		for (String key : mScriptMap.keySet()) {
			Object value = mScriptMap.get(key);
			String keyScript = SCRIPT_VAR_PREFIX + key.toUpperCase(Locale.getDefault());
			if (value == null) {
				nativeSetNullEnv(keyScript);
				keysForRemove.add(key);
			}
			else if (value instanceof String) {
				nativeSetStringEnv(keyScript, value.toString());
			}
			else if (value instanceof Double) {
				nativeSetFloatEnv(keyScript, ((Double)value).floatValue());
			}
			else if (value instanceof Float) {
				nativeSetFloatEnv(keyScript, ((Float)value).floatValue());
			}
			else if (value instanceof Boolean) {
				nativeSetBoolEnv(keyScript, ((Boolean)value).booleanValue());
			}	
			else if (value instanceof Integer) {
				nativeSetIntEnv(keyScript, ((Integer)value).intValue());
			}					
		}
		
		// Removal happens after the loop, because removing entries while iterating keySet would
		// throw ConcurrentModificationException.
		for (String key : keysForRemove) {
			mScriptMap.remove(key);
		}
	}

	static boolean isNativeWindowActive() {
		boolean result = false;
		// Like closeEvent, this returns false without a renderer or when the native call throws.
		if (rendererVersion > 0) {
			try {
				result = nativeDirectorIsActive() > 0;
			} catch (Exception e) {
				result = false;
			}
		}		
		return result;
	}
	
	/**
	 * Registers the view or clears it; the first non-null registration starts one background cache
	 * prune.
	 */
	static void setFzViewInstance(FzView fzview) {
		mFzViewSharedInstance = fzview;
		if (mFzViewSharedInstance != null) {
			if (cleanCacheDirectory) {
				cleanCacheDirectory = false;
				new Thread(new Runnable() {	
					@Override
					public void run() {
						removeOldCache();
						
					}
				}).start();
			}
		}
	}
	
	public static AssetManager getAssets() {
		Context context = getContext();		
		return context == null ? null : context.getAssets();
	}
	
	/**
	 * Uses the external cache when storage is mounted, but URIs ending in ".lua", ".vsh" or ".fsh"
	 * always go to the internal cache. The fzcache folder is created if needed, and the file name
	 * is the hex of String.hashCode (hash -1 gives "ffffffff"), so URIs with equal hashes share a
	 * file. Returns null without a context.
	 */
	private static File getCacheFile(String uri) {
		String state = Environment.getExternalStorageState();
		Context context = getContext();
		if (context == null) {
			return null;
		}
		File cacheDir = state.equals(Environment.MEDIA_MOUNTED) && !uri.endsWith(".lua") && !uri.endsWith(".vsh") && !uri.endsWith(".fsh") ? context.getExternalCacheDir() : context.getCacheDir();
		File folder = new File(cacheDir, CACHE_FOLDER);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		String name = Integer.toHexString(uri.hashCode());
		File cache = new File(folder, name);
		return cache;
	}
	
	/**
	 * Returns pixels row by row, width times height ints, or null for a null bitmap or when memory
	 * runs out.
	 */
	private static int[] getPixels(Bitmap bitmap) {
		int[] array = null;
		if (bitmap != null) {
			try {
				array = new int[bitmap.getWidth() * bitmap.getHeight()];
				bitmap.getPixels(array, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
			}
			catch (OutOfMemoryError e) {
				logger.log(Level.SEVERE, "Out of Memory error on loading texture image", e);
				array = null;
			}
		}
		
		return array;
	}
	
	/**
	 * In each cache folder with more than the limit, files are sorted newest first and everything
	 * past index 15 is deleted, so 20 files lose their 5 oldest. Folders at or under the limit are
	 * left unchanged.
	 */
	private static void removeOldCache() {
		Context context = getContext();
		if (context != null) {
			String state = Environment.getExternalStorageState();
			File[] directories;
			if (state.equals(Environment.MEDIA_MOUNTED)) {
				directories = new File[] {context.getExternalCacheDir(), context.getCacheDir()};
			}
			else {
				directories = new File[] {context.getCacheDir()};
			}
			
			for (File directory : directories) {
				File cacheDir = new File(directory, CACHE_FOLDER);
				if (cacheDir.exists() && cacheDir.isDirectory()) {
					File[] content = cacheDir.listFiles();
					if (content.length > CACHE_MAX_FILES_COUNT) {
						Arrays.sort(content, new Comparator<File>() {
						    public int compare(File f1, File f2) {
						    	long l1 = f1.lastModified();
						    	long l2 = f2.lastModified();
						    	return (l1 == l2) ? 0 : ((l1 < l2) ? 1 : -1);
						    } 
						});
					}
					
					for (int i = CACHE_MAX_FILES_COUNT; i < content.length; i++) {
						File file = content[i];
						file.delete();
					}
				}
			}
		}
		
	}
	
	/**
	 * Native entry points. nativeRunScriptResource returns 0 for failure, and the director and
	 * close calls are treated as true when they return a positive value.
	 */
	private native static int nativeDirectorIsActive(); 
	private native static int nativeCloseAll();
	private native static int nativeRunScriptResource(String resourceName);
	private native static void nativeInitBitmapData(Bitmap data, String url);
	private native static void nativeResourceLoadedCallback(final String url, String cachePath, int status);
	private native static int nativeSetNullEnv(String key);
	private native static int nativeSetBoolEnv(String key, boolean value);
	private native static int nativeSetStringEnv(String key, String value);
	private native static int nativeSetIntEnv(String key, int value);
	private native static int nativeSetFloatEnv(String key, float value);
	private native static void nativeHttpRequestCallback(int callback, int result, String answer);
		
	/**
	 * Success carries the caller's original url and the absolute path of the cache file.
	 */
	private static interface OnLoadCompletedListener {
		public void onLoadSuccess(String url, String cachepath);
		public void onLoadError(String url);
	}

}
