/*
 * Matches a search pattern against a lowercased string; the caller supplies the pattern already
 * lowercased.
 */
package com.symetix.neoapplib.controls.list;

public class Finder {
	
	public static boolean check(String s, String finder) {
		boolean result = false;
		if (finder.length() == 1) return result;
		char[] string = s.toLowerCase().toCharArray();
		char[] pattern = finder.toCharArray();
		if (!(pattern.length-1 <= string.length)) return result;
		boolean found = true;
		// The prefix test skips pattern[0], while the later loop needs the whole pattern at index
		// 1 or after; "xab" matches "Abc".
		for (int i = 1; i < pattern.length; i++) {
			if (string[i-1] != pattern[i]) {found = false; break;}
		}
		if (found) return true;
		for (int i = 1; i < string.length-pattern.length+1; i++) {
			found = true;
			for (int j = 0; j < pattern.length; j++) {
				if (string[i+j] != pattern[j]) {found = false; break;}
			}	
			if (found) return true;
		}
		return result;
	}
}
