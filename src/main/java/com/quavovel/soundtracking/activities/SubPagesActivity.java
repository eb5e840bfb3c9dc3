/*
 * Hosts a stack of fragments in one container, opened from a Class passed in the "class" intent
 * extra at launch or in later intents. mFragmentStack mirrors the FragmentManager by holding each
 * shown fragment's class name; the first fragment is not put on the back stack, so it stays as the
 * root. The name list is saved and restored with instance state, back presses trim it, and
 * activity results go to the fragment whose name is on top.
 */
package com.quavovel.soundtracking.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.fragments.STFragment;

import java.util.ArrayList;

/**
 * Replace and Manipulate all Pages among. The logic used here is based on
 * Stack.
 * 
 */
public class SubPagesActivity<T> extends STActivity {
	public static final String TAG = "SubPagesActivity";
	private FragmentManager mFragmentManager;

	protected ArrayList<String> mFragmentStack;
	private long mLastBackPressedTimes = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_sub_pages);

		mFragmentStack = new ArrayList<String>();
		// The saved name list replaces the empty one so it stays aligned with the fragments the
		// FragmentManager restores.
		if (savedInstanceState != null) {
			ArrayList<String> restoredStack = savedInstanceState.getStringArrayList("fragment_stack");
			if (restoredStack != null)
				mFragmentStack = restoredStack;
		}

		mFragmentManager = getSupportFragmentManager();

		@SuppressWarnings("unchecked")
		Class<T> clz = (Class<T>) getIntent().getSerializableExtra("class");

		// Only on a fresh start; after recreation the FragmentManager has already restored the
		// fragments.
		if (clz != null && savedInstanceState == null)
			addFragment(clz, getIntent().getExtras());
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putStringArrayList("fragment_stack", mFragmentStack);
	}

	@Override
	protected void onDestroy() {
		mFragmentManager = null;
		mFragmentStack = null;
		super.onDestroy();
	}

	public void addFragment(Class<T> clz, Bundle bundle) {
		FragmentTransaction ft = mFragmentManager.beginTransaction();
		Fragment fragment = Fragment.instantiate(this, clz.getName(), bundle);
		String fragment_name = fragment.getClass().getName();
		ft.replace(R.id.container, fragment, fragment_name);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		// The root goes in without a back stack entry; each later fragment is pushed under its
		// class name.
		if (mFragmentStack.size() > 0)
			ft.addToBackStack(fragment_name);
		mFragmentStack.add(fragment_name);
		ft.commitAllowingStateLoss();
	}

	public void finishTopFragment() {
		int lastFragmentPosition = mFragmentStack.size() - 1;

		if (lastFragmentPosition >= 0) {
			String lastFragmentTag = mFragmentStack.get(lastFragmentPosition);
			// Inclusive pop removes the entry with this name along with any entries above it.
			mFragmentManager.popBackStack(lastFragmentTag,
					FragmentManager.POP_BACK_STACK_INCLUSIVE);
			mFragmentStack.remove(lastFragmentPosition);
		}
	}

	public void finishFragmentAndPopBackStack() {
		// Pops one transaction and drops its tag; the root fragment is not on the back stack.
		mFragmentManager.popBackStack();
		if (mFragmentStack.size() > 1)
			mFragmentStack.remove(mFragmentStack.size() - 1);
	}

	@Override
	public void onBackPressed() {
		long currentTime = System.currentTimeMillis();
		long timeLapse = currentTime - mLastBackPressedTimes;
		mLastBackPressedTimes = currentTime;
		// A press within 200 ms of the previous one is ignored, e.g. at 1000 ms and 1150 ms; the
		// time is updated even then, so a fast series stays ignored.
		if (timeLapse >= 200) {
			int lastFragmentPosition = mFragmentStack.size() - 1;

			// The root name is kept; super either pops one back stack entry or finishes the
			// activity.
			if (lastFragmentPosition > 0) {
				mFragmentStack.remove(lastFragmentPosition);
			}

			super.onBackPressed();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {

		@SuppressWarnings("unchecked")
		Class<T> clz = (Class<T>) intent.getSerializableExtra("class");

		// A new intent pushes another fragment onto the existing stack.
		if (clz != null)
			addFragment(clz, intent.getExtras());

		super.onNewIntent(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		int lastFragmentPosition = mFragmentStack.size() - 1;
		// The top name finds the current fragment, which receives the result through
		// STFragment.onResult.
		String lastFragmentTag = mFragmentStack.get(lastFragmentPosition);
		STFragment fragment = (STFragment) mFragmentManager
				.findFragmentByTag(lastFragmentTag);
		fragment.onResult(intent, requestCode, resultCode);
		super.onActivityResult(requestCode, resultCode, intent);
	}
}
