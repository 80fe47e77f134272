/*
 * Declares an empty class with no fields or methods.
 */
package com.elravo.cloudraiders;

public class OfferLog
{
}
