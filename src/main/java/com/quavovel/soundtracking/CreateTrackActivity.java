/*
 * Activity where the user composes a track post: a song, an optional photo, a place and a
 * description, which it then hands to PreviewTrackActivity. A song comes from SongSearchActivity
 * or, when started with ACTION_FINDSONG, from a music API lookup whose results are matched by
 * artist and track name. Photos from the camera, the gallery or an artist image each go through a
 * CropImage step, and onActivityResult chains these requests by their REQ_ codes. The fields
 * songMatch, capturedImage and holdingImage carry state between those callbacks. The URI waiting
 * to be cropped is also stored through Persist so it can be read back when holdingImage is null.
 * onCreate must bind the views in initUI before updateUI or the find lookup touch them.
 */
package com.quavovel.soundtracking;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.cooliris.media.CropImage;
import com.quavovel.soundtracking.io.ImageGetter;
import com.quavovel.soundtracking.io.MusicAPIRequest;
import com.quavovel.soundtracking.io.MusicStatusService;
import com.quavovel.soundtracking.io.Persist;
import com.quavovel.soundtracking.io.SongCheckRequest;
import com.quavovel.soundtracking.models.Song;
import com.quavovel.soundtracking.ui.RoundedImageView;
import com.quavovel.soundtracking.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateTrackActivity extends BasePlayerActivity
{
    public static final String TAG = "CreateTrackActivity";
    /**
     * IMG_FILE and IMG_FILE_PATH name the same file, as a URI and as a plain path. The album art
     * download writes there. HOLD_FILE and HOLD_FILE_PATH likewise name the crop output for artist
     * and gallery images.
     */
    public static final String IMG_FILE = "file:///sdcard/SoundTracking/tmp.jpg";
    public static final String HOLD_FILE = "file:///sdcard/SoundTracking/hold.jpg";
    public static final String IMG_FILE_PATH = "/sdcard/SoundTracking/tmp.jpg";
    public static final String HOLD_FILE_PATH = "/sdcard/SoundTracking/hold.jpg";

    /**
     * Intent action that makes onCreate prefill the form from the artist_name and track_name
     * extras and look the song up.
     */
    public static final String ACTION_FINDSONG = "ACTION_FINDSONG";
    /**
     * The REQ_ codes are passed to startActivityForResult and told apart in onActivityResult, so
     * each value must stay distinct from the others.
     */
    public static final int REQ_PHOTO = 1;
    public static final int REQ_PLACE = 2;
    public static final int REQ_SONG = 3;
    public static final int REQ_ARTIST = 5;
    public static final int REQ_CHOOSE = 6;
    public static final int REQ_PREVIEW = 7;
    /**
     * Width and height in pixels asked of the crop screen, which genCropIntent pairs with a 1:1
     * aspect.
     */
    public static final int CROP_SIZE = 640;
    public static final int REQ_CROP_ARTIST = 8;
    public static final int REQ_CROP_PHOTO = 9;
    public static final int REQ_CROP_GALLERY = 10;

    // UI
    ImageButton btnPlay;
    /**
     * btnPlay and btnPause are shown in turn: the player callbacks and the pause handler always
     * make one GONE and the other VISIBLE.
     */
    ImageButton btnPause;
    RoundedImageView btnPhoto;
    Button btnPreview;
    ViewGroup layoutSong;
    ViewGroup layoutPhoto;
    ImageButton btnPlace;
    TextView txtPlace;
    EditText txtDesc;
    EditText txtArtist;
    TextView txtSong;
    TextView txtPhoto;

    Button btnChange;
    Button btnArtist;
    /**
     * Shown by setSong when no exact song match was found, and hidden again on every onResume.
     */
    ImageView imgNoSample;

    LayoutInflater inflater;

    // STATE
    String capturedImage;
    /**
     * The image source sent to the preview: -1 means none chosen, 1 is the camera, 2 the gallery
     * and 6 an artist image. The extra is left out while it is -1.
     */
    int imageSource;
    /**
     * The venue fields and the region fields are exclusive: each REQ_PLACE result that sets one
     * group clears the other.
     */
    String venueId;
    String venueName;
    String regionHandle;
    String regionHref;
    String regionName;
    String regions;
    /**
     * Taken from the place result with a default of 0, and always sent to the preview, so they
     * stay 0.0 until a place is picked.
     */
    double lat;
    double lon;
    /**
     * URI of the image waiting to be cropped. For the camera this is the MediaStore row made
     * before capture; for the gallery it is the picked image.
     */
    String holdingImage;
    /**
     * Extras describing the chosen song, or null until one is picked. It decides whether the
     * preview gets full song keys and whether play has anything to load.
     */
    Bundle songMatch;

    /**
     * The photo-source dialog, kept in a field so onPause and the photo results can dismiss it.
     */
    Dialog diaPhoto;

    @Override
    public void onBackPressed()
    {
        // super.onBackPressed finishes this activity, and Main is then started explicitly so that
        // back always lands on Main.
        super.onBackPressed();
        Log.d(TAG, "tabS are null: " + (myApp.tabLayout == null));
        Intent i = new Intent(this, Main.class);
        startActivity(i);
        finish();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        if (btnPlay != null)
        {
            // A play click disables btnPlay until playback is prepared or finishes; making it
            // clickable again here keeps it from staying stuck after leaving the screen mid-load.
            btnPlay.setClickable(true);
        }
        if (diaPhoto != null)
        {
            // Dismissing the dialog keeps it from outliving the paused activity's window.
            diaPhoto.dismiss();
        }

    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // updateUI re-attaches every listener and recomputes button visibility. The
        // setOn...Listener calls replace the earlier listener, while addTextChangedListener adds
        // one more watcher on each call.
        imgNoSample.setVisibility(View.GONE);
        updateUI();

    }

    public void initVars()
    {
        // A null capturedImage also lets a later song pick download album art into the photo slot.
        capturedImage = null;
        imageSource = -1;
    }

    /**
     * Static, so it can run without an instance. It deletes both temp images if present and
     * ignores the result of delete.
     */
    public static void purgeTempFiles()
    {
        if (new File(IMG_FILE_PATH).exists())
        {
            new File(IMG_FILE_PATH).delete();
        }
        if (new File(HOLD_FILE_PATH).exists())
        {
            new File(HOLD_FILE_PATH).delete();
        }

    }

    public void initFileSystem()
    {
        // Util.createDir is given the image path before any leftover temp images are removed.
        Util.createDir(IMG_FILE_PATH);
        purgeTempFiles();
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "ONCREATE");

        // requestWindowFeature must be called before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.create_track);

        // initUI runs before everything else because the find branch and updateUI use the bound
        // views.
        initUI();

        initVars();
        initFileSystem();

        // Used by the photo button to inflate the photo dialog layout.
        inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // check if this is a find intent
        if (getIntent() != null && getIntent().getAction() != null
                && getIntent().getAction().equals(ACTION_FINDSONG))
        {
            // Find branch: the artist and track fields are filled at once, and a modal progress
            // shows while the API lookup runs.
            Log.d(TAG, ACTION_FINDSONG);
            final String artist = getIntent().getStringExtra("artist_name");
            final String track = getIntent().getStringExtra("track_name");

            txtSong.setText(track);
            txtArtist.setText(artist);
            layoutSong.setVisibility(View.VISIBLE);

            MusicStatusService.onNotifReceived();// take down notification
            Log.d(TAG, "FIND: artist" + artist);
            Log.d(TAG, "FIND: track" + track);

            // Hidden first thing in onFinish. On the match path the album-art task hides it once
            // more after the image arrives.
            showModalProgress();
            MusicAPIRequest.getSongForArtistAndTrack(this, artist, track,
                    new SongCheckRequest.OnFinishListener()
                    {
                        @Override
                        public void onFinish(String resp)
                        {
                            Log.d(TAG, "finish");
                            hideModalProgress();
                            try
                            {
                                JSONObject o = new JSONObject(resp);
                                // A response like {"songs":[]} gives the toast and then the
                                // fallback setSong(null, true, ...), which builds songMatch from
                                // the typed names. A JSON parse error only gives the toast, so
                                // songMatch stays null.
                                if (o.has("songs") && o.getJSONArray("songs").length() > 0)
                                {
                                    // Even with error false, setSong falls back to the typed names
                                    // when no result matches both names exactly.
                                    setSong(o.getJSONArray("songs"), false, artist, track);
                                }
                                else
                                {
                                    Toast
                                            .makeText(
                                                    CreateTrackActivity.this,
                                                    "Your song could not be found, try again or try searching for a different name",
                                                    Toast.LENGTH_LONG).show();
                                    setSong(null, true, artist, track);
                                }

                            }
                            catch (JSONException e)
                            {
                                Toast
                                        .makeText(
                                                CreateTrackActivity.this,
                                                "Your song could not be found, try again or try searching for a different name",
                                                Toast.LENGTH_LONG).show();
                                Log.d(TAG, e.getMessage(), e);
                            }
                        }
                    }).execute();

        }
        // Runs right away, before the async lookup answers; setMatchedSong calls updateUI again
        // once a match arrives.
        updateUI();
    }

    public void updateUI()
    {
        Util.movePbarRight(this);
        // With a song, preview is offered and btnPlay is left as the song handlers set it. Without
        // one, preview needs a typed artist, and play is hidden because there is no track to load.
        if (songMatch != null)
        {
            Log.d(TAG, "songMatch!=null:");
            for (String k : songMatch.keySet())
            {
                Log.d(TAG, k);
                Log.d(TAG, songMatch.getString(k));
            }
            btnPreview.setVisibility(View.VISIBLE);
        }
        else
        {
            Log.d(TAG, "songMatch==null");
            if (!txtArtist.getEditableText().toString().equals(""))
            {
                Log.d(TAG, "txtArtist not blank:[" + txtArtist.getEditableText() + "]");
                btnPreview.setVisibility(View.VISIBLE);
            }
            else
            {
                Log.d(TAG, "txtArtist blank");
            }
            btnPlay.setVisibility(View.GONE);

        }

        btnPlace.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                Intent i = new Intent(CreateTrackActivity.this, PlacesActivity.class);
                startActivityForResult(i, REQ_PLACE);

            }
        });

        txtArtist.setOnEditorActionListener(new OnEditorActionListener()
        {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // The search runs only for this editor action id. Returning false leaves the event
                // to the editor's default handling.
                if (actionId == 6)
                {
                    doArtistSearch();
                }
                return false;

            }
        });
        btnArtist.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                doArtistSearch();

            }
        });
        // Any edit to the artist text enables the artist search button again.
        txtArtist.addTextChangedListener(new TextWatcher()
        {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                btnArtist.setEnabled(true);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });
        // The artist search button is visible only while the artist field has focus.
        txtArtist.setOnFocusChangeListener(new OnFocusChangeListener()
        {

            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (hasFocus)
                {
                    btnArtist.setVisibility(View.VISIBLE);
                }
                else
                {
                    btnArtist.setVisibility(View.GONE);
                }

            }
        });
        // Clearing the background leaves only the image of the play icon.
        btnPlay.setBackgroundDrawable(null);
        btnPlay.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {

                MediaPlayer.OnCompletionListener ocl = new MediaPlayer.OnCompletionListener()
                {
                    @Override
                    public void onCompletion(MediaPlayer mp)
                    {
                        btnPlay.setVisibility(View.VISIBLE);
                        btnPause.setVisibility(View.GONE);
                        btnPlay.setClickable(true);
                    }
                };
                OnMusicPreppedListener ompl = new OnMusicPreppedListener()
                {
                    @Override
                    public void onMusicPrepped()
                    {
                        stopProgress();
                        btnPlay.setVisibility(View.GONE);
                        btnPause.setVisibility(View.VISIBLE);
                        btnPlay.setClickable(true);
                    }
                };

                Log.d(TAG, "btnPlay clicked");
                // The button stays disabled from the click until the prepped or completion
                // callback re-enables it, so a second click can't start another load meanwhile.
                btnPlay.setClickable(false);
                initProgress();

                // No Rdio id means the iTunes preview URL is fetched and played through
                // FetchItunes. With an id, playRdio gets both the Rdio id and the iTunes URL.
                String rdioTrack = songMatch.getString("kSTRdioTrackID");
                String itunesSongUrl = songMatch.getString("itunes_preview_url");
                if (rdioTrack == null)
                {

                    // The toast naming the source only appears when the build_env string resource
                    // equals STAGING.
                    if (getString(R.string.build_env).equals("STAGING"))
                        Toast.makeText(CreateTrackActivity.this, "playing iTunes",
                                Toast.LENGTH_SHORT).show();
                    Log.d(TAG, "RDIOID null, using iTunes");
                    new FetchItunes(ocl, ompl).execute(itunesSongUrl);

                }
                else
                {
                    if (getString(R.string.build_env).equals("STAGING"))
                        Toast.makeText(CreateTrackActivity.this, "playing RDIO", Toast.LENGTH_SHORT)
                                .show();
                    Log.d(TAG, "getting player for rdio track: [" + rdioTrack + "]");
                    rdioTrack = songMatch.getString("kSTRdioTrackID");
                    playRdio(ocl, ompl, rdioTrack, itunesSongUrl);
                }

            }
        });
        btnPause.setBackgroundDrawable(null);
        btnPause.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // Either player from the base class may exist, so each is paused if present before
                // the buttons swap back.
                if (mp != null)
                {
                    mp.pause();
                }
                if (rdioPlayer != null)
                {
                    rdioPlayer.pause();
                }
                btnPause.setVisibility(View.GONE);
                btnPlay.setVisibility(View.VISIBLE);
                btnPlay.setClickable(true);

            }
        });

        btnChange.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                Intent i = new Intent(CreateTrackActivity.this, SongSearchActivity.class);
                // Both artist and track are passed to the search. Its result comes back as
                // REQ_SONG, the same as doArtistSearch.
                i.putExtra("artist_name", txtArtist.getEditableText().toString());
                i.putExtra("track_name", txtSong.getText().toString());
                startActivityForResult(i, REQ_SONG);

            }
        });
        btnPreview.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                Intent i = new Intent(CreateTrackActivity.this, PreviewTrackActivity.class);
                // Null when no photo was chosen or cropped yet.
                i.putExtra("photo_file_name", capturedImage);
                if (songMatch != null)
                {
                    // With a song, every key in Song.songMatchConstants is copied. Without one,
                    // only the typed artist name is sent; for example, typing an artist but
                    // picking no song sends just itunes_artist_name.
                    for (String key : Song.songMatchConstants)
                    {
                        i.putExtra(key, songMatch.getString(key));
                    }
                }
                else
                {
                    Log.d(TAG, "songmatch == null on preview");
                    if (!txtArtist.getEditableText().toString().equals(""))
                    {
                        i.putExtra("itunes_artist_name", txtArtist.getEditableText().toString());

                    }
                }
                if (imageSource != -1)
                {
                    i.putExtra("image_source", imageSource);
                }
                i.putExtra("description", txtDesc.getEditableText().toString());
                i.putExtra("lat", lat);
                i.putExtra("lng", lon);
                // REQ_PLACE clears one group whenever it sets the other, so at most one of the
                // venue and region groups is sent.
                if (venueId != null)
                {

                    i.putExtra("venue_id", venueId);
                    i.putExtra("venue_name", venueName);

                }
                if (regionHandle != null)
                {
                    i.putExtra("simplegeo_regions", regions);
                    i.putExtra("simplegeo_handle", regionHandle);
                    i.putExtra("simplegeo_href", regionHref);
                    i.putExtra("region_name", regionName);
                }

                startActivityForResult(i, REQ_PREVIEW);
            }
        });
        btnPhoto.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {

                // A new dialog is built on every click and stored in diaPhoto, replacing the
                // reference to the last one.
                diaPhoto = new Dialog(CreateTrackActivity.this,
                        android.R.style.Theme_Translucent_NoTitleBar);
                View photo = inflater.inflate(R.layout.photo, null);
                diaPhoto.setContentView(photo);

                diaPhoto.getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                Button photoNew = (Button) photo.findViewById(R.id.photo_btn_new);
                photoNew.setOnClickListener(new OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        // An empty MediaStore row is inserted to get a URI for the camera to write
                        // into. The URI is kept in holdingImage and also persisted, and a
                        // cancelled capture deletes this row again.
                        Uri uri = getContentResolver()
                                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
                        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        holdingImage = uri.toString();
                        saveCaptured(holdingImage);
                        Bundle b = new Bundle();
                        b.putParcelable(MediaStore.EXTRA_OUTPUT, uri); // With external
                        // storage
                        b.putBoolean("return-data", true);
                        i.putExtras(b);
                        startActivityForResult(i, REQ_PHOTO);

                    }
                });
                Button photoPick = (Button) photo.findViewById(R.id.photo_btn_choose);
                photoPick.setOnClickListener(new OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        final Intent i = new Intent(Intent.ACTION_PICK,
                                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(i, REQ_CHOOSE);

                    }
                });
                Button artistChoose = (Button) photo.findViewById(R.id.photo_btn_artist);
                artistChoose.setOnClickListener(new OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        // An artist image needs an artist name to search by, so an empty field
                        // only shows a toast.
                        if (!txtArtist.getEditableText().toString().equals(""))
                        {
                            Intent i = new Intent(CreateTrackActivity.this, ArtistImageActivity.class);
                            i.putExtra("artist_name", txtArtist.getEditableText().toString());
                            startActivityForResult(i, REQ_ARTIST);
                        }
                        else
                        {
                            Toast.makeText(CreateTrackActivity.this, "Must choose artist",
                                    Toast.LENGTH_LONG).show();
                        }

                    }

                });
                diaPhoto.show();

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Photo chains: REQ_PHOTO leads to REQ_CROP_PHOTO, REQ_ARTIST to REQ_CROP_ARTIST, and
        // REQ_CHOOSE to REQ_CROP_GALLERY. Each successful crop reads the persisted URI into
        // capturedImage and shows it.
        Log.d(TAG, "in: req " + requestCode + " res: " + resultCode);
        if (requestCode == REQ_PHOTO)
        {
            Log.d(TAG, "REQ_PHOTO");
            if (diaPhoto != null)
            {
                diaPhoto.dismiss();
            }
            if (resultCode != RESULT_CANCELED)
            {
                // imageSource is set before cropping, so it stays 1 even if the crop is then
                // cancelled.
                imageSource = 1;
                // holdingImage is null if this activity was recreated while the camera ran; the
                // persisted URI restores it.
                if (holdingImage == null)
                {
                    holdingImage = getCaptured();
                }
                // genCropIntent uses the same URI as input and output, so the crop overwrites the
                // camera image in its MediaStore row.
                Intent i = genCropIntent(Uri.parse(holdingImage));
                startActivityForResult(i, REQ_CROP_PHOTO);

            }
            else
            {
                // The empty MediaStore row made before the capture is removed.
                String held = holdingImage != null ? holdingImage : getCaptured();
                if (held != null)
                {
                    getContentResolver().delete(Uri.parse(held), null, null);
                }
                holdingImage = null;
            }

        }
        else if (requestCode == REQ_PLACE)
        {
            // The result code is not checked here. A venue is taken whenever a venue_name extra is
            // present; the region branch needs RESULT_REGION.
            if (data != null)
            {
                if (data.hasExtra("venue_name"))
                {
                    txtPlace.setText(data.getStringExtra("venue_name"));

                    venueId = data.getStringExtra("venue_id");
                    venueName = data.getStringExtra("venue_name");
                    lat = data.getDoubleExtra("lat", 0);
                    lon = data.getDoubleExtra("lng", 0);
                    regionHandle = null;
                    regionHref = null;
                    regionName = null;
                    Log.d(TAG, venueName + " " + venueId);
                }
                else if (resultCode == PlacesActivity.RESULT_REGION)
                {
                    txtPlace.setText(data.getStringExtra("region_name"));
                    regionHandle = data.getStringExtra("simplegeo_handle");
                    regionHref = data.getStringExtra("simplegeo_href");
                    regionName = data.getStringExtra("region_name");
                    lat = data.getDoubleExtra("lat", 0);
                    lon = data.getDoubleExtra("lng", 0);
                    regions = data.getStringExtra("simplegeo_regions");

                    venueId = null;
                    venueName = null;
                }

                // Any returned data switches the place button to its added look, even when neither
                // branch matched.
                btnPlace.setImageResource(R.drawable.loc_added);
                btnPlace.setBackgroundResource(R.drawable.thin_border_black_pressed);
            }
        }
        else if (requestCode == REQ_SONG)
        {
            if (data != null)
            {
                Log.d(TAG,
                        "REQ_SONG: setting artist[" + data.getStringExtra("itunes_artist_name")
                                + "]" + " " + " track ["
                                + data.getStringExtra("itunes_track_name") + "]");
                txtSong.setText(data.getStringExtra("itunes_track_name"));

                txtArtist.setText(data.getStringExtra("itunes_artist_name"));

                // songMatch takes all extras of the search result, so its keys are whatever
                // SongSearchActivity returned.
                songMatch = data.getExtras();

                layoutSong.setVisibility(View.VISIBLE);

                btnPreview.setVisibility(View.VISIBLE);
                btnPlay.setVisibility(View.VISIBLE);
                // Album art only fills the photo when no image was chosen or the current one is
                // earlier album art. A camera photo, whose capturedImage is a content URI, is not
                // replaced.
                if (capturedImage == null || IMG_FILE.equals(capturedImage))
                {
                    showModalProgress();
                    new ImageGetter(songMatch.getString("image"), IMG_FILE_PATH)
                    {
                        @Override
                        protected void onPostExecute(String result)
                        {
                            hideModalProgress();
                            // The downloaded file at IMG_FILE_PATH is shown through its URI form
                            // IMG_FILE, which is also the value the check above compares against.
                            capturedImage = IMG_FILE;
                            setImage(false);
                        }
                    }.execute();
                }

                Log.d(TAG, "GOTTEN HERE");
            }
        }

        else if (requestCode == REQ_CROP_PHOTO)
        {
            if (resultCode != RESULT_CANCELED)
            {
                Log.d(TAG, "CROPPED : " + resultCode);
                // The persisted value is the camera row URI saved when capture began, which the
                // crop wrote over in place.
                capturedImage = getCaptured();
                // The cropped camera photo already lives in the media store row the camera wrote,
                // so, like gallery and artist images, it is not re-added.
                setImage(false);

            }
            else
            {
                Log.d(TAG, "CROP Cancelled : capturedImage:  " + capturedImage);
            }
        }
        else if (requestCode == REQ_CROP_ARTIST || requestCode == REQ_CROP_GALLERY)
        {
            if (resultCode != RESULT_CANCELED)
            {
                Log.d(TAG, "CROPPED : " + resultCode);
                // Both the artist and gallery flows persisted HOLD_FILE before cropping, so
                // capturedImage becomes HOLD_FILE in either case.
                capturedImage = getCaptured();
                setImage(false);
            }
            else
            {
                Log.d(TAG, "CROP Cancelled : capturedImage:  " + capturedImage);
            }
        }
        else if (requestCode == REQ_ARTIST)
        {

            // did grab, set up cropping
            if (resultCode != RESULT_CANCELED)
            {

                if (diaPhoto != null)
                {
                    diaPhoto.dismiss();
                }
                // The crop both reads and writes HOLD_FILE for an artist image.
                imageSource = 6;
                holdingImage = HOLD_FILE;
                saveCaptured(holdingImage);
                Intent i = genCropIntent(Uri.parse(holdingImage));
                startActivityForResult(i, REQ_CROP_ARTIST);

            }
        }
        else if (requestCode == REQ_CHOOSE)
        {

            if (resultCode != RESULT_CANCELED)
            {
                if (diaPhoto != null)
                {
                    diaPhoto.dismiss();
                }

                // A gallery pick must carry a data URI; without one the dialog closes and nothing
                // else changes.
                if (data != null && data.getData() != null)
                {
                    imageSource = 2;
                    holdingImage = data.getData().toString();
                    // HOLD_FILE is persisted instead of the picked URI because the crop output
                    // below goes there, and REQ_CROP_GALLERY reads the persisted value.
                    saveCaptured(HOLD_FILE);
                    Intent i = genCropIntent(Uri.parse(holdingImage));
                    // The gallery crop is written to HOLD_FILE so the original photo is kept.
                    i.putExtra("output", Uri.parse(HOLD_FILE));
                    // Asks the crop to encode its output as JPEG.
                    i.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
                    startActivityForResult(i, REQ_CROP_GALLERY);

                }

            }

        }
        else if (requestCode == REQ_PREVIEW)
        {
            Log.d(TAG, "in Preview");
            // RES_SWEET from the preview is passed up to this activity's caller and the form
            // closes. Any other result leaves the form as it was for more editing.
            if (resultCode == PreviewTrackActivity.RES_SWEET)
            {
                setResult(PreviewTrackActivity.RES_SWEET);
                finish();
            }
            else
            {
                Log.d(TAG, "else");
            }
        }
        else
        {
            // Unknown request codes are only logged.
            Log.d(TAG, "plain: " + (requestCode == REQ_PREVIEW));
            Log.d(TAG, "mod " + (requestCode == REQ_PHOTO));
            Log.d(TAG, "ELSE: req " + requestCode + "res: " + resultCode);
        }

    }

    /**
     * saveCaptured and getCaptured share one slot under the key CAPTURED_IMAGE for all three image
     * flows, so each new flow overwrites the last value.
     */
    public void saveCaptured(String data)
    {
        Persist.setString(this, "CAPTURED_IMAGE", data);
    }

    public String getCaptured()
    {
        return Persist.getString(this, "CAPTURED_IMAGE");
    }

    /**
     * Shows capturedImage in the photo button, shrunk to a 36dp square, and changes the hint to
     * offer a retake. With now true it also adds the file to the media store in the background;
     * every call in this class passes false.
     */
    public void setImage(final boolean now)
    {
        if (btnPhoto.getDrawable() != null)
        {
            // Clearing the drawable first makes setImageURI load again even when the URI is
            // unchanged. For example, a fresh download to IMG_FILE keeps the same URI.
            btnPhoto.setImageBitmap(null);

        }
        btnPhoto.setImageURI(Uri.parse(capturedImage));
        ViewGroup.LayoutParams lp = btnPhoto.getLayoutParams();
        Resources r = getResources();
        btnPhoto.setBackgroundResource(R.drawable.btn_blank);
        // Converts 36dp to pixels for this screen; at a density of 2.0 this gives 72 px. The cast
        // drops any fraction.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36, r
                .getDisplayMetrics());
        lp.height = px;
        lp.width = px;

        btnPhoto.setLayoutParams(lp);
        txtPhoto.setHint("Retake photo / Tap to change");

        txtPhoto.setTextSize(16);
        if (now)
        {
            new AsyncTask<String, String, String>()
            {
                @Override
                protected String doInBackground(String... params)
                {
                    // The content URI is turned into a file path because insertImage and
                    // scanMediaFile both take a path.
                    String path = Util.getRealPathFromURI(CreateTrackActivity.this, Uri
                            .parse(capturedImage));
                    ContentValues values = new ContentValues();
                    values.put("_data", path);
                    values.put("_display_name", "name");
                    values.put("title", "title");
                    values.put("_size", new File(path).length());
                    values.put("date_added", new Date().getTime() / 1000);
                    try
                    {

                        MediaStore.Images.Media.insertImage(getContentResolver(), path, "name",
                                "desc");
                    }
                    catch (FileNotFoundException e)
                    {
                        // A missing file is only logged, and the media scan below still runs.
                        Log.d(TAG, e.getMessage(), e);
                    }
                    Util.scanMediaFile(CreateTrackActivity.this, path);
                    return null;
                }

            }.execute();
        }

    }

    /**
     * Builds a CropImage intent that writes back over its input at CROP_SIZE square with a 1:1
     * aspect. return-data false means the result comes back through the output file, not as a
     * bitmap in the intent. Callers may override output, as the gallery flow does.
     */
    public Intent genCropIntent(Uri img)
    {
        Intent cropIntent = new Intent(CreateTrackActivity.this, CropImage.class);
        cropIntent.setData(img);

        cropIntent.putExtra("output", img);
        cropIntent.putExtra("outputX", CROP_SIZE);
        cropIntent.putExtra("outputY", CROP_SIZE);
        cropIntent.putExtra("aspectX", 1);
        cropIntent.putExtra("aspectY", 1);
        cropIntent.putExtra("scale", true);
        cropIntent.putExtra("noFaceDetection", true);
        cropIntent.putExtra("return-data", false);
        return cropIntent;
    }

    public void doArtistSearch()
    {
        // Only the artist is sent, so the search is by artist alone; its result comes back as
        // REQ_SONG.
        Intent i = new Intent(CreateTrackActivity.this, SongSearchActivity.class);
        i.putExtra("artist_name", txtArtist.getEditableText().toString());
        startActivityForResult(i, REQ_SONG);
    }

    /**
     * Left empty; this activity handles its results in onActivityResult.
     */
    @Override
    public void onResult(Intent i, int requestCode, int resultCode)
    {

    }

    /**
     * With error false, it scans the results for the first song whose name and artist_display_name
     * equal track and artist, ignoring case; for example, a result named "song a" by "BAND B"
     * matches track "Song A" by "Band B". The first match goes to setMatchedSong. If none matches,
     * it calls itself with error true. The error branch never reads results, so null is fine
     * there.
     */
    public void setSong(JSONArray results, boolean error, String artist, String track)
            throws JSONException
    {
        if (!error)
        {

            for (int i = 0; i < results.length(); i++)
            {
                JSONObject song = results.getJSONObject(i);
											
											String qArtist=null;
											String qTrack=null;
											if (song.has("artist_display_name")){
												qArtist=song.getString("artist_display_name");
											}
											if (song.has("name")){
												qTrack=song.getString("name");
											}
											
                // A result missing either field can't match and is skipped.
                if (qTrack!=null&&qArtist!=null&&qTrack.equalsIgnoreCase(track) && qArtist.equalsIgnoreCase(artist))
                {
                    setMatchedSong(song);
                    return;
                }
            }
            Log.d(TAG, "no song match in loop");
            setSong(null, true, artist, track);

        }
        else
        {
            hideModalProgress();
            // on error, adopt the arguments as the song infos
            Log.d(TAG, "fake song set!");
            // Only the two name keys are set. Other Song.songMatchConstants keys read as null when
            // the preview copies them.
            Bundle song = new Bundle();
            song.putString("itunes_artist_name", artist);
            song.putString("itunes_track_name", track);
            songMatch = song;
            // The marker stays up until the next onResume hides it.
            imgNoSample.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Song.returnTrackToCreate turns the API result into the same kind of intent that
     * SongSearchActivity returns, so songMatch has the same shape in both flows.
     */
    public void setMatchedSong(JSONObject result) throws JSONException
    {
        Log.d(TAG, "songs matched!");

        Intent matchedI = Song.returnTrackToCreate(result);
        songMatch = matchedI.getExtras();
        layoutSong.setVisibility(View.VISIBLE);

        btnPlay.setVisibility(View.VISIBLE);

        // Unlike the REQ_SONG path, album art is downloaded here without checking capturedImage,
        // and it then replaces the photo.
        new ImageGetter(songMatch.getString("image"), IMG_FILE_PATH)
        {
            @Override
            protected void onPostExecute(String result)
            {
                capturedImage = IMG_FILE;

                setImage(false);
                hideModalProgress();
            }
        }.execute();
        updateUI();

    }

    public void initUI()
    {
        // findViewById searches the layout set in onCreate, so this must run after setContentView.
        btnPlay = (ImageButton) findViewById(R.id.create_btn_play);
        btnPhoto = (RoundedImageView) findViewById(R.id.create_btn_photo);
        btnPreview = (Button) findViewById(R.id.create_btn_preview);

        layoutSong = (ViewGroup) findViewById(R.id.create_layout_song);

        btnPlace = (ImageButton) findViewById(R.id.create_btn_place);
        txtPlace = (TextView) findViewById(R.id.create_txt_place);
        txtDesc = (EditText) findViewById(R.id.create_txt_desc);
        txtArtist = (EditText) findViewById(R.id.create_txt_artist);
        txtSong = (TextView) findViewById(R.id.create_txt_song);
        txtPhoto = (TextView) findViewById(R.id.create_txt_photo);

        btnPause = (ImageButton) findViewById(R.id.create_btn_pause);

        btnChange = (Button) findViewById(R.id.create_btn_change);
        btnArtist = (Button) findViewById(R.id.create_btn_artist);

        imgNoSample = (ImageView) findViewById(R.id.create_img_nosample);
    }
}
