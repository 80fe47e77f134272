package com.elravo.fzmobile.http;

/**
 * Интерфейс, используемый методами HttpManager для возврата управления и результата вызывающей
 * стороне.
 */
public interface HttpListener
{
    /**
     * Callback, вызываемый в случае успешного завершения HTTP запроса, выполняемого в HttpManager.
     * Вызов происходит в фоновом потоке.
     * @param httpResponseData данные, полученные в результате успешного выполнения HTTP запроса
     */
    void onHttpSuccess(HttpResponseData httpResponseData);

    /**
     * Callback, вызываемый в случае ошибки при выполнении HTTP запроса, выполняемого в HttpManager.
     * Вызов происходит в фоновом потоке.
     * @param httpResponseData данные, полученные в случае ошибки выполнения HTTP запроса
     */
    void onHttpError(HttpResponseData httpResponseData);
}
