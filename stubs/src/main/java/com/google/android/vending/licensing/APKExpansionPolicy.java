// Stand-in for Google's License Verification Library (LVL): the policy that keeps the expansion
// file URLs a licensed answer brings. The licence server never answers here, so it holds none.
package com.google.android.vending.licensing;

import android.content.Context;

import java.util.ArrayList;

public class APKExpansionPolicy implements Policy {
	private final ArrayList<String> mExpansionURLs = new ArrayList<String>();

	/**
	 * Ignores both arguments; the library reads its saved answers through them.
	 */
	public APKExpansionPolicy(Context context, AESObfuscator obfuscator) {
	}

	public void resetPolicy() {
		mExpansionURLs.clear();
	}

	public int getExpansionURLCount() {
		return mExpansionURLs.size();
	}

	public String getExpansionURL(int index) {
		return index < mExpansionURLs.size() ? mExpansionURLs.get(index) : null;
	}
}
