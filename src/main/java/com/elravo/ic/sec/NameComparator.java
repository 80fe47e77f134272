/*
 * Orders key-value pairs by comparing their names with compareTo; compare just delegates to
 * compareNames.
 */
package com.elravo.ic.sec;

import com.elravo.fzmobile.fzsecurity.KeyValuePair;

import java.util.Comparator;

class NameComparator implements Comparator<KeyValuePair> {
	final SortPairsStep owner;

	NameComparator(SortPairsStep owner) {
		super();
		this.owner = owner;
	}

	public int compareNames(final KeyValuePair left, final KeyValuePair right) {
		// A null pair or null name makes this throw NullPointerException.
		return left.getName().compareTo(right.getName());
	}

	@Override
	public int compare(KeyValuePair left, KeyValuePair right) {
		return compareNames(left, right);
	}
}
