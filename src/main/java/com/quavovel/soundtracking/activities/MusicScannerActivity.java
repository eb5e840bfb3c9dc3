/*
 * Shows the device's music list and a "now playing" panel, and turns a chosen track into a lookup
 * whose result opens post creation or song search. The list comes from two cursor loaders run one
 * after the other: the first source's cursor is held until the second finishes, and the adapter
 * keeps whichever has more rows. Search text restarts the loader that won, with a LIKE filter. A
 * track can be chosen from the launch intent's extras, a shared audio stream, a list tap or a
 * panel tap. Each of these fills mTrackInfos and sets mGoToPostCreateIfPossible before calling the
 * shared lookup listener. Broadcasts and the persisted last track drive the panel through
 * setButtonState, which also reads and writes the global Constants flags.
 */
package com.quavovel.soundtracking.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.quavovel.soundtracking.Constants;
import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.adapters.MusicScannerAdapter;
import com.quavovel.soundtracking.io.MusicAPIRequest;
import com.quavovel.soundtracking.io.Persist;
import com.quavovel.soundtracking.io.STRequest;
import com.quavovel.soundtracking.io.STResponse;
import com.quavovel.soundtracking.models.v1.SongGN;
import com.quavovel.soundtracking.models.v1.TrackInfo;
import com.quavovel.soundtracking.models.v2.Song;
import com.quavovel.soundtracking.ui.STEditText;
import com.quavovel.soundtracking.ui.STTextView;
import com.quavovel.soundtracking.util.Instrumentation;
import com.quavovel.soundtracking.util.Logger;
import com.quavovel.soundtracking.util.viewutils.ViewUtils;

import org.json.JSONObject;

public class MusicScannerActivity extends STActivity implements
LoaderManager.LoaderCallbacks<Cursor>, TextWatcher {

	public static final String TAG = "MusicScannerActivity";

	/**
	 * Both are used as keys for View.setTag(int, Object) and View.getTag(int), which need
	 * application resource ids as keys.
	 */
	public static final int TAG_NOW_PLAYING_SONG_CHECKED = R.id.post_my_music;
	public static final int TAG_NOW_PLAYING_PRESSED = R.id.post_playing;

	/**
	 * These are state codes for setButtonState; DEFAULT, and any value other than the first two,
	 * falls to its default branch.
	 */
	public static final int TRACK_CHANGED_EVENT = 0;
	public static final int IDLE_EVENT = 1;
	public static final int DEFAULT = -1;

	private ListView mListView;
	private ViewGroup mLayoutPlaying;
	private STTextView mTxtSong;
	private STTextView mTxtArtist;
	private STTextView mNowPlayingHeader;
	private STEditText mEditTextFilter;
	private SimpleCursorAdapter mAdapter;

	private final int CURSOR_LOADER_GOOGLEMUSIC_ID = 12345;
	private final int CURSOR_LOADER_PHONEMUSIC_ID = 54321;
	/**
	 * Records which loader's cursor the adapter shows, so onTextChanged restarts the same source
	 * when filtering.
	 */
	private int CURRENT_CURSOR_LOADER_ID = CURSOR_LOADER_GOOGLEMUSIC_ID;
	/**
	 * This is the Bundle key that carries the filter text into onCreateLoader; its presence alone
	 * marks a filtered load.
	 */
	private final String FILTER_LOADER = "FILTER_LOADER";
	/**
	 * Holds the first loader's cursor and row count until the second loader finishes and the two
	 * can be compared.
	 */
	private Cursor gmusicCursor;
	private int gmusicCount = 0;

	/**
	 * Both are rewritten on every onCreateLoader call, so onLoadFinished sees the flag of the most
	 * recently created loader.
	 */
	private String selection = null;
	private boolean isFiltered = false;

	private TrackInfo mTrackInfos;
	private Persist.LastTrack _lastTrack;

	/**
	 * Caches the lookup result when no user choice was pending, so a later panel tap can go
	 * straight to post creation.
	 */
	private Song mSong;

	/**
	 * Set true before lookups that come from a user choice or an incoming track; the listener then
	 * opens post creation or song search at once. Both launch methods clear it.
	 */
	private boolean mGoToPostCreateIfPossible = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		stopProgress();
		setContentView(R.layout.media_scanner);
		mListView = (ListView) findViewById(R.id.music_list);
		mLayoutPlaying = (ViewGroup)findViewById(R.id.post_playing);
		mTxtArtist = (STTextView) findViewById(R.id.txt_artist_name);
		mTxtSong = (STTextView) findViewById(R.id.song_name);
		mNowPlayingHeader = (STTextView)findViewById(R.id.now_playing_header);

		mEditTextFilter = (STEditText) findViewById(R.id.music_search);
		mEditTextFilter.addTextChangedListener(this);

		// prepare loaders
		getSupportLoaderManager().initLoader(CURSOR_LOADER_GOOGLEMUSIC_ID, null, this);

		String[] uiBindFrom = { "title", "artist", "album", "album_id"};
		int[] uiBindTo = { R.id.scanner_track_name, R.id.scanner_artist_name, R.id.scanner_album_name };
		// A value of 2 is CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER; the adapter starts with no
		// cursor until a loader delivers one.
		int flags = 2;

		mAdapter = new MusicScannerAdapter(this, R.layout.music_scanner_list_item, null, uiBindFrom, uiBindTo, flags);
		mListView.setAdapter(mAdapter);

		_lastTrack = Persist.retrieveLastTrack(this);
		mTrackInfos = new TrackInfo();

		// The player sent track and artist as extras, so the lookup starts at once with the flag
		// set, so that success leads to post creation.
		if (getIntent().hasExtra("com.quavovel.soundtracking.FROM_MUSIC_PLAYER")) {
			mGoToPostCreateIfPossible = true;
			mTrackInfos.setTrack(getIntent().getExtras().getString("track_name"));
			mTrackInfos.setArtist(getIntent().getExtras().getString("artist_name"));

			SongGN song = new SongGN();
			song.setArtist(mTrackInfos.getArtist());
			song.setTrack(mTrackInfos.getTrack());
			MusicAPIRequest.getSongForArtistAndTrackAndItunesID(this, song, mOnSongSearchListener).execute();
			showModalProgress();
		}
		else if (getIntent().getAction() != null &&
				getIntent().getAction().equals(Intent.ACTION_SEND)) {

			Instrumentation.fireSimple("open soundtracking from sharing audio file");

			// A logged-out share returns here, before the receiver and the list click listener are
			// set up.
			if (!AccountsActivity.isLoggedIn(this)) { 
				Toast.makeText(this, getString(R.string.login_to_share), Toast.LENGTH_LONG).show();
				startActivity(new Intent(this, Main.class));
				finish();
				return;
			}
			else {
				Instrumentation.fireSimple("Now Playing Started");
			}

			String filePath = getIntent().getExtras().get(Intent.EXTRA_STREAM).toString();

			// A stream string shorter than 5 characters is treated as unrecognisable and no lookup
			// is sent.
			if (filePath == null || filePath.length() < 5) {
				trackRecognitionFail();
			}
			else {
				// A content URI is queried directly and a file URI is matched against MediaStore
				// paths. For any other form neither helper runs, and the lookup still goes out
				// with whatever mTrackInfos holds, as it also does after a failed match.
				if (filePath.contains("content://")) {
					getTrackFromUri(filePath);
				} else if (filePath.contains("file:/")) {
					getTrackFromFilePath(filePath);
				}

				SongGN song = new SongGN();
				song.setArtist(mTrackInfos.getArtist());
				song.setTrack(mTrackInfos.getTrack());
				MusicAPIRequest.getSongForArtistAndTrackAndItunesID(this, song, mOnSongSearchListener).execute();
				showModalProgress();				
			}
		}

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.quavovel.soundtracking.LAST_SONG_PLAYED");
		filter.addAction("com.quavovel.soundtracking.PLAYER_IDLE");
		registerReceiver(receiver, filter);

		Persist.setBoolean(this, "HIDE_TOOLTIP", true);
		final Persist.LastTrack lastPlayedTrack = Persist.retrieveLastTrack(this);
		// With no persisted track the panel shows the default state; otherwise the global idle
		// flag picks between the idle and changed states.
		if( lastPlayedTrack.artist.equals("") && lastPlayedTrack.track.equals("") ){
			setButtonState(DEFAULT);
		} else {
			if(Constants.IS_IDLE){
				setButtonState(IDLE_EVENT);
			} else {
				setButtonState(TRACK_CHANGED_EVENT);
			}
		}

		// The track and artist are read from the row's text views, not from the cursor, before the
		// same lookup path is used.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mGoToPostCreateIfPossible = true;

				mTrackInfos.setTrack(((STTextView)view.findViewById(R.id.scanner_track_name)).getText().toString());
				mTrackInfos.setArtist(((STTextView)view.findViewById(R.id.scanner_artist_name)).getText().toString());

				SongGN song = new SongGN();
				song.setArtist(mTrackInfos.getArtist());
				song.setTrack(mTrackInfos.getTrack());
				MusicAPIRequest.getSongForArtistAndTrackAndItunesID(MusicScannerActivity.this, song, mOnSongSearchListener).execute();
				showModalProgress();
			}
		});

		initViewUtils();
	};

	@Override
	protected void onResume() {
		// The title is set before super.onResume so that it is in place when the activity resumes.
		getSupportActionBar().setTitle(getString(R.string.my_music));
		super.onResume();
	}

	private void getTrackFromUri(String uri) {
		// The query uses the intent's EXTRA_STREAM again; the uri argument is not read. Column 0
		// is title and column 1 is artist, per track_info_projection.
		Uri fullPathUri = Uri.parse(getIntent().getExtras().get(Intent.EXTRA_STREAM).toString());
		Cursor c = getContentResolver().query(fullPathUri, track_info_projection, null, null,null);
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			mGoToPostCreateIfPossible = true;
			mTrackInfos.setTrack(c.getString(0));
			mTrackInfos.setArtist(c.getString(1));
			c.close();
		}
		else {
			trackRecognitionFail();
		}
	}

	private void getTrackFromFilePath(String filePath) {
		String path = filePath.replace("file://", "");
		path = path.replace("file:", "");
		// undo URL escaping of '&' and ' ' in file names
		path = path.replace("%26", "&");
		path = path.replace("%20", " ");
		Logger.w(TAG, "filePath: " + path);
		Uri specificUri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		// The pattern has no wildcards, so LIKE matches the whole stored path, ignoring ASCII case
		// in SQLite, while any '%' or '_' inside the path act as wildcards.
		Cursor c = getContentResolver().query(specificUri, track_info_projection, android.provider.MediaStore.Audio.Media.DATA + " LIKE ?", new String[] { path } , null);

		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			mGoToPostCreateIfPossible = true;
			mTrackInfos.setTrack(c.getString(0));
			mTrackInfos.setArtist(c.getString(1));
			c.close();
		}
		else {
			trackRecognitionFail();
		}
	}

	/**
	 * Only a toast is shown here; callers continue, and onCreate still sends the lookup.
	 */
	private void trackRecognitionFail() {
		Toast.makeText(this, getString(R.string.cant_find_info_on_track), Toast.LENGTH_LONG).show();
	}

	/**
	 * The flag is cleared so that a later lookup result does not launch a second screen.
	 */
	private void launchPostCreation(Song song) {

		// user selected a song item or sent to 'Postflow'
		mGoToPostCreateIfPossible = false;
		Instrumentation.fireKeyValue("Now Playing Finished", "now playing exit path", "post");

		Intent intent = new Intent(MusicScannerActivity.this, CreatePostActivity.class);
		intent.putExtra("com.quavovel.soundtracking.models.SONG", song);
		startActivity(intent);
	}

	private void launchSongSearch() {
		mGoToPostCreateIfPossible = false;
		Instrumentation.fireKeyValue("Now Playing Finished", "now playing exit path", "music search");
		Intent intent = new Intent(this, SongSearchActivity.class);
		// Song search gets both the combined track info and the separate artist and track fields,
		// plus a marker saying it came from here.
		intent.putExtra("search_params", mTrackInfos.getTrackInfos());
		intent.putExtra("artist_name", mTrackInfos.getArtist());
		intent.putExtra("track_name", mTrackInfos.getTrack());
		intent.putExtra("from_music_scanner", true);
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.d(MusicScannerActivity.TAG, "onActivityResult req: " + requestCode + " res: " + resultCode);
		// A result code of 11 from request 0 or 1 is passed up to this activity's caller, and the
		// app switches to the first tab.
		if ((requestCode == 0 ||
				requestCode == 1) &&
				resultCode == 11) {
			
			setResult(11);
			finish();
			if (mApp.tabHost != null)
				mApp.tabHost.setCurrentTab(0);
		}
	}

	/* Title: setButtonState
	 * Description: This is the central location to the behvaior
	 * 		the now playing button.
	 */
	public void setButtonState(Integer state){

		// Passing a null Integer throws a NullPointerException on unboxing. The changed state sets
		// SONG_PLAYED and clears IS_IDLE; the idle state sets IS_IDLE and leaves SONG_PLAYED
		// alone. Both refresh the text and then install the post-flow click handler.
		switch(state){
		case TRACK_CHANGED_EVENT:

			mNowPlayingHeader.setText(R.string.playing_header);

			Constants.SONG_PLAYED = true;
			Constants.IS_IDLE = false;
			showSongInfo();
			setPostFlowClickHandler();
			break;
		case IDLE_EVENT:

			mNowPlayingHeader.setText(R.string.playing_header);

			Constants.IS_IDLE = true;
			showSongInfo();
			setPostFlowClickHandler();
			break;
		default:
			setDefault();
			break;
		}
	}

	public void showSongInfo() {
		// The last track is re-read from persistence on each call, so the panel reflects the most
		// recent broadcast.
		_lastTrack = Persist.retrieveLastTrack(this);

		// Both fields need at least one printable character; otherwise the default state is shown.
		// Since setButtonState installs the post-flow handler after this call, that fallback's
		// click listener is then replaced.
		if (TextUtils.isGraphic(_lastTrack.track) &&
				TextUtils.isGraphic(_lastTrack.artist)) {

			mTxtArtist.setText(_lastTrack.artist);
			mTxtSong.setText(_lastTrack.track);
			mTxtArtist.setVisibility(View.VISIBLE);
			mTxtSong.setVisibility(View.VISIBLE);
		} else {
			setDefault();
		}
	}
	
	/**
	 * Shows the no-music header and hides only the artist line. A tap on the panel opens a music
	 * player so the user can start a song.
	 */
	private void setDefault(){
		mNowPlayingHeader.setText(R.string.no_music_playing_on_device);
		mTxtArtist.setVisibility(View.GONE);
		
		mLayoutPlaying.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mTrackInfos.setTrack(((STTextView)mLayoutPlaying.findViewById(R.id.song_name)).getText().toString());
				mTrackInfos.setArtist(((STTextView)mLayoutPlaying.findViewById(R.id.txt_artist_name)).getText().toString());

				Instrumentation.fireSimple("user clicked Now Playing");

				Intent musicPlayerIntent = new Intent();
				musicPlayerIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				Intent i;

				// The model string picks an explicit launcher intent for a given package instead
				// of the generic music-player action.
				if (!"Kindle Fire".equals(Build.MODEL)) {
					i = new Intent(MediaStore.INTENT_ACTION_MUSIC_PLAYER);
				} else {
					i = new Intent(Intent.ACTION_MAIN);
					i.addCategory(Intent.CATEGORY_LAUNCHER);
					i.setPackage("com.amazon.mp3");
				}
				// startActivity throws when no activity handles the intent; that exception is
				// caught and only logged.
				try {
					Toast.makeText(MusicScannerActivity.this, getString(R.string.play_song), Toast.LENGTH_LONG).show();
					startActivity(i);
				} catch(Exception e) {
					Logger.d("oops","caught exception "  + e.getMessage());
				}
			}
		});	
	}

	public void setPostFlowClickHandler() {
		mLayoutPlaying.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mTrackInfos.setTrack(((STTextView) mLayoutPlaying.findViewById(R.id.song_name)).getText().toString());
				mTrackInfos.setArtist(((STTextView) mLayoutPlaying.findViewById(R.id.txt_artist_name)).getText().toString());

				// There are three routes. With no cached song and the checked tag set, the tap
				// goes to song search. A cached song goes straight to post creation. Otherwise a
				// new lookup runs with the flag set.
				if (mSong == null && mLayoutPlaying.getTag(TAG_NOW_PLAYING_SONG_CHECKED) != null) {
					launchSongSearch();
				} else if (mSong != null) {
					launchPostCreation(mSong);
				} else {
					mGoToPostCreateIfPossible = true;
					SongGN song = new SongGN();
					song.setArtist(mTrackInfos.getArtist());
					song.setTrack(mTrackInfos.getTrack());
					MusicAPIRequest.getSongForArtistAndTrackAndItunesID(MusicScannerActivity.this, song, mOnSongSearchListener).execute();
					showModalProgress();
				}
			}
		});
	}

	private BroadcastReceiver receiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.d(TAG, "Received brodcast");

			final String action = intent.getAction();

			// The intent's action is one of the two registered in onCreate.
			if (action.equals("com.quavovel.soundtracking.LAST_SONG_PLAYED")) {
				setButtonState(TRACK_CHANGED_EVENT);

			} else if (action.equals("com.quavovel.soundtracking.PLAYER_IDLE")) {
				// An idle broadcast keeps the track shown only if a track-changed event was seen
				// earlier; otherwise the panel reverts to the default state.
				if (Constants.SONG_PLAYED) {
					setButtonState(IDLE_EVENT);
				} else {
					setButtonState(DEFAULT);
				}
			}
		}
	};

	STRequest.OnFinishListener mOnSongSearchListener = new STRequest.OnFinishListener() {		
		@Override
		public void onFinish(STResponse resp) {
			hideModalProgress();

			final String songNotFoundMsg = getResources().getString(R.string.song_not_found);
			try {
				// A response counts as good only if its body is not the "NET_ERR" marker and its
				// code is not in the error set. Any other response falls through to song search.
				if (!resp.body.equals("NET_ERR") && !STResponse.ErrorCodes.contains(resp.code)) {

					JSONObject json = new JSONObject(resp.body);

					if (json.has("song")) {
						Song song = Song.getFromJson(json.getJSONObject("song"));

						// When a choice is pending, a parsed song opens post creation and a null
						// parse opens song search.
						if (mGoToPostCreateIfPossible) {
							Logger.d(TAG, " Came from media scanner with mSongInfos = " + mTrackInfos.getTrackInfos());
							if (song != null) {
								launchPostCreation(song);
							} else {
								launchSongSearch();
							}
						} else {
							Logger.w(TAG, "Comes from last played");
							// Without a pending choice the result is cached, and a screen opens
							// only if the pressed tag is set; that tag is cleared after a launch.
							mSong = song;
							if (mLayoutPlaying.getTag(TAG_NOW_PLAYING_PRESSED) != null) {
								if (song != null) {
									launchPostCreation(song);
									mLayoutPlaying.setTag(TAG_NOW_PLAYING_PRESSED, null);
								} else {
									Logger.d(TAG, "Came from now playing with mSongInfos " + mTrackInfos.getTrackInfos());
									launchSongSearch();
								}
							}
						}
					} else {
						// A response with no "song" key falls back to song search.
						launchSongSearch();
					}
				} else {
					launchSongSearch();
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(MusicScannerActivity.this, songNotFoundMsg, Toast.LENGTH_LONG).show();
			}
		}
	};

	@Override
	protected void onDestroy() {
		// The receiver is registered once in onCreate, unless a share while logged out left it
		// early; unregistering then throws IllegalArgumentException, which is ignored.
		try {
			unregisterReceiver(receiver);
		} catch (IllegalArgumentException e) {
		}
		// The cancel event fires on every destroy, including after a post or search exit.
		Instrumentation.fireKeyValue("Now Playing Finished", "now playing exit path", "cancel");
		Logger.d(TAG, "onDestroy()");
		super.onDestroy();
	}

	/**
	 * The column order matters: the helpers read title at index 0 and artist at index 1.
	 */
	String[] track_info_projection = new String[] { "title", "artist"};
	/**
	 * CursorAdapter needs the "_id" column; the rest feed the list rows.
	 */
	private String[] projection = new String[] { "_id", "title", "artist", "album", "album_id"};

	/* A callback method invoked by the loader when initLoader() is called */

	@Override
	public synchronized Loader<Cursor> onCreateLoader(int aId, Bundle aArgs) {

		// A loader id other than the two known ones leaves baseUri null.
		Uri baseUri = null;
		CursorLoader cursorLoader = null;
		selection = null;
		isFiltered = false;

		if (aId == CURSOR_LOADER_GOOGLEMUSIC_ID) {
			baseUri = Uri.parse("content://com.google.android.music.MusicContent/audio");
		} else if (aId == CURSOR_LOADER_PHONEMUSIC_ID) {
			baseUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		}

		if (aArgs != null && aArgs.containsKey(FILTER_LOADER)) {

			isFiltered = true;
			// For example, "abc" gives "title like ? or artist like ? or album like ?" with three
			// "%abc%" arguments. Empty text gives "%%", which matches every non-null value.
			String filterString = aArgs.getString(FILTER_LOADER);

			String field1 = MediaStore.Audio.Media.TITLE + " like ?";
			String field2 = MediaStore.Audio.Media.ARTIST  + " like ?";
			String field3 = MediaStore.Audio.Media.ALBUM + " like ?";

			selection = field1 + " or " + field2 + " or " + field3;

			String[] args = { '%' + filterString + '%', '%' + filterString + '%', '%' + filterString + '%'};
			cursorLoader = new CursorLoader(this, baseUri, projection, selection, args, null);
		} else {		
			cursorLoader = new CursorLoader(this, baseUri, projection, selection, null, null);
		}

		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor newCursor) {

		try{
			// The first source's result is kept and the second loader is started. When the second
			// delivers, the larger set is shown: with 40 and 120 rows the second source wins and
			// the first cursor is closed, and a tie keeps the first source.
			if(!isFiltered){

				if(CURSOR_LOADER_GOOGLEMUSIC_ID == loader.getId()){
					if( newCursor != null ){
						gmusicCount = newCursor.getCount();
						gmusicCursor = newCursor;
					}
					// If the second loader already exists, initLoader reuses it instead of
					// creating a new one.
					getSupportLoaderManager().initLoader(CURSOR_LOADER_PHONEMUSIC_ID, null, this);
				} else if(CURSOR_LOADER_PHONEMUSIC_ID == loader.getId()){

					if( newCursor != null){
						int phoneCount = newCursor.getCount();

						// show whichever source has more tracks and close the other one
						if( phoneCount > gmusicCount ){
							CURRENT_CURSOR_LOADER_ID = CURSOR_LOADER_PHONEMUSIC_ID;
							mAdapter.changeCursor(newCursor);
							if( gmusicCursor != null && !gmusicCursor.isClosed() ){
								gmusicCursor.close();
							}
						} else {
							CURRENT_CURSOR_LOADER_ID = CURSOR_LOADER_GOOGLEMUSIC_ID;
							mAdapter.changeCursor(gmusicCursor);
							if( newCursor != null && !newCursor.isClosed() ){
								newCursor.close();
							}
						}
					}
				} else {
					getSupportLoaderManager().initLoader(CURSOR_LOADER_PHONEMUSIC_ID, null, this);
				}
			} else {
				// For filtered loads the new cursor simply replaces the old one; changeCursor
				// closes the previous cursor.
				mAdapter.changeCursor(newCursor);
			}
		}catch(Exception e){
			Logger.e("MusicScannerActivity onLoadFinished", "Error in onLoadFinished: " + e.getStackTrace());	
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// The loader's data is going away, so the adapter drops its cursor.
		mAdapter.changeCursor(null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// The inherited items are cleared so this screen shows no menu entries.
		menu.clear();
		return true;
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

		// Every keystroke, including clearing the field, restarts the current loader with the
		// filter key set. This discards the previous filtered load.
		String filter_text = s.toString();
		Bundle b = new Bundle();
		b.putString(FILTER_LOADER, filter_text);

		getSupportLoaderManager().restartLoader(CURRENT_CURSOR_LOADER_ID, b, this);
	}

	@Override
	public void initViewUtils(){
		// The layout is fitted below the action bar, and the list is kept clear of the soft button
		// bar.
		ViewUtils viewUtils = new ViewUtils(this);
		viewUtils.fitLayoutBelowActionBar();
		viewUtils.fitLayoutBelowSoftButtonBar(mListView);
	}
}
