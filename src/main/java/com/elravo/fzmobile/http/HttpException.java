package com.elravo.fzmobile.http;

/**
 * Класс исключения в рамках HTTP запросов
 */
public class HttpException extends Exception
{
    /**
     * Fixed serialVersionUID keeps serialized instances compatible when the class changes.
     */
    private static final long serialVersionUID = -6726816212183533405L;
}
