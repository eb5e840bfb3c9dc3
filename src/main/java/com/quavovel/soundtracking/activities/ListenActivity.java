/*
 * Runs a music identification screen and shows its result. On create it builds the views and a
 * grid of colored tiles drawn by SimpleGLRenderer, then registers itself with the shared
 * ListenInstance. ListenInstance then calls back here: samples recolor the tiles through
 * ColorPhaser, and a result either triggers a server lookup or shows the no-match view. A found
 * song can be posted through CreatePostActivity. The exit event and path fields record how the
 * screen was left, and onDestroy reports them unless a post was started.
 */
package com.quavovel.soundtracking.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavovel.soundtracking.Constants;
import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.eq.ogl.ColorPhaser;
import com.quavovel.soundtracking.eq.ogl.GLSprite;
import com.quavovel.soundtracking.eq.ogl.GLSurfaceView;
import com.quavovel.soundtracking.eq.ogl.Grid;
import com.quavovel.soundtracking.eq.ogl.Renderable;
import com.quavovel.soundtracking.eq.ogl.SimpleGLRenderer;
import com.quavovel.soundtracking.io.MusicAPIRequest;
import com.quavovel.soundtracking.io.STRequest;
import com.quavovel.soundtracking.io.STResponse;
import com.quavovel.soundtracking.models.v1.SongGN;
import com.quavovel.soundtracking.models.v2.ImageUrl;
import com.quavovel.soundtracking.models.v2.Song;
import com.quavovel.soundtracking.musicid.ListenInstance;
import com.quavovel.soundtracking.musicid.ListenInterface;
import com.quavovel.soundtracking.util.Instrumentation;
import com.quavovel.soundtracking.util.Logger;
import com.quavovel.soundtracking.util.STUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ListenInterface so ListenInstance can push status, samples and results here;
 * updateStatus posts its work through runOnUiThread, so it may be called from any thread.
 */
public class ListenActivity extends STActivity implements ListenInterface {
    /**
     * Result code set just before finishing when the user goes on to post a song that has a server
     * id.
     */
    public static final int RES_SONG_FOUND = 11;
    private ImageView statusImg;
    public static final String TAG = "ListenActivity";
    private ImageView imgMatch;
    private Button btnSoundTrack;
    private TextView txtArtist;
    private TextView txtTitle;
    private View imgNoMatch;
    private ImageLoader mImageLoader;
    private ViewGroup layoutListen;
    private ViewGroup layoutMatch;
    private boolean mRelaunch;
    public static final String GN_FILE_PATH = Environment.getExternalStorageDirectory().getPath() + "/SoundTracking/" + "gn" + ".jpg";
    public static final String GN_FILE = "file://" + GN_FILE_PATH;
    /**
     * Shared instance from ListenInstance.get; its callbacks reach this activity only after
     * setListenInterface(this) in onCreate.
     */
    private ListenInstance mListenInstance;
    
    // ***** OGL ANIM *****
    public final int IMAGE_SIZE = 200;
    private GLSurfaceView mGLSurfaceView;
    private SimpleGLRenderer mSpriteRenderer;
    public static final String[] colors = new String[100];
    
    /**
     * Written in initOGL, cleared in cease and read in updateSample; volatile makes a new
     * reference visible to other threads.
     */
    volatile ColorPhaser colorPhaser;

    public static int DB_BASELINE = 5;
    public static int DB_MAX = 65;
    public static int DB_MIN = 50;
    /**
     * Default only: initOGL overwrites this static with a quarter of the device width, so every
     * later reader sees the new size.
     */
    public static int TILE_SIZE = 75;

    // Instrumentation
    private boolean mSuccess = false;
    /**
     * Start as an abort; onIdentificationFail switches both to cancel, and onDestroy fires them
     * only when mSuccess is false and no relaunch is pending.
     */
    private String mEXIT_EVENT = "Music ID Aborted";
    private String mEXIT_PATH = "abort";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.listen);
        
        stopProgress();
        
        initUI();

        initOGL();

        // Reset so that a relaunched screen starts counted as unsuccessful.
        mSuccess = false;

        // The relaunch extra is added by onDestroy on the retry path, so instrumentation can tell
        // a retry from a first attempt.
        if (getIntent().hasExtra("relaunch")) {
            Instrumentation.fireSimple("Music ID Retry");
        } else {
            Instrumentation.fireSimple("Music ID Attempted");
        }

        // nostra13 image loader initialization
        mImageLoader = ImageLoader.getInstance();
        
        // Registering the listener here, before onPostResume starts recording, gives the first
        // callbacks a target.
        mListenInstance = ListenInstance.get(this);
        mListenInstance.setListenInterface(this);

    }

    @Override
    public void onStop() {
        super.onStop();

        Logger.w(TAG, "onStop");

        // Requires initOGL to have run, since cease dereferences the GL view and colorPhaser.
        cease();

    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        
        // Unlocks first; if recording is already running, idNow asks for an identification instead
        // of starting a second recording.
        mListenInstance.lockRecording(false);
        
        if(!mListenInstance.isRecording()) {
            mListenInstance.startRecording();
        } else {
            mListenInstance.idNow();
        }

    }

    @Override
    protected void onResume() {
        getSupportActionBar().setTitle(getString(R.string.music_id));
        super.onResume();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // mRelaunch is set only by the pre-Honeycomb retry path; the same intent is restarted
        // without animation and the recording that retry started is left running.
        if (mRelaunch) {

            Intent i = getIntent();

            overridePendingTransition(0, 0);

            i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

            i.putExtra("relaunch", true);

            startActivity(i);

        } else {

            if (mSuccess == false) {
                Instrumentation.fireKeyValue(mEXIT_EVENT, "music id exit path", mEXIT_PATH);
            }
            
            // Unlock, stop and detach so ListenInstance stops calling back into this destroyed
            // activity.
            mListenInstance.lockRecording(false);
            mListenInstance.stopRecording();
            mListenInstance.setListenInterface(null);
        }

    }

    @Override
    public void onBackPressed() {

        // Clearing the flag makes onDestroy take the cleanup path rather than relaunch.
        mRelaunch = false;

        finish();

    }

    public void initUI() {

        statusImg = (ImageView) findViewById(R.id.listen_status);
        layoutMatch = (ViewGroup) findViewById(R.id.layout_listen_match);
        imgMatch = (ImageView) findViewById(R.id.listen_img);
        txtArtist = (TextView) findViewById(R.id.listen_artist);
        txtTitle = (TextView) findViewById(R.id.listen_title);
        btnSoundTrack = (Button) findViewById(R.id.listen_btn_soundtrack);
        layoutListen = (ViewGroup) findViewById(R.id.listen_layout_listen);
        imgNoMatch = findViewById(R.id.listen_nomatch);

        // Unless the string equals one of the values updateStatus checks, this only makes the
        // status image visible with the image it already has.
        updateStatus(getString(R.string.recognizing_audio), true);
    }

    public void cease() {
        mGLSurfaceView.stop();
        colorPhaser.setRenderables(null);

    }

    public void initOGL() {

        // For example, a device width of 720 gives a tile size of 180.
        TILE_SIZE = Math.round(Constants.DEVICE_WIDTH/4);
        Logger.d(TAG, "tile size = " + TILE_SIZE);

        // **** OGL ****
        
        // setup sprite tiles/renderer
        mSpriteRenderer = new SimpleGLRenderer(this);
        
        // Get display area parameters.
        final DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        
        // Determine tile grid dimensions.
        final int cols = Math.round(dm.widthPixels / TILE_SIZE) + 2;
        final int rows = Math.round(dm.heightPixels / TILE_SIZE) + 2;
        Log.d(TAG, "rows = " + rows + " cols= " + cols);

        // One sprite per tile plus the background sprite.
        final int tileCount = rows * cols;
        // Index 0 holds the background and tiles fill 1..tileCount; mRenderableArray holds the
        // same tiles without the background.
        final GLSprite[] spriteArray = new GLSprite[tileCount + 1];
        
        // Create background.
        final GLSprite background = new GLSprite();
        // The first two values of each corner span twice the display width and height.
        final Grid backgroundGrid = new Grid(2, 2, false);
        backgroundGrid.set(0, 0, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, null);
        backgroundGrid.set(1, 0, dm.widthPixels * 2, 0.0f, 0.0f, 1.0f, 1.0f, null);
        backgroundGrid.set(0, 1, 0.0f, dm.heightPixels * 2, 0.0f, 0.0f, 0.0f, null);
        backgroundGrid.set(1, 1, dm.widthPixels * 2, dm.heightPixels * 2, 0.0f, 1.0f, 0.0f, null);
        background.setGrid(backgroundGrid);
        spriteArray[0] = background;

        // One grid, with corners from 0 to TILE_SIZE, is shared by every tile sprite.
        final Grid spriteGrid = new Grid(2, 2, false);
        spriteGrid.set(0, 0, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, null);
        spriteGrid.set(1, 0, TILE_SIZE, 0.0f, 0.0f, 1.0f, 1.0f, null);
        spriteGrid.set(0, 1, 0.0f, TILE_SIZE, 0.0f, 0.0f, 0.0f, null);
        spriteGrid.set(1, 1, TILE_SIZE, TILE_SIZE, 0.0f, 1.0f, 0.0f, null);
        Renderable[] mRenderableArray = new Renderable[tileCount];
        int i = 0;
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < (cols); x++) {
                final GLSprite t = new GLSprite();
                
                t.width = TILE_SIZE;
                t.height = TILE_SIZE;
                // The added and subtracted terms cancel, so a tile sits at TILE_SIZE times its
                // column; column 2 with tile 180 gives x = 360.
                t.x = TILE_SIZE * x + (TILE_SIZE * cols / 2) - (TILE_SIZE * cols / 2);
                t.y = TILE_SIZE * y + (TILE_SIZE * rows / 2) - (TILE_SIZE * rows / 2);
                t.setGrid(spriteGrid);
                // Offset by one so the background keeps slot 0.
                spriteArray[i + 1] = t;
                mRenderableArray[i] = t;
                i++;
            }
        }
        
        mSpriteRenderer.setSprites(spriteArray);
        
        mSpriteRenderer.setVertMode(true, false);
        
        mGLSurfaceView = (GLSurfaceView)findViewById(R.id.surface_view);
        
        // The renderer gets its sprites before it is attached to the view.
        mGLSurfaceView.setRenderer(mSpriteRenderer);


        // Created after the tiles exist; updateSample then passes each audio sample to it to
        // recolor them.
        colorPhaser = new ColorPhaser();
        colorPhaser.setRenderables(mRenderableArray);

    }


    @Override
    public void updateStatus(final String status, boolean animate) {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                statusImg.setVisibility(View.VISIBLE);
                // Any other non-empty status leaves the current image visible and unchanged.
                if (status.equals("FINGERPRINTING")) {
                    statusImg.setImageResource(R.drawable.searching);
                } else if (status.equals("")) {
                    statusImg.setVisibility(View.GONE);
                } else if (status.equals("LISTENING")) {
                    statusImg.setImageResource(R.drawable.listening);
                }
            }
        });

    }

    /**
     * A null song changes nothing. Otherwise it shows the server artist and title and picks cover
     * art: the server's large URL if album_art_urls is set, else Ixdavan bytes if songGN has
     * artwork.
     */
    public void useResponseFromSTDatabase(Song song, final SongGN songGN) throws JSONException {
        if (song != null) {

            layoutMatch.setVisibility(View.VISIBLE);
            
            txtArtist.setText(song.artist_display_name);
            txtTitle.setText(song.name);
            
            txtArtist.bringToFront();
            txtTitle.bringToFront();

            if (song.album_art_urls != null) {
                Logger.i(TAG, "***** USING COVER ART FROM SOUNDTRACKING DB *****");
                mImageLoader.displayImage(song.album_art_urls.large, imgMatch);
            } else if (songGN.hasArtwork()) {
                getIxdavanArt(songGN);
            }

            setClickHandler(song);
        }
    }

    /**
     * This decodes Ixdavan cover bytes into imgMatch and saves them to GN_FILE_PATH. Empty or
     * missing bytes skip the display step.
     */
    private void getIxdavanArt(SongGN songGN) {
        // Try to get the image from GN
        ByteArrayInputStream artStream = null;

        // Display and save run only for non-empty bytes; a failed decode or write is logged and
        // swallowed, and the finally block still closes the stream.
        if (songGN != null && songGN.getCover_art_image_data() != null && songGN.getCover_art_image_data().length > 0) {
            try {
                artStream = new ByteArrayInputStream(songGN.getCover_art_image_data());

                Drawable coverArt = Drawable.createFromStream(artStream, "src");

                imgMatch.setImageDrawable(coverArt);

                File gnFile = new File(GN_FILE_PATH);
                // Deleting first keeps a cover from an earlier match from lingering at the shared
                // path.
                if (gnFile != null && gnFile.exists()) {
                    gnFile.delete();
                }
                STUtils.writeByteImgToFile(songGN.getCover_art_image_data(), GN_FILE_PATH);

                Logger.i(TAG, "***** USING COVER ART FROM IXDAVAN *****");
            } catch (Exception e) {
                Logger.i(TAG, "***** ERROR USING COVER ART FROM IXDAVAN *****");
            } finally {
                try {
                    if (artStream != null) {
                        artStream.close();
                    }
                } catch (IOException e) {
                    Logger.e("getGracenotArt error", e.getMessage());
                }
            }
        }

        File gnFile = new File(GN_FILE_PATH);
        if (gnFile != null && gnFile.exists()) {
            gnFile.delete();
        }
        if (songGN.getCover_art_image_data() != null) {
            STUtils.writeByteImgToFile(songGN.getCover_art_image_data(), GN_FILE_PATH);
        }

        Logger.i(TAG, "***** USING COVER ART FROM IXDAVAN *****");

        // Ends the modal progress that onIdentificationSuccess showed.
        hideModalProgress();
    }

    /**
     * Each call replaces the button's listener, so the button always acts on the latest song.
     */
    private void setClickHandler(final Song song) {
        btnSoundTrack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // A song with a server id posts directly with the name extras; one without an id
                // asks for confirmation first.
                if (song.id != null) {

                    Instrumentation.MUSIC_SOURCE = "ixdavan";
                    // Marking success keeps onDestroy from firing the exit event.
                    mSuccess = true;

                    Intent i = new Intent(ListenActivity.this, CreatePostActivity.class);
                    i.putExtra("com.quavovel.soundtracking.models.SONG", song);
                    i.putExtra("track_name", song.name);
                    i.putExtra("artist_name", song.artist_display_name);
                    i.setAction("ACTION_FOUNDSONG_FROM_OUR_DB_VIA_GRACE");

                    Instrumentation.fireKeyValue("Music ID Finished", "music id exit path", "post");
                    startActivity(i);
                    // Set before finish so the caller receives RES_SONG_FOUND.
                    setResult(RES_SONG_FOUND);
                    finish();
                } else {
                    // The confirm path passes only the song, sets no result code and leaves
                    // mSuccess unchanged.
                    AlertDialog.Builder builder = new AlertDialog.Builder(ListenActivity.this);
                    builder.setMessage(getString(R.string.want_to_post_song));
                    builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent i = new Intent(ListenActivity.this, CreatePostActivity.class);
                            i.putExtra("com.quavovel.soundtracking.models.SONG", song);
                            startActivity(i);
                            dialog.dismiss();
                            finish();
                        }
                    });
                    builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    AlertDialog alert = builder.create();

                    alert.show();
                }
            }
        });
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;

        // Honeycomb and later recreate the activity in place; older versions restart recording,
        // mark mRelaunch and finish, and onDestroy then starts the same intent again.
        if (item.getItemId() == R.id.item_retry) {
            if (Constants.THIS_PHONES_VERSION >= Build.VERSION_CODES.HONEYCOMB) {
                recreate();
            } else {

                mListenInstance.startRecording();

                mRelaunch = true;

                overridePendingTransition(0, 0);

                finish();
            }
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Clearing first prevents duplicate items when the menu is built again.
        menu.clear();

        this.getSupportMenuInflater().inflate(R.menu.listen_activity_menu, menu);

        return true;
    }

    @Override
    public void updateSample(byte[] sample) {

        // A null sample skips the color update but still reaches the recording-time check.
        if (sample != null) {
            colorPhaser.update(sample);
        }

        // Once recording time is positive, every incoming sample calls idNow.
        if (mListenInstance.getRecordingTime() > 0) {
            mListenInstance.idNow();
        }

    }

    @Override
    public void onIdentificationFail(String lastStatus, final SongGN songGN) {
        // Only a failed database lookup with a Ixdavan result shows a match. Any other status,
        // or a null songGN, shows the no-match view.
        if (songGN != null && lastStatus.equals("lookup failed")) {
            layoutMatch.setVisibility(View.VISIBLE);

            txtArtist.setText(songGN.getArtist());
            txtTitle.setText(songGN.getTrack());

            txtArtist.bringToFront();
            txtTitle.bringToFront();

            if (songGN.hasArtwork()) {
                getIxdavanArt(songGN);
            }

            // This Song is built only from Ixdavan fields and is given no id here, so the button
            // takes the confirm-dialog path.
            Song song = new Song();
            song.artist_display_name = songGN.getArtist();
            song.name = songGN.getTrack();
            song.album_art_urls = new ImageUrl();
            song.album_art_urls.large = songGN.getCover_art();
            song.album_name = songGN.getAlbum_title();

            setClickHandler(song);
        } else {
            // No usable result: drop the background, hide the status image and show the no-match
            // view.
            layoutListen.setBackgroundColor(getResources().getColor(R.color.transparent));
            statusImg.setVisibility(View.GONE);
            imgNoMatch.setVisibility(View.VISIBLE);
            Logger.e(TAG, "***** NO IXDAVAN MATCH *****");
            Instrumentation.fireKeyValue("Music ID Failed", "music id status", lastStatus);
        }

        // After any result the exit is counted as a cancel unless a post later sets mSuccess.
        mEXIT_EVENT = "Music ID Cancel";
        mEXIT_PATH = "cancel";

        // The tile animation is hidden once a result is shown.
        mGLSurfaceView.setVisibility(View.GONE);
        
        hideModalProgress();
    }

    @Override
    public void onIdentificationSuccess(final SongGN songGN) {
        // Progress stays up until onFinish hides it.
        showModalProgress();

        MusicAPIRequest.getSongForArtistAndTrackAndItunesID(ListenActivity.this, songGN, new STRequest.OnFinishListener() {

            @Override
            public void onFinish(STResponse resp) {

                hideModalProgress();

                Logger.d(TAG, "onFinish");

                // Any failure to read the response or find a "song" key is reported as "lookup
                // failed", so the Ixdavan result can still be shown.
                if (resp.body != "NET_ERR") {
                    try {
                        JSONObject songJSON = new JSONObject(resp.body);
                        if (songJSON.has("song")) {
                            
                            Instrumentation.fireSimple("Music ID Successful");
                            
                            // Only the nested "song" object is parsed; a parse error lands in the
                            // catch below.
                            Song song = Song.getFromJson(songJSON.getJSONObject("song"));

                            useResponseFromSTDatabase(song, songGN);
                        } else {
                            onIdentificationFail("lookup failed", songGN);
                        }
                    } catch (JSONException e) {
                        onIdentificationFail("lookup failed", songGN);
                        Logger.d(TAG, e.getMessage(), e);
                    }
                } else {
                    onIdentificationFail("lookup failed", songGN);
                }
            }
        }).execute();

        // Runs right after the request is started, clearing the status image.
        updateStatus("", true);

    }

}
