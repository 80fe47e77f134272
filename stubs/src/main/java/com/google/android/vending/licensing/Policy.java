// Stand-in for Google's License Verification Library (LVL): the answers a licence check gives.
package com.google.android.vending.licensing;

/**
 * Unlike the library's Policy, this declares no methods, only the answer codes.
 */
public interface Policy {
	int LICENSED = 0x0100;
	int NOT_LICENSED = 0x0231;
	int RETRY = 0x0123;
}
