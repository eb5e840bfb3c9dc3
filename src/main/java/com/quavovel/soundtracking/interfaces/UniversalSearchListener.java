/*
 * Adds username and hashtag selection events to the fragment-created callback contract.
 */
package com.quavovel.soundtracking.interfaces;

public interface UniversalSearchListener extends FragmentCallbacks {
    void onUserSelected(String username);
    void onHashtagSelected(String hashtag);
}
