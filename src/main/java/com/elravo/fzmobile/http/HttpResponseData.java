package com.elravo.fzmobile.http;

import org.apache.http.HttpResponse;

/**
 * Класс, содержащий код ответа и результат HTTP запроса.
 */
public class HttpResponseData {

    /**
     * Строка ответа HttpManager HTTP запроса.
     */
    public String response;

    /**
     * Полученный HTTP ответ.
     */
    public HttpResponse responseData;

    /**
     * Код ответа сервера.
     */
    public int returnCode;

    /**
     * Код результата выполнения HTTP запроса.
     */
    public HttpResultType result;
}
