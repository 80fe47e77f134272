package com.elravo.fzmobile.http;

/**
 * Список типов результата выполнения запроса.
 */
public enum HttpResultType {
    /**
     * OK only for HTTP 200.
     */
    OK,
    /**
     * Any other status code with a received response.
     */
    HTTP_ERROR,
    NETWORK_ERROR,
    UNEXPECTED_ERROR
}
