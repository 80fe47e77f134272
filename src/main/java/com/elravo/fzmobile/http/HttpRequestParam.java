package com.elravo.fzmobile.http;

/**
 * Класс описывающий один из параметров запроса.
 */
public class HttpRequestParam {

    /**
     * Имя параметра HttpManager HTTP запроса.
     */
    private String name;

    /**
     * Значение параметра HttpManager HTTP запроса.
     */
    private String value;

    /**
     * Конструктор, инициализирующий экземпляр класса.
     *
     * @param name имя параметра запроса
     * @param value значение параметра запроса
     */
    public HttpRequestParam(String name, String value) {
        // The name is required because it becomes the query key.
        if (name == null) throw new NullPointerException("name must not be null");
        if (value == null) {
            // Null values are sent as the literal text "null" instead of being dropped.
            value = "null";
        }
        this.name = name;
        this.value = value;
    }

    /**
     * Метод для получения имени.
     * @return имя параметра запроса
     */
    public String getName() {
        return name;
    }

    /**
     * Метод для получения значения.
     * @return значение параметра запроса
     */
    public String getValue() {
        return value;
    }
}
