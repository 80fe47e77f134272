package com.elravo.fzmobile.http;

import java.util.ArrayList;
import java.util.List;

/**
 * Класс, содержащий список дополнительных заголовков для http запроса. Используется для настройки
 * дополнительных параметров http запроса в {@link HttpManager}.
 */
public class HttpRequestConfig {

    /**
     * Список дополнительных заголовков для http запроса.
     */
    private List<HttpRequestHeader> headers;

    /**
     * Устанавливает текущему HTTP запросу заголовки, переданные в параметре.
     *
     * @param headers список заголовков для конкретного запроса.
     */
    public void setHeaders(List<HttpRequestHeader> headers) {
        // The list is stored by reference, so later addHeader calls change the caller's list as
        // well.
        if (headers == null) throw new NullPointerException("headers must not be null");
        this.headers = headers;
    }

    /**
     * Добавляет данный заголовок в список заголовков для конкретного запроса.
     * @param header заголовок, добавляемый в список дополнительных параметров запроса.
     */
    public void addHeader(HttpRequestHeader header) {
        if (header == null) throw new NullPointerException("header must not be null");
        if (headers == null) {
            // The list is created on the first add, so getHeaders returns null until a header is
            // added or set.
            headers = new ArrayList<HttpRequestHeader>();
        }
        headers.add(header);
    }

    /**
     * Метод для получения списка дополнительных заголовков для запроса.
     * @return список дополнительных заголовков для запроса
     */
    List<HttpRequestHeader> getHeaders()
    {
        return headers;
    }
}
