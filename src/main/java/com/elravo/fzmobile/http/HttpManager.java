package com.elravo.fzmobile.http;

import java.io.IOException;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * Класс, который управляет потоками для сетевых HTTP запросов. Также этот класс хранит Cookies
 * между сетевыми запросами.
 */
@SuppressWarnings("deprecation")
public class HttpManager
{
    private final Logger logger = Logger.getLogger("HttpManager");

    /**
     * Максимальное количество HTTP запросов, которые одновременно могут выполняться.
     */
    private static final int MAXIMUM_NETWORK_PROCESSES = 4;

    /**
     * Executor с ограничением на количество создаваемых потоков для выполнения запросов к
     * сетевым службам.
     */
    private ExecutorService networkExecutor = Executors.newFixedThreadPool(MAXIMUM_NETWORK_PROCESSES);

    /**
     * Единственный экземпляр класса в рамках приложения.
     */
    private static volatile HttpManager instance = null;

    /**
     * HTTP клиент, выполняющий HTTP запросы.
     */
    private HttpClient httpClient;

    /**
     * Хранилище Cookies для текущей сессии.
     */
    private volatile CookieStore cookieStore;

    /**
     * Основной метод доступа к экземпляру класса в рамках приложения.
     * @return экземпляр класса в рамках приложения.
     */
    public static HttpManager getInstance() {
        // Double-checked locking: the field is volatile, so another thread never sees a partly
        // built instance.
        if (instance == null) {
            synchronized (HttpManager.class) {
                if (instance == null) {
                    instance = new HttpManager();
                }
            }
        }

        return instance;
    }
    
    /**
     * Метод для уничтожения текущего экземпляра.
     */
    public static synchronized void reset()
    {
        if (instance != null)
        {
            // If the constructor failed, httpClient is null and this line throws
            // NullPointerException.
            instance.httpClient.getConnectionManager().shutdown();
            instance.networkExecutor.shutdown();
            // The next getInstance() builds a new client. Cookie stores set on the old instance
            // are not carried over.
            instance = null;
        }
    }

    /**
     * Приватный конструктор, настраивающий HTTP клиент для HTTP и HTTPS соединений.
     */
    private HttpManager() {
        try {
            PlainSocketFactory psf = PlainSocketFactory.getSocketFactory();
            SSLSocketFactory ssf = SSLSocketFactory.getSocketFactory();
            // The browser-compatible verifier accepts wildcard certificates matching subdomains at
            // any depth.
            ssf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", psf, 80));
            schemeRegistry.register(new Scheme("https", ssf, 443));

            ClientConnectionManager cm = new ThreadSafeClientConnManager(new BasicHttpParams(), schemeRegistry);
            httpClient = new DefaultHttpClient(cm, new BasicHttpParams());
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception", e);
        }
    }

    /**
     * Асинхронное выполнение HTTP запроса GET с указанным URL. Вызов и обработка результата HTTP
     * запроса происходит в отдельном потоке.
     *
     * @param url url запроса
     * @param listener экземпляр класса HttpListener, ответственный за передачу результата вызывающей стороне.
     * Содержит функции-callback, в которые будет передан результат HTTP запроса.
     */
    public void executeHttpGetInNewThread(final String url, final HttpListener listener) {

        networkExecutor.execute(
                new Runnable() {
                    public void run() {
                        executeHttpGetInNewThreadImpl(url, listener, null, null);
                    }
                }
        );
    }

    /**
     * Асинхронное выполнение HTTP запроса GET с указанным URL и параметрами. Вызов и обработка
     * результата HTTP запроса происходит в отдельном потоке.
     *
     * @param url     url запроса
     * @param listener          экземпляр класса HttpListener, ответственный за передачу результата
     *                          вызывающей стороне.
     *                          Содержит функции-callback, в которые будет передан результат HTTP запроса.
     * @param requestParams     параметры запроса
     */
    public void executeHttpGetInNewThread(final String url, final HttpListener listener,
                                          final List<HttpRequestParam> requestParams) {
        networkExecutor.execute(
                new Runnable() {
                    public void run() {
                        executeHttpGetInNewThreadImpl(url, listener, requestParams, null);
                    }
                }
        );
    }

    /**
     * Асинхронное выполнение HTTP запроса GET с указанным URL и параметрами с дополнительными
     * параметрами http запроса. Вызов и обработка результата HTTP запроса происходит в отдельном
     * потоке.
     *
     * @param url     url запроса
     * @param listener          экземпляр класса HttpListener, ответственный за передачу результата
     *                          вызывающей стороне.
     *                          Содержит функции-callback, в которые будет передан результат HTTP запроса.
     * @param requestParams     параметры запроса
     * @param httpRequestConfig дополнительные параметры конфигурации HTTP запроса
     */
    public void executeHttpGetInNewThread(final String url, final HttpListener listener,
                                          final List<HttpRequestParam> requestParams, final HttpRequestConfig httpRequestConfig) {
        networkExecutor.execute(
                new Runnable() {
                    public void run() {
                        executeHttpGetInNewThreadImpl(url, listener, requestParams, httpRequestConfig);
                    }
                }
        );
    }

    /**
     * Реализация асинхронного выполнения HTTP запроса с указанным URL. Вызов и обработка результата
     * HTTP запроса происходит в отдельном потоке.
     *
     * @param url url запроса
     * @param listener слушатель, ожидающий результат запроса
     * @param requestParams     параметры запроса
     * @param httpRequestConfig дополнительные параметры конфигурации HTTP запроса
     */
    private void executeHttpGetInNewThreadImpl(String url, HttpListener listener, List<HttpRequestParam> requestParams, HttpRequestConfig httpRequestConfig) {
        // Kept as a fresh object so the error callbacks always get a non-null result, even when
        // the call throws before assigning one.
        HttpResponseData result = new HttpResponseData();
        try {
            result = executeHttpGetImpl(url, requestParams, httpRequestConfig);
            // A RuntimeException thrown by onHttpSuccess is caught below, but the result is then
            // already set, so onHttpError is not called for the same request.
            listener.onHttpSuccess(result);
        } catch (IOException e) {
            result.result = HttpResultType.NETWORK_ERROR;
            // On a network error the listener gets only the result type; response and returnCode
            // keep their defaults (null and 0).
            listener.onHttpError(result);
        } catch (RuntimeException e) {
            if (result.result == null) {
                result.result = HttpResultType.UNEXPECTED_ERROR;
                listener.onHttpError(result);
            }
        }
    }

    /**
     * Реализация асинхронного выполнения HTTP запроса POST с указанным URL и телом. Вызов и
     * обработка результата HTTP запроса происходит в отдельном потоке.
     *
     * @param url               url запроса
     * @param listener          слушатель, ожидающий ответ от сервера
     * @param postBody          тело запроса
     * @param httpRequestConfig параметры конфигурации запроса
     */
    private void executeHttpPostInNewThreadImpl(String url, HttpListener listener, byte[] postBody, HttpRequestConfig httpRequestConfig) {
        HttpResponseData result = new HttpResponseData();
        try {
            result = executeHttpPostImpl(url, postBody, httpRequestConfig);
            listener.onHttpSuccess(result);
        } catch (IOException e) {
            result.result = HttpResultType.NETWORK_ERROR;
            listener.onHttpError(result);
        } catch (RuntimeException e) {
            if (result.result == null) {
                result.result = HttpResultType.UNEXPECTED_ERROR;
                listener.onHttpError(result);
            }
        }
    }

    /**
     * Выполнить HTTP запрос GET для указанного URL. Вызов и обработка результата HTTP запроса
     * происходит в текущем потоке.
     * @param url url запроса
     * @return HttpResponseData, содержащий код ответа и полученные данные.
     * @throws IOException в случае ошибки при выполнении HTTP запроса
     */
    public HttpResponseData executeHttpGet(String url) throws IOException {
        return executeHttpGetImpl(url, null, null);
    }

    /**
     * Выполнить HTTP запрос GET для указанного URL и параметрами. Вызов и обработка результата HTTP запроса
     * происходит в текущем потоке.
     * @param url url запроса
     * @param requestParams параметры запроса
     * @return HttpResponseData, содержащий код ответа и полученные данные.
     * @throws IOException в случае ошибки при выполнении HTTP запроса
     */
    public HttpResponseData executeHttpGet(String url, List<HttpRequestParam> requestParams) throws IOException {
        return executeHttpGetImpl(url, requestParams, null);
    }

    /**
     * Выполнить HTTP запрос GET для указанного URL и параметрами с дополнительными
     * параметрами http запроса. Вызов и обработка результата HTTP запроса
     * происходит в текущем потоке.
     * @param url url запроса
     * @param requestParams параметры запроса
     * @param httpRequestConfig дополнительные параметры конфигурации HTTP запроса
     * @return HttpResponseData, содержащий код ответа и полученные данные.
     * @throws IOException в случае ошибки при выполнении HTTP запроса
     */
    public HttpResponseData executeHttpGet(String url, List<HttpRequestParam> requestParams, HttpRequestConfig httpRequestConfig) throws IOException {
        return executeHttpGetImpl(url, requestParams, httpRequestConfig);
    }

    /**
     * Выполнить HTTP запрос GET для указанного URL и параметрами. Вызов и обработка результата HTTP запроса
     * происходит в текущем потоке.
     * @param url url запроса
     * @param requestParams параметры запроса
     * @param httpRequestConfig дополнительные параметры конфигурации HTTP запроса
     * @return HttpResponseData, содержащий код ответа и полученные данные.
     * @throws IOException в случае ошибки при выполнении HTTP запроса
     */
    private HttpResponseData executeHttpGetImpl(String url, List<HttpRequestParam> requestParams, HttpRequestConfig httpRequestConfig) throws IOException {
        if (url == null) {
            throw new NullPointerException("url must not be null");
        }
        // Starts empty so the catch blocks can log something even if formatting the URL fails.
        String requestUrl = "";
        try {
            String queryString = "";
            if (requestParams != null) {
                queryString = URLEncodedUtils.format(createImplementationParams(requestParams), "utf-8");
            }
            requestUrl = MessageFormat.format("{0}?{1}", url, queryString);

            logger.fine(MessageFormat.format("HttpGet loading url: {0}", requestUrl));
            HttpGet request = new HttpGet(requestUrl);
            if (httpRequestConfig != null && httpRequestConfig.getHeaders() != null) {
                for (HttpRequestHeader header : httpRequestConfig.getHeaders()) {
                    Header headerImpl = new BasicHeader(header.getName(), header.getValue());
                    request.addHeader(headerImpl);
                }
            }
            HttpContext httpContext = new BasicHttpContext();
            // A null cookieStore, as before any setCookieStore call, leaves the request without a
            // session store.
            httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
            HttpResponse response = httpClient.execute(request, httpContext);

            String responseString = "";
            if (response.getEntity() != null) {
                // The whole body is read into memory, which also releases the connection back to
                // the pool.
                responseString = EntityUtils.toString(response.getEntity());
            }

            HttpResponseData result = new HttpResponseData();
            result.response = responseString;
            result.returnCode = response.getStatusLine().getStatusCode();
            // The raw response is kept; its entity has already been consumed above.
            result.responseData = response;
            // Only 200 counts as OK; other 2xx and 3xx codes are reported as HTTP_ERROR, though
            // the body is still filled in.
            if (result.returnCode == HttpStatus.SC_OK) {
                result.result = HttpResultType.OK;
            } else {
                result.result = HttpResultType.HTTP_ERROR;
            }
            return result;
        } catch (IOException ex) {
            logger.log(Level.FINE, MessageFormat.format("HttpGet IoException {0} occured while loading: {1}", ex.getMessage(), requestUrl), ex);
            throw ex;
        } catch (RuntimeException ex) {
            logger.log(Level.SEVERE, MessageFormat.format("HttpGet Unexpected Exception {0} occured while loading: {1}", ex.getMessage(), requestUrl), ex);
            throw ex;
        }
    }

    /**
     * Выполнить HTTP запрос GET для указанного URL. Вызов и обработка результата HTTP запроса
     * происходит в текущем потоке.
     * @param url url запроса
     * @return HttpResponseData, содержащий код ответа.
     * @throws IOException в случае ошибки при выполнении HTTP запроса
     */
    public HttpResponseData executeHttpLoad(String url) throws IOException {
        return executeHttpLoadImpl(url, null, null);
    }

    /**
     * Выполнить HTTP запрос GET для указанного URL и параметрами. Вызов и обработка результата HTTP запроса
     * происходит в текущем потоке.
     * @param url url запроса
     * @param requestParams параметры запроса
     * @return HttpResponseData, содержащий код ответа.
     * @throws IOException в случае ошибки при выполнении HTTP запроса
     */
    public HttpResponseData executeHttpLoad(String url, List<HttpRequestParam> requestParams) throws IOException {
        return executeHttpLoadImpl(url, requestParams, null);
    }

    /**
     * Асинхронное выполнение HTTP запроса GET с указанным URL. Вызов и обработка результата HTTP
     * запроса происходит в отдельном потоке.
     *
     * @param url url запроса
     * @param listener          экземпляр класса HttpListener, ответственный за передачу результата
     *                          вызывающей стороне.
     *                          Содержит функции-callback, в которые будет передан результат HTTP запроса.
     */
    public void executeHttpLoadInNewThread(final String url, final HttpListener listener) {

        networkExecutor.execute(
                new Runnable() {
                    public void run() {
                        executeHttpLoadInNewThreadImpl(url, listener, null);
                    }
                }
        );
    }

    /**
     * Асинхронное выполнение HTTP запроса GET с указанным URL и параметрами. Вызов и обработка
     * результата HTTP запроса происходит в отдельном потоке.
     *
     * @param url         url запроса
     * @param listener          экземпляр класса HttpListener, ответственный за передачу результата
     *                          вызывающей стороне.
     *                          Содержит функции-callback, в которые будет передан результат HTTP запроса.
     * @param requestParams     параметры запроса
     */
    public void executeHttpLoadInNewThread(final String url, final HttpListener listener,
                                           final List<HttpRequestParam> requestParams) {
        networkExecutor.execute(
                new Runnable() {
                    public void run() {
                        executeHttpLoadInNewThreadImpl(url, listener, requestParams);
                    }
                }
        );
    }

    /**
     * Реализация асинхронного выполнения HTTP запроса с указанным URL. Вызов и обработка результата
     * HTTP запроса происходит в отдельном потоке.
     * @param requestUrl url запроса
     * @param listener слушатель, ожидающий результат запроса
     * @param requestParams параметры запроса
     */
    private void executeHttpLoadInNewThreadImpl(String requestUrl, HttpListener listener,
                                                List<HttpRequestParam> requestParams) {
        HttpResponseData result = new HttpResponseData();
        try {
            result = executeHttpLoadImpl(requestUrl, requestParams, null);
            listener.onHttpSuccess(result);
        } catch (IOException e) {
            result.result = HttpResultType.NETWORK_ERROR;
            listener.onHttpError(result);
        } catch (RuntimeException e) {
            if (result.result == null) {
                result.result = HttpResultType.UNEXPECTED_ERROR;
                listener.onHttpError(result);
            }
        }
    }

    /**
     * Выполнить HTTP запрос GET для указанного URL и параметрами. Вызов и обработка результата HTTP запроса
     * происходит в текущем потоке.
     * @param url         url запроса
     * @param requestParams     параметры запроса
     * @param httpRequestConfig дополнительные параметры конфигурации HTTP запроса
     * @return HttpResponseData, содержащий код ответа.
     * @throws IOException в случае ошибки при выполнении HTTP запроса
     */
    private HttpResponseData executeHttpLoadImpl(String url, List<HttpRequestParam> requestParams, HttpRequestConfig httpRequestConfig) throws IOException {
        if (url == null) {
            throw new NullPointerException("url must not be null");
        }

        String requestUrl = "";

        try {
            String queryString = "";
            if (requestParams != null) {
                queryString = URLEncodedUtils.format(createImplementationParams(requestParams), "utf-8");
            }
            // Unlike executeHttpGetImpl, no '?' is added when the query string is empty.
            if (queryString.equals("")) {
                requestUrl = url;
            } else {
                requestUrl = MessageFormat.format("{0}?{1}", url, queryString);
            }

            logger.fine(MessageFormat.format("HttpGet loading url: {0}", requestUrl));
            HttpGet request = new HttpGet(requestUrl);
            if (httpRequestConfig != null && httpRequestConfig.getHeaders() != null) {
                for (HttpRequestHeader header : httpRequestConfig.getHeaders()) {
                    Header headerImpl = new BasicHeader(header.getName(), header.getValue());
                    request.addHeader(headerImpl);
                }
            }
            HttpContext httpContext = new BasicHttpContext();
            httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
            HttpResponse response = httpClient.execute(request, httpContext);

            HttpResponseData result = new HttpResponseData();
            // The entity is not read here, so the caller must consume or close
            // responseData.getEntity() to free the pooled connection.
            result.response = "";
            result.returnCode = response.getStatusLine().getStatusCode();
            result.responseData = response;
            if (result.returnCode == HttpStatus.SC_OK) {
                result.result = HttpResultType.OK;
            } else {
                result.result = HttpResultType.HTTP_ERROR;
            }
            return result;
        } catch (IOException ex) {
            logger.log(Level.FINE, MessageFormat.format("HttpGet IoException {0} occured while loading: {1}", ex.getMessage(), requestUrl), ex);
            throw ex;
        } catch (RuntimeException ex) {
            logger.log(Level.SEVERE, MessageFormat.format("HttpGet Unexpected Exception {0} occured while loading: {1}", ex.getMessage(), requestUrl), ex);
            throw ex;
        }
    }

    /**
     * Преобразование параметров из специфического класса обертки в стандартный класс NameValuePair.
     *
     * @param options аргументы HTTP запроса
     * @return аргументы HTTP запроса в понятном HTTP клиенту формате
     */
    private List<NameValuePair> createImplementationParams(List<HttpRequestParam> options) {
        List<NameValuePair> result = new ArrayList<NameValuePair>();
        for (HttpRequestParam option : options) {
            // A param built with a null value carries the literal string "null" (see
            // HttpRequestParam).
            result.add(new BasicNameValuePair(option.getName(), option.getValue()));
        }
        return result;
    }

    /**
     * Выполнить HTTP запрос POST для указанного URL. Вызов и обработка результата HTTP запроса
     * происходит в текущем потоке.
     * @param url url запроса
     * @return HttpResponseData, содержащий код ответа и полученные данные.
     * @throws IOException в случае ошибки при выполнении HTTP запроса
     */
    public HttpResponseData executeHttpPost(String url) throws IOException {
        return executeHttpPostImpl(url, null, null);
    }

    /**
     * Выполнить HTTP запрос POST для указанного URL и содержимого. Вызов и обработка результата HTTP запроса
     * происходит в текущем потоке.
     * @param url url запроса
     * @return HttpResponseData, содержащий код ответа и полученные данные.
     * @throws IOException в случае ошибки при выполнении HTTP запроса
     */
    public HttpResponseData executeHttpPost(String url, byte[] content) throws IOException {
        // Checked only when assertions are enabled; otherwise a null content sends a POST with no
        // body.
        assert content != null;
        return executeHttpPostImpl(url, content, null);
    }

    /**
     * Выполнить HTTP запрос POST для указанного URL с дополнительными заголовками и параметрами. Вызов и обработка результата HTTP запроса
     * происходит в текущем потоке.
     * @param url url запроса
     * @param httpRequestConfig дополнительные заголовки и параметры запроса
     * @return HttpResponseData, содержащий код ответа и полученные данные.
     * @throws IOException в случае ошибки при выполнении HTTP запроса
     */
    public HttpResponseData executeHttpPost(String url, byte[] content, HttpRequestConfig httpRequestConfig) throws IOException {
        // Only the config is asserted; content may be null here.
        assert httpRequestConfig != null;
        return executeHttpPostImpl(url, content, httpRequestConfig);
    }

    /**
     * Выполнить HTTP запрос POST для указанного URL и содержимого. Вызов и обработка результата HTTP запроса
     * происходит в отдельном потоке.
     *
     * @param requestUrl url запроса
     * @param listener  слушатель, ожидающий результат запроса
     * @param content  содержимое запроса
     * @param requestConfig  параметры запроса
     */
    public void executeHttpPostInNewThread(final String requestUrl, final HttpListener listener,
                                           final byte[] content, final HttpRequestConfig requestConfig) {
        networkExecutor.execute(
                new Runnable() {
                    public void run() {
                        executeHttpPostInNewThreadImpl(requestUrl, listener, content, requestConfig);
                    }
                }
        );
    }

    /**
     * Выполнить HTTP запрос POST для указанного URL с дополнительными заголовками и параметрами. Вызов и обработка результата HTTP запроса
     * происходит в текущем потоке.
     * @param url url запроса
     * @param postBody тело запроса
     * @param headers дополнительные заголовки запроса
     * @return HttpResponseData, содержащий код ответа и полученные данные.
     * @throws IOException в случае ошибки при выполнении HTTP запроса
     */
    private HttpResponseData executeHttpPostImpl(String url, byte[] postBody, HttpRequestConfig headers) throws IOException {
        if (url == null) {
            throw new NullPointerException("url must not be null");
        }
        String requestUrl = url;
        try {
            logger.fine(MessageFormat.format("HttpPost posting to: {0}", requestUrl));
            HttpPost request = new HttpPost(requestUrl);
            // With a null body no entity is set, so the POST has no body.
            if (postBody != null) {
                ByteArrayEntity entity = new ByteArrayEntity(postBody);
                request.setEntity(entity);
            }
            if (headers != null && headers.getHeaders() != null) {
                for (HttpRequestHeader header : headers.getHeaders()) {
                    Header headerImpl = new BasicHeader(header.getName(), header.getValue());
                    request.addHeader(headerImpl);
                }
            }
            HttpContext httpContext = new BasicHttpContext();
            httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
            HttpResponse response = httpClient.execute(request, httpContext);

            String responseString = "";
            if (response.getEntity() != null) {
                responseString = EntityUtils.toString(response.getEntity());
            }

            HttpResponseData result = new HttpResponseData();
            result.response = responseString;
            result.returnCode = response.getStatusLine().getStatusCode();
            result.responseData = response;
            if (result.returnCode == HttpStatus.SC_OK) {
                result.result = HttpResultType.OK;
            } else {
                result.result = HttpResultType.HTTP_ERROR;
            }
            return result;
        } catch (IOException ex) {
            // Log text says HttpGet even for POST requests; search for that string when tracing
            // posts.
            logger.log(Level.FINE, MessageFormat.format("HttpGet IoException {0} occured while loading: {1}", ex.getMessage(), requestUrl), ex);
            throw ex;
        } catch (RuntimeException ex) {
            logger.log(Level.SEVERE, MessageFormat.format("HttpGet Unexpected Exception {0} occured while loading: {1}", ex.getMessage(), requestUrl), ex);
            throw ex;
        }
    }

    /**
     * Метод для задания хранилища Cookies для текущей сессии.
     * @param cookieStore объект хранилища куки.
     */
    public void setCookieStore(CookieStore cookieStore)
    {
        // A null store is rejected, so once set the store can be replaced but never cleared.
        if (cookieStore == null) throw new NullPointerException("cookieStore must not be null");
        this.cookieStore = cookieStore;
    }
    
    /**
     * Метод для получения хранилища Cookies для текущей сессии.
     * @return объект хранилища куки.
     */
    public CookieStore getCookieStore()
    {
        return this.cookieStore;
    }
}
