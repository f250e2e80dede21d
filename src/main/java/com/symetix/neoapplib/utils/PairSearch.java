/*
 * Returns the value of the first Pair in the list whose key equals the search object, or null;
 * every element must be a Pair.
 */
package com.symetix.neoapplib.utils;

import java.util.List;

public class PairSearch {
	public static final Object search(final List<?> arr, final Object search) {
		final int l = arr.size();
		for (int i = 0; i < l; i += 1) {
			final Pair<?, ?> p = (Pair<?, ?>) arr.get(i);
			if (p.key.equals(search))
				return p.value;
		}
		return null;
	}
}
