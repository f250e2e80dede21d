/*
 * Public key-value holder with a linear lookup over a list of pairs.
 */
package com.symetix.neoapplib.utils;

import java.util.List;

public class Pair<K, V> {
	public K key;
	public V value;

	public Pair(K key, V value) {
		this.key = key;
		this.value = value;
	}

	public final V search(final List<Pair<K, V>> arr, final K search) {
		final int l = arr.size();
		for (int i = 0; i < l; i += 1) {
			final Pair<K, V> p = arr.get(i);
			// Matches by reference (==), not equals; no match returns null.
			if (p.key == search)
				return p.value;
		}
		return null;
	}
}
