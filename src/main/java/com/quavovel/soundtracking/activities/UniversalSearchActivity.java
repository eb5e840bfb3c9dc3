/*
 * Hosts a single hashtag search fragment and feeds it queries from the action bar search box and
 * from incoming search or view intents. Every query goes through doSearch, which drops empty text
 * and repeats of the last query, copies the text into the search view and forwards it to the
 * fragment. ACTION_SEARCH intents are handled only after the fragment reports itself created
 * through onFragmentCreated, which then replays the current intent; ACTION_VIEW intents are
 * handled whenever they arrive. Hashtags the user picks are stored as recent search suggestions.
 */
package com.quavovel.soundtracking.activities;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.fragments.HashtagSearchFragment;
import com.quavovel.soundtracking.interfaces.UniversalSearchListener;
import com.quavovel.soundtracking.util.Instrumentation;
import com.quavovel.soundtracking.util.Logger;

public class UniversalSearchActivity extends STActivity implements UniversalSearchListener
{
    public static final String TAG = "UniversalSearchActivity";

    /**
     * Last query passed to the fragment; used to skip repeated searches and to restore the search
     * box text when the options menu is built after a search has already run.
     */
    private String mPreviousSearchText;

    private SearchView mSearchView;
    /**
     * Until onFragmentCreated sets this, handleIntent ignores ACTION_SEARCH intents, so a launch
     * search intent waits until the fragment can accept it.
     */
    private boolean mIsFragmentsCreated = false;

    private HashtagSearchFragment mHashtagSearchFragment;

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.universal_search);
        initFragment();
        
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME|ActionBar.DISPLAY_SHOW_TITLE);
    }

    private void initFragment()
    {
        FragmentManager fragmentManager = getSupportFragmentManager();

        // The fragment receives this activity, which implements UniversalSearchListener; its
        // onFragmentCreated and onHashtagSelected callbacks lead back here.
        mHashtagSearchFragment = new HashtagSearchFragment(this);

        FragmentTransaction transaction = fragmentManager.beginTransaction();

        transaction.replace(R.id.universal_search_holder, mHashtagSearchFragment);

        transaction.commit();
    }

    @Override protected void onResume() {
    	getSupportActionBar().setTitle(getString(R.string.search));
    	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    	super.onResume();
    }
    
    private void doSearch(String search)
    {
        // Example: "rock" followed by "rock" from a second source searches only once, and a null
        // or empty query does nothing.
        if (!TextUtils.isEmpty(search) && (mPreviousSearchText == null || !mPreviousSearchText.equals(search)))
        {
            mPreviousSearchText = search;

            // The search view exists only after onCreateOptionsMenu; if a search runs first, that
            // method applies mPreviousSearchText instead.
            if (mSearchView != null)
            {
                mSearchView.setQuery(mPreviousSearchText, false);
            }

            mHashtagSearchFragment.doSearch(search);
        }
    }

    @Override public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.search_menu_action_bar, menu);

        SearchManager searchManager = (SearchManager)getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchItem = menu.findItem(R.id.item_search);
        mSearchView = (SearchView)searchItem.getActionView();
        // Binds the view to this activity's searchable configuration, so a submitted query is
        // delivered as a search intent for this component.
        mSearchView.setSearchableInfo(searchManager.getSearchableInfo(this.getComponentName()));
        mSearchView.setIconifiedByDefault(false);

        if (mPreviousSearchText != null)
        {
            mSearchView.setQuery(mPreviousSearchText, false);
        }

        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override public boolean onQueryTextSubmit(String s)
            {
                // Returning false leaves the submit to the search view's default handling.
                return false;
            }

            @Override public boolean onQueryTextChange(String s)
            {
                Logger.w(TAG, "onQueryTextChange");

                // Searches on each text change; clearing the box does not reset
                // mPreviousSearchText or the results.
                if (!TextUtils.isEmpty(s))
                {
                    doSearch(s);
                }
                return false;
            }
        });

        return true;
    }

    @Override protected void onNewIntent(Intent intent)
    {
        // Replaces the stored intent so a later getIntent, such as the one in onFragmentCreated,
        // sees the newest search.
        setIntent(intent);
        handleIntent(intent);
    	Instrumentation.fireSimple("search for a different hashtag");
    }

    private void handleIntent(Intent intent)
    {
        if (Intent.ACTION_SEARCH.equals(intent.getAction()) && mIsFragmentsCreated)
        {
            String query = intent.getStringExtra(SearchManager.QUERY);

            doSearch(query);
        }
        else if (Intent.ACTION_VIEW.equals(intent.getAction()))
        {
    		String query = intent.getStringExtra(SearchManager.QUERY);

    		Logger.e(TAG,intent.getAction().toString());
    		
            doSearch(query);
        }
    }

    @Override public void onFragmentCreated()
    {
        mIsFragmentsCreated = true;
        // Replays the intent that started the activity, whose ACTION_SEARCH was skipped while the
        // fragment was not ready.
        handleIntent(getIntent());
    }

    @Override public void onHashtagSelected(String hashtag)
    {
        Logger.w(TAG, "onHashtagSelected: " + hashtag);

        // Writes the chosen hashtag to the named suggestion provider so it can be offered as a
        // recent search.
        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this, "com.quavovel.soundtracking.search.STSuggestionProvider", 1);
        suggestions.saveRecentQuery(hashtag, null);
    }

    @Override public void onUserSelected(String userId)
    {
    }
}
