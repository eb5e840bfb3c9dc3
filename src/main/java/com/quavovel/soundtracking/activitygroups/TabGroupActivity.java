/*
 * Runs a stack of child activities inside one tab and shows only the top child's window as this
 * activity's content. startChildActivity pushes a child under a unique id and records its id and
 * window in two parallel lists. finishFromChild pops the top child and shows the window below it
 * again, and finishing the last child finishes the group itself. Back, menu preparation and menu
 * selection all go to the top child. Activity results go to the activity manager's current child,
 * or to the static current activity when there is none. Subclasses call super.onCreate before
 * pushing their first child.
 */
package com.quavovel.soundtracking.activitygroups;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.quavovel.soundtracking.TabbableActivity;

import java.util.ArrayList;
import java.util.UUID;

public class TabGroupActivity extends ActivityGroup
{
	static final String TAG="TabGroupActivity";

	/**
	 * Ids of the started children, oldest first. Index i here matches index i in mWindows.
	 */
	private ArrayList<String> mIdList;
	ArrayList<Activity> mActs = new ArrayList<Activity>();
	ArrayList<Window> mWindows;
	/**
	 * Receives results when the activity manager reports no current child. onActivityResult casts
	 * it to TabbableActivity.
	 */
	public static Activity current = null;

	@SuppressWarnings("deprecation")
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
		Intent data)
	{

		super.onActivityResult(requestCode, resultCode, data);

		// The result is handed to the child's onResult, so the current child is cast to
		// TabbableActivity.
		TabbableActivity currentAct = (TabbableActivity) getLocalActivityManager().getCurrentActivity();
		Log.d(TAG, "onActivityResult:" + requestCode + " currentAct:" + currentAct);


		//Check to see if current is left over from a non-TabbableActivity background operation
		if(currentAct==null && current!=null)
			currentAct = (TabbableActivity) current;

		//If current is still null, then we have a problem!
		currentAct.onResult(data, requestCode, resultCode);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The lists are created only if absent, so a subclass that starts a child right after this
		// call has somewhere to record it.
		if (mIdList == null)
		{
			mIdList = new ArrayList<String>();
		}
		if (mWindows == null)
		{
			mWindows = new ArrayList<Window>();
		}

	}

	/**
	 * This is called when a child activity of this one calls its finish method.
	 * This implementation calls {@link LocalActivityManager#destroyActivity} on
	 * the child activity and shows the window of the previous child again.
	 *
	 * @param child
	 *          The activity making the call.
	 */
	@Override
	public void finishFromChild(Activity child)
	{
		Log.d(TAG, "finishFromChild");
		LocalActivityManager manager = getLocalActivityManager();
		int index = mIdList.size() - 1;

		// With one child or none left, the group itself finishes rather than popping its root
		// screen.
		if (index < 1)
		{
			finish();
			return;
		}

		// The child is destroyed, then the same index is dropped from both lists so they stay
		// aligned. For example, with three children index 2 is removed and the window at index 1
		// is shown.
		manager.destroyActivity(mIdList.get(index), true);
		mIdList.remove(index);
		mWindows.remove(index);
		index--;

		setContentView(mWindows.get(index).getDecorView());
	}

	public void startChildActivity(String Id, Intent intent)
	{
		String action = "";
		if (intent != null && intent.getAction() != null)
		{
			action = intent.getAction();
		}

		// A random suffix gives every push its own id in the activity manager, even when the same
		// prefix and screen are used twice.
		Id = Id + UUID.randomUUID().toString();
		Log.d(TAG, "startChildActivity: [" + Id + "] action:" + action);

		Window window = getLocalActivityManager().startActivity(Id, intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));

		// A child is recorded and shown only when it produced a window; otherwise both lists stay
		// unchanged.
		if (window != null)
		{
			mIdList.add(Id);
			mWindows.add(window);
			setContentView(window.getDecorView());
		}
	}

//NOT WORKING
	public void startChildActivityForResult(Activity act, String Id, Intent intent, int requestCode)
	{
		mActs.add(act);
		act.startActivityForResult(intent, requestCode);
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back is consumed on key down and handled on key up, so one press triggers one
		// onBackPressed.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		boolean ret;
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			onBackPressed();
			ret = true;
		}
		else
			ret = super.onKeyUp(keyCode, event);

		return ret;
	}

	@Override
	public void onBackPressed()
	{

		// Back finishes the top child. Its finish reaches finishFromChild, which pops it from the
		// stack.
		int length = mIdList.size();
		if (length > 0)
		{

			Activity current = getLocalActivityManager().getActivity(mIdList.get(length - 1));
			if (current != null)
				current.finish();
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The top child builds and handles the menu, so the menu follows whichever screen is
		// showing.
		int length = mIdList.size();

		return getLocalActivityManager().getActivity(mIdList.get(length - 1)).onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item){

		int length = mIdList.size();

		return getLocalActivityManager().getActivity(mIdList.get(length - 1)).onMenuItemSelected(featureId, item);
	}
}
