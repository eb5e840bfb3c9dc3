/*
 * Runs a song search screen whose results lead to a new post built in CreatePostActivity. Typed
 * text is searched automatically by a repeating Timer that restartTimer resets on every edit, or
 * at once from the button, the keyboard search action or an autocomplete pick. Every path goes
 * through doSearch into populateSongs, which swaps in a fresh SongSearchAdapter. Tapping a song
 * saves the last automatic query to the persisted search history, then forwards the song and any
 * nudge or new-post extras. The timer is cancelled in onPause and rebuilt in onResume.
 */
package com.quavovel.soundtracking.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.adapters.SongSearchAdapter;
import com.quavovel.soundtracking.io.MusicAPIRequest;
import com.quavovel.soundtracking.io.Persist;
import com.quavovel.soundtracking.io.STRequest;
import com.quavovel.soundtracking.io.STResponse;
import com.quavovel.soundtracking.models.v2.NewPostUrl;
import com.quavovel.soundtracking.models.v2.Song;
import com.quavovel.soundtracking.models.v2.api_response.SongSearchResponse;
import com.quavovel.soundtracking.models.v2.user.User;
import com.quavovel.soundtracking.util.Instrumentation;
import com.quavovel.soundtracking.util.Logger;
import com.quavovel.soundtracking.util.callbacks.OnLoadCircleImage;
import com.quavovel.soundtracking.util.viewutils.ViewUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;

public class SongSearchActivity extends STPlayerActivity {
	public static final String TAG = "SongSearchActivity";
	/**
	 * Minimum gap between two checks that clear whitespace-only text in afterTextChanged.
	 */
	protected static final long TEXT_ENTRY_DELAY_MS = 350;

	private ListView mListView;
	private SongSearchAdapter songsAdapter;
	private AutoCompleteTextView txtSearch;

	private Button btnSearch;

	/**
	 * Starts at 0, so the first edit always passes the 350 ms gap check.
	 */
	private long lastTimeTextChanged;
	/**
	 * Text of the last automatic search; Timer_Tick compares against it so an unchanged query is
	 * not searched again.
	 */
	private String last_search = "";

	private Timer searchTimer;
	private Runnable updateList;
	private Runnable Timer_Tick;

	private SongSearchResponse mSongSearchResponse;
	private List<String> adapterList;
	private JSONArray previousSearchesJson;
	private String musicScanArtistName;
	private String musicScanTrackName;
	private boolean searchFromMusicScanner = false;
	private View mLayoutPromptRoot;
	private User mNudgeUser;

	private NewPostUrl mNewPostUrl;

	private ImageLoader mImageLoader;
	private TextView mTxtIntro;
	private ImageView mImgProfilePic;

	public SongSearchActivity() {
		// Posted to the UI thread by the TimerTask every 1250 ms; searches only when the text is
		// non-empty and differs from last_search, then records it and moves the cursor to the end.
		Timer_Tick = new Runnable() {
			public void run() {
				if (textHasChanged()) {
					if (txtSearch.getText().toString().length() > 0) {
						doSearch(txtSearch.getText().toString());
						last_search = txtSearch.getText().toString();
						txtSearch.setSelection(txtSearch.getText().length());
					}
				}
			}
		};
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		stopProgress();
		setContentView(R.layout.song_search);
		initUI();
		initViewUtils();

		mSongSearchResponse = new SongSearchResponse();

		// Must follow initUI, because it attaches the history adapter to txtSearch.
		populateAutoComplete();

		// Set before the prompt branch below, because displayPromptLayout uses it to load the
		// nudge user's picture.
		mImageLoader = ImageLoader.getInstance();

		if (getIntent().hasExtra("from_music_scanner")) {
			searchFromMusicScanner = true;
			musicScanArtistName = getIntent().getExtras().getString("artist_name");
			musicScanTrackName = getIntent().getExtras().getString("track_name");
		}
		if (getIntent().hasExtra("search_params")) {
			String searchParam = getIntent().getStringExtra("search_params");
			txtSearch.setText(searchParam);
		}

		if (getIntent().hasExtra("com.quavovel.soundtracking.nudge_USER")) {
			mNudgeUser = getIntent().getParcelableExtra("com.quavovel.soundtracking.nudge_USER");
			// A user with a username can be shown at once; otherwise the profile is fetched and
			// the prompt appears only when the response body has no "error" text.
			if (mNudgeUser.username != null) {
				displayPromptLayout();
			} else {
				STRequest.getUserProfile(SongSearchActivity.this, mNudgeUser.id, new STRequest.OnFinishListener() {
					@Override
					public void onFinish(STResponse resp) {
						if (!resp.body.contains("error")) {
							if (mNudgeUser == null) mNudgeUser = new User();
							mNudgeUser = User.getFromJson(resp.body);
							displayPromptLayout();
						}
					}
				}).execute();
			}
		} else if (getIntent().hasExtra("com.quavovel.soundtracking.EXTRA_NEW_POST_URL")) {
			mNewPostUrl = getIntent().getParcelableExtra("com.quavovel.soundtracking.EXTRA_NEW_POST_URL");
			displayPromptLayout();
		}
	}

	/**
	 * Sets up the layout that prompts the user what the activity is used for,
	 * who it relates to... etc.
	 */
	private void displayPromptLayout() {
		// Nudge mode shows text chosen by the nudge type plus the user's avatar; otherwise the
		// new-post prompt text is shown and the avatar views are hidden. Tapping the prompt hides
		// it.
		mTxtIntro = (TextView) findViewById(R.id.txt_intro);
		mImgProfilePic = (ImageView) findViewById(R.id.img_notif_action_profile);
		mLayoutPromptRoot = findViewById(R.id.layout_nudge_root);
		mLayoutPromptRoot.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				v.setVisibility(View.GONE);
			}
		});

		if (mNudgeUser != null) {
			if (getIntent().hasExtra("com.quavovel.soundtracking.action.NUDGE_TYPE_REQUEST")) {
				mTxtIntro.setText(String.format(getString(R.string.wants_to_know_what_you_re_listening_to_lately), mNudgeUser.username));
			} else if (getIntent().hasExtra("com.quavovel.soundtracking.action.NUDGE_TYPE_SEND")) {
				mTxtIntro.setText(String.format(getString(R.string.search_for_song_to_dedicate), mNudgeUser.username));
			}
			mImageLoader.displayImage(mNudgeUser.profile_image_urls.small, mImgProfilePic, new OnLoadCircleImage());
		} else {
			findViewById(R.id.img_bg_circle).setVisibility(View.GONE);
			mImgProfilePic.setVisibility(View.GONE);
			mTxtIntro.setText(mNewPostUrl.prompt);
		}
		mLayoutPromptRoot.setVisibility(View.VISIBLE);
	}

	@Override
	public void onResume() {
		getSupportActionBar().setTitle(getString(R.string.song_search));
		// Recreates the timer and updateList before updateList is posted, so the posted Runnable
		// is never null here.
		restartTimer();
		runOnUiThread(updateList);
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops automatic searches while paused; onResume starts a new Timer.
		searchTimer.cancel();
		if (songsAdapter != null) {
			songsAdapter.clearAllPlaying();
		}
	}

	public void initUI() {
		mListView = (ListView) findViewById(R.id.song_search_song_list);

		btnSearch = (Button) findViewById(R.id.song_search_btn_search);
		btnSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Instrumentation.fireSimple("user drilled down song search");

				// Searches the current text directly; last_search is not updated on this path.
				doSearch(txtSearch.getText().toString());

				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		});

		txtSearch = (AutoCompleteTextView) findViewById(R.id.song_search_txt);
		txtSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View view, boolean isFocused) {
				if (isFocused) {
					btnSearch.setVisibility(View.VISIBLE);
				} else {
					btnSearch.setVisibility(View.GONE);
				}
			}
		});
		txtSearch.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				btnSearch.setEnabled(true);
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
				restartTimer();

				// Disables the button for empty text or text made only of whitespace; e.g. "  "
				// matches \s+ and not \S+, so it is disabled.
				if (s.length() == 0 || (s.toString().matches("\\s+") && !s.toString().matches("\\S+"))) {
					btnSearch.setEnabled(false);
				} else {
					btnSearch.setEnabled(true);
				}

				// Clear whitespace-only input, at most once per TEXT_ENTRY_DELAY_MS
				long currentTime = System.currentTimeMillis();
				if (currentTime - lastTimeTextChanged > TEXT_ENTRY_DELAY_MS) {
					if (txtSearch.getText().toString().matches("\\s+")) {
						// Setting text here fires afterTextChanged again, which restarts the timer
						// and disables the button for the empty text.
						txtSearch.setText("");
					}
					lastTimeTextChanged = currentTime;
				}
			}
		});
		txtSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean isFocused) {
				try {
					if (isFocused) {
						btnSearch.setVisibility(View.VISIBLE);
						if (!txtSearch.isPopupShowing()) {
						}
					} else {
						btnSearch.setVisibility(View.GONE);
					}
				} catch (RuntimeException e) {
				}
			}
		});
		txtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				// Same emptiness test as the button; invalid input only shows a centered toast.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					if ((v.getText().length() == 0) || (v.getText().toString().matches("\\s+") && !v.getText().toString().matches("\\S+"))) {
						Toast t = Toast.makeText(SongSearchActivity.this, getResources().getString(R.string.error_invalid_artist), Toast.LENGTH_LONG);
						t.setGravity(Gravity.CENTER_VERTICAL, 0, -50);
						t.show();
					} else {
						doSearch(v.getText().toString());
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					}
				}
				// Returning false leaves the action unconsumed, so default editor handling still
				// runs.
				return false;
			}
		});
		txtSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> av, View v, int position, long id) {
				// Rows of the autocomplete list use artist_search_list_item, so the text is read
				// from its artist name view.
				TextView artistTextView = (TextView) v.findViewById(R.id.txt_artist_name);
				String item = artistTextView.getText().toString();
				doSearch(item);
			}
		});
	}

	/**
	 * Starts the given activity, or returns it as result when changing song,
	 * and closes the list from which user is selecting songs.
	 */
	public void storeQueryAndFinish(Intent i) {

		// With a REQUEST_CODE extra the result is set only when it equals CHANGING_SONG; any other
		// code finishes with no result set. Without the extra the intent is started as a new
		// activity.
		if (getIntent().hasExtra("com.quavovel.soundtracking.REQUEST_CODE")) {
			Logger.i(TAG, "Intent had extra REQUEST_CODE");
			if (getIntent().getStringExtra("com.quavovel.soundtracking.REQUEST_CODE").equals(
					"com.quavovel.soundtracking.actions.CHANGING_SONG")) {
				Logger.i(TAG, "We are changing song");
				setResult(RESULT_OK, i);
			}
		} else {
			startActivity(i);
		}

		finish();
	}

	private void doSearch(String query) {
		// The progress indicator is stopped in the response callback, which also closes the
		// autocomplete dropdown before the list is rebuilt.
		initProgress();

		Logger.e(TAG, "MusicAPIRequest");
		MusicAPIRequest.songSearch(this, query, new STRequest.OnFinishListener() {

			@Override
			public void onFinish(STResponse resp) {
				stopProgress();
				txtSearch.dismissDropDown();
				populateSongs(resp.body);
			}
		}).execute();
	}

	public void populateSongs(String songsJSON) {
		// A fresh response object per search, so songs from an earlier query never mix in.
		mSongSearchResponse = new SongSearchResponse();
		mSongSearchResponse.getFromJson(songsJSON);

		if (mSongSearchResponse.songs != null && mSongSearchResponse.songs.size() > 0) {

			if (mLayoutPromptRoot != null) {
				mLayoutPromptRoot.setVisibility(View.GONE);
			}
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
					// Only queries from automatic searches reach the history, since last_search is
					// set only by Timer_Tick.
					if (songsAdapter != null && songsAdapter.getCount() > 0) {
						try {
							if (last_search.length() > 0) {
								addToPreviousSearches(last_search);
							}
						} catch (JSONException e1) {
							e1.printStackTrace();
						}

						// Stops the adapter's preview playback before leaving the screen.
						songsAdapter.TIMER_PAUSED = true;
						songsAdapter.playbackProgress.cancel();
						Song song = songsAdapter.getItem(pos);

						Instrumentation.fireSimple("user selected a song");
						Instrumentation.MUSIC_SOURCE = "song search";

						Intent i = new Intent(SongSearchActivity.this, CreatePostActivity.class);
						i.putExtra("com.quavovel.soundtracking.models.SONG", song);
						// Only one nudge or new-post extra is forwarded, checked in this order;
						// the nudge user and request ID are added on their own.
						if (getIntent().hasExtra("com.quavovel.soundtracking.action.NUDGE_TYPE_REQUEST")) {
							i.putExtra("com.quavovel.soundtracking.action.NUDGE_TYPE_REQUEST", true);
						} else if (getIntent().hasExtra("com.quavovel.soundtracking.action.NUDGE_TYPE_SEND")) {
							i.putExtra("com.quavovel.soundtracking.action.NUDGE_TYPE_SEND", true);
						} else if (getIntent().hasExtra("com.quavovel.soundtracking.EXTRA_NEW_POST_URL")) {
							i.putExtra("com.quavovel.soundtracking.EXTRA_NEW_POST_URL", mNewPostUrl);
						}
						if (mNudgeUser != null) {
							i.putExtra("com.quavovel.soundtracking.nudge_USER", mNudgeUser);
						}

						if (getIntent().getExtras() != null) {
							if (getIntent().getExtras().containsKey("com.quavovel.soundtracking.NUDGE_REQUEST_ID")) {
								i.putExtra("com.quavovel.soundtracking.NUDGE_REQUEST_ID", getIntent().getExtras().getString("com.quavovel.soundtracking.NUDGE_REQUEST_ID"));
							}
						}

						storeQueryAndFinish(i);
					}
				}
			});

			// A new adapter on each successful search replaces the previous results.
			songsAdapter = new SongSearchAdapter(this, mSongSearchResponse);
			mListView.setAdapter(songsAdapter);

			runOnUiThread(updateList);
			txtSearch.dismissDropDown();

		} else {
			Logger.e(TAG, "Songs size = 0");
			// With no results, a scanner launch offers to post the scanned track and artist as a
			// bare Song; otherwise nothing is shown.
			if (searchFromMusicScanner) {
				AlertDialog.Builder builder = new AlertDialog.Builder(SongSearchActivity.this);
				builder.setMessage(getString(R.string.want_to_post_song));
				builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(SongSearchActivity.this, CreatePostActivity.class);
						Song song = new Song();
						song.name = musicScanTrackName;
						song.artist_display_name = musicScanArtistName;

						intent.putExtra("com.quavovel.soundtracking.models.SONG", song);
						startActivity(intent);

						dialog.dismiss();
						SongSearchActivity.this.finish();
					}
				});
				builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				// Exceptions from showing the dialog are caught and only printed.
				try {
					builder.create().show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void populateAutoComplete() {
		adapterList = new ArrayList<String>();

		// History is stored as a JSON array string; the search_params extra is read in its place
		// when nothing is stored yet.
		String previousArtists = Persist.getString(this, "com.quavovel.soundtracking.PREVIOUS_ARTIST_SEARCHES");
		if (previousArtists == null) {
			previousArtists = getIntent().getExtras().getString("search_params");
		}
		if (previousArtists.length() > 0) {
			Logger.d(TAG, "Found string in preferences" + previousArtists);
			try {
				// Non-JSON text throws here and leaves the history adapter unset.
				previousSearchesJson = new JSONArray(previousArtists);
				for (int i = 0; i < previousSearchesJson.length(); i++) {
					adapterList.add(previousSearchesJson.getString(i));
				}
				if (!adapterList.isEmpty()) {
					Logger.d(TAG, "Found " + adapterList.size() + " previous searches from JSONArray: " + previousSearchesJson.toString());
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.artist_search_list_item, adapterList);
					txtSearch.setAdapter(adapter);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			Logger.e(TAG, "Didn't find any previous searches");
		}
	}

	private void addToPreviousSearches(String artist) throws JSONException {
		if (previousSearchesJson != null) {
			// Skip duplicates, and stop at an empty entry
			for (int i = 0; i < previousSearchesJson.length(); i++) {
				Logger.d(TAG, "Previous search contains: " + previousSearchesJson.getString(i));
				if (previousSearchesJson.getString(i).toLowerCase().equals(artist.toLowerCase())) {
					Logger.e(TAG, "Duplicate search term " + artist + " in array " + previousSearchesJson.toString());
					return;
				} else if (previousSearchesJson.getString(i).length() == 0) {
					return;
				}
			}
		} else {
			Logger.e(TAG, "Created new JSONArray for artist: " + artist);
			previousSearchesJson = new JSONArray();
		}

		// Newest term goes first; the array is rebuilt from adapterList so order follows the list.
		adapterList.add(0, artist);

		previousSearchesJson = new JSONArray();
		for (int i = 0; i < adapterList.size(); i++) {
			// Limit to 50 most recent searches
			if (i < 50) {
				previousSearchesJson.put(adapterList.get(i));
			}
		}

		Persist.setString(this, "com.quavovel.soundtracking.PREVIOUS_ARTIST_SEARCHES", previousSearchesJson.toString());
		Logger.d(TAG, "Appending " + artist + " to JSONArray " + previousSearchesJson.toString());
	}

	public Boolean textHasChanged() {
		if (!last_search.equals(txtSearch.getText().toString())) {
			return true;
		} else {
			return false;
		}
	}

	private void restartTimer() {
		// Each edit calls this, so the first tick comes 1250 ms after the last edit: typing keeps
		// pushing the automatic search back.
		if (searchTimer != null) {
			searchTimer.cancel();
		}

		searchTimer = new Timer();
		searchTimer.schedule(new TimerTask() {

			public void run() {
				runOnUiThread(Timer_Tick);
			}
		}, 1250, 1250);

		// Re-created on each restart; posted from onResume and populateSongs to refresh the
		// current adapter.
		updateList = new Runnable() {
			public void run() {
				if (songsAdapter != null) {
					songsAdapter.notifyDataSetChanged();
				}
			}
		};
	}

	@Override
	public void initViewUtils() {
		// Fits the layout below the action bar and the song list above the soft button bar.
		ViewUtils viewUtils = new ViewUtils(this);
		viewUtils.fitLayoutBelowActionBar();
		viewUtils.fitLayoutBelowSoftButtonBar(mListView);
	}
}
