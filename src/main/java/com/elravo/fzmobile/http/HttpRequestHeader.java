/*
 * Holds one extra HTTP request header as an immutable name and value. The constructor rejects a
 * null name with NullPointerException but accepts a null value.
 */
package com.elravo.fzmobile.http;

/**
 * Класс, описывающий один дополнительный заголовок HTTP запроса.
 */
public class HttpRequestHeader {

    private final String name;

    private final String value;

    public HttpRequestHeader(String name, String value) {
        if (name == null) throw new NullPointerException("name must not be null");
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
