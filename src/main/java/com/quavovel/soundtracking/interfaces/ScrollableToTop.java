/*
 * Contract for a component that can bring its scrolled content back to the top.
 */
package com.quavovel.soundtracking.interfaces;

public interface ScrollableToTop {
	void scrollToTop();
}
