package com.quavovel.soundtracking.search;

import android.content.SearchRecentSuggestionsProvider;

/**
 * Recent searches: UniversalSearchActivity saves picked hashtags here and SettingsActivity clears
 * them, both with this authority and the queries-only mode.
 */
public class STSuggestionProvider extends SearchRecentSuggestionsProvider {
	public STSuggestionProvider() {
		setupSuggestions("com.quavovel.soundtracking.search.STSuggestionProvider", DATABASE_MODE_QUERIES);
	}
}
