/*
 * Concatenates slot 4's pairs as name=value with no separator, then appends slot 0 and stores the
 * whole back in slot 0.
 */
package com.elravo.ic.sec;

import com.elravo.fzmobile.fzsecurity.KeyValuePair;

import java.text.MessageFormat;
import java.util.List;

public class QueryStringStep extends SecureStep {
	
	@Override
	public void apply() {		
		final StringBuilder sb = new StringBuilder();
		for (KeyValuePair p : (List<KeyValuePair>)SecureContext.slots[4]) {		
			sb.append(MessageFormat.format("{0}={1}", p.getName(), p.getValue()));
		}
		// For example, pairs a=1 and b=2 with slot 0 "x" give "a=1b=2x".
		sb.append(SecureContext.slots[0]);
		SecureContext.slots[0] = sb.toString();
	}

	@Override
	protected Integer priority() {
		return 39;
	}
	
}
