package com.elravo.fzmobile.common;

/**
 * A holder of one value that can be shared and changed in place.
 */
public final class Mutable<T> {
	/**
	 * volatile makes a set on one thread visible to a later get on another. A get followed by a
	 * set is not atomic.
	 */
	private volatile T value;

	public Mutable(T value) {
		this.value = value;
	}

	public T get() {
		return value;
	}

	public void set(T value) {
		this.value = value;
	}
}
