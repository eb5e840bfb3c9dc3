/*
 * Lets the user pick a song by a given artist and returns it to the caller. onCreate reads the
 * artist and an optional track name. Without a track it lists all of the artist's songs; with one
 * it prefills the field and searches for that track. Both paths end in populateSongs, which
 * rebuilds the list and its click handler. Tapping a real song sets result code 1 with the intent
 * from Song.returnTrackToCreate and finishes, and the search button sends the field's text as a
 * new query for the same artist.
 */
package com.quavovel.soundtracking;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quavovel.soundtracking.adapters.SongsAdapter;
import com.quavovel.soundtracking.io.MusicAPIRequest;
import com.quavovel.soundtracking.io.SongCheckRequest;
import com.quavovel.soundtracking.models.Song;
import com.quavovel.soundtracking.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SongSearchActivity extends BaseSoundTrackingActivity {
	
	String TAG = "SongSearchActivity";
	String artistName;
	String trackName;
	ListView songList;
	JSONArray songs;
	SongsAdapter songsAdapter;
	
	EditText txtSearch;
	TextView txtArtist;
	Button btnSearch;
	
	String searchTxtArtist;
	String searchTxtSearching;
	
	public JSONArray filteredSongs;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.song_search);
		findViewById(R.id.title_soundtrack).setVisibility(View.GONE);
		findViewById(R.id.title_divider).setVisibility(View.GONE);

		
		artistName = getIntent().getStringExtra("artist_name");
		// Two labels for txtArtist: the first shows before any query, and the second replaces it
		// once doSearch runs.
		searchTxtArtist = "Search for '"+ artistName+ "'";
		searchTxtSearching = "Matching songs for: '" + artistName + "'";
		if (getIntent().hasExtra("track_name")) {
			trackName = getIntent().getStringExtra("track_name");
		}
		 
		initProgress();
		
		// initUI must come before the request branch, since the else path writes into txtSearch.
		initUI();
		
		if (trackName == null) {
			MusicAPIRequest.getSongsForArtist(this, artistName, new SongCheckRequest.OnFinishListener() {

				public void onFinish(String resp) {
					if (resp != null) {
						Log.d(TAG, resp);
					}
					stopProgress();
					
					try {
						JSONObject jSongs = new JSONObject(resp);
						songs = jSongs.getJSONArray("songs");
						
						// An empty result warns that the artist was not found and closes the
						// screen on OK; the dialog is skipped if the activity is already
						// finishing. populateSongs still runs and shows the placeholder row behind
						// it.
						if (songs.length() == 0) {
							if (!isFinishing()) {
								AlertDialog.Builder builder = new AlertDialog.Builder(SongSearchActivity.this);
								builder.setTitle("Artist Not Found");
								builder.setMessage(getString(R.string.artist_not_found));
								builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		
									public void onClick(DialogInterface dialog, int which) {
										finish();
									}
								}).show();
							}
						}
						populateSongs(resp);

					} catch (JSONException e) {
						Log.d(TAG, e.getMessage(), e);
					}
					
				}
			}).execute(new String[]{});	
		} else {
			txtSearch.setText(trackName);
			doSearch(artistName, trackName);
		}
		
		
	}
	
	public void initUI() {
		Util.movePbarRight(this);

		songList = (ListView)findViewById(R.id.song_search_song_list);
		
        btnSearch = (Button)findViewById(R.id.song_search_btn_search);
        btnSearch.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View view) {
                // The artist stays fixed; only the typed text changes between searches.
                String filterTxt = txtSearch.getEditableText().toString();
                doSearch(artistName, filterTxt);
			}
		});
        txtArtist = (TextView)findViewById(R.id.song_search_txt_artist);
        txtArtist.setText(searchTxtArtist);
        // Focus goes to the label first; the search button is shown only while the text field has
        // focus.
        txtArtist.requestFocus();
        txtSearch = (EditText)findViewById(R.id.song_search_txt);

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

				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
					
				}

				public void afterTextChanged(Editable s) {
					
				}

        });
	}
	
	public void doSearch(String artistName, String filterTxt) {
		 initProgress();
         // Switches the label to the searching text before the request is sent.
         txtArtist.setText(searchTxtSearching);
         MusicAPIRequest.getSongForArtistAndTrack(this, artistName, filterTxt, new SongCheckRequest.OnFinishListener() {
        	 public void onFinish(String resp) {
 				stopProgress();
        		 Log.d(TAG, resp);
         		stopProgress();
         		
         		try {
					populateSongs(resp);
				} catch (JSONException e) {
					Log.d(TAG, e.getMessage(), e);
				}

        	 }
         }).execute(new String[]{});
	}

	/**
	 * Throws JSONException when resp is not an object with a songs array; both callers log it and
	 * leave the old list in place.
	 */
	public void populateSongs(String resp) throws JSONException{
		JSONObject jSongs = new JSONObject(resp);
		songs = jSongs.getJSONArray("songs");
		
		// Add empty element if required
		if (songs.length() == 0) {
			// The placeholder is a single object holding only a name, and the click listener is
			// removed so it cannot be returned as a song.
			songs = new JSONArray();
			songs.put(new JSONObject().put("name","No Songs Found"));
			songList.setOnItemClickListener(null);
		} else {
			songList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				public void onItemClick(AdapterView<?> parent, View view, int pos,
						long id) {
					try {
						// pos indexes the adapter's own array, which is the same songs array
						// passed to the adapter below.
						Intent i = Song.returnTrackToCreate(songsAdapter.songs.getJSONObject(pos));
						SongSearchActivity.this.setResult(1, i);
						SongSearchActivity.this.finish();
					} catch (JSONException e) {
						Log.d(TAG, e.getMessage(), e);
					}
					
				}
			});
		}

		
		// A new adapter replaces the old one on every response rather than updating it.
		songsAdapter = new SongsAdapter(this, songs);
		songList.setAdapter(songsAdapter);
	}

	public void onResult(Intent i, int requestCode, int resultCode) {
		
	}

}
