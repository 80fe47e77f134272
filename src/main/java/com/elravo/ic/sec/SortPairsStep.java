/*
 * Sorts slot 4's pair list in place by name.
 */
package com.elravo.ic.sec;

import com.elravo.fzmobile.fzsecurity.KeyValuePair;

import java.util.Collections;
import java.util.List;

public class SortPairsStep extends SecureStep {
	
	@Override
	public void apply() {	
		// Collections.sort is stable, so pairs with equal names keep their existing order.
		Collections.sort((List<KeyValuePair>)SecureContext.slots[4], new NameComparator(this));		
	}

	@Override
	protected Integer priority() {
		return 72;
	}
	
}
