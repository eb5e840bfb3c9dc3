/*
 * Contract for a component that reports when its fragment has been created.
 */
package com.quavovel.soundtracking.interfaces;

public interface FragmentCallbacks {
	void onFragmentCreated();
}
