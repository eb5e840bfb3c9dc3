/*
 * Contract for a component that runs a search for a given query string.
 */
package com.quavovel.soundtracking.interfaces;

public interface Searchable {
	void doSearch(String query);
}
