/*
 * Declares an empty public class with no fields or methods.
 */
package com.elravo.cloudraiders;

public class SpecialOfferWindow {
}
