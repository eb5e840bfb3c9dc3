// Replacement of the pull-to-refresh library's Options; the indicator here is always a thin bar, so there is nothing to minimize.
package uk.co.senab.actionbarpulltorefresh.library;

public class Options {

	public static Builder create() {
		return new Builder();
	}

	public static class Builder {

		public Builder minimize(int delayMillis) {
			return this;
		}

		public Options build() {
			return new Options();
		}
	}
}
