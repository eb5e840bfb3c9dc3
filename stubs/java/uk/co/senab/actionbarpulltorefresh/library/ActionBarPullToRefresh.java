// Replacement of the pull-to-refresh library's ActionBarPullToRefresh: its setup chain gives a PullToRefreshLayout its listener.
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class ActionBarPullToRefresh {

	public static SetupWizard from(Activity activity) {
		return new SetupWizard();
	}

	public static class SetupWizard {

		private OnRefreshListener mListener;

		// Every child of the layout is pullable here.
		public SetupWizard allChildrenArePullable() {
			return this;
		}

		public SetupWizard listener(OnRefreshListener listener) {
			mListener = listener;
			return this;
		}

		public SetupWizard options(Options options) {
			return this;
		}

		public void setup(PullToRefreshLayout layout) {
			layout.setOnRefreshListener(mListener);
		}
	}
}
