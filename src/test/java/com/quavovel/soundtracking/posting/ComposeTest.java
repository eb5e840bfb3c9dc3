/*
 * Robolectric tests of composing a post: the CreatePostActivity opened for a catalog song, photos
 * from the gallery, camera, Instagram and artist images that all pass through the CropImage
 * screen, place picking from a location fix, a search or a cache, friend tagging up to its limit,
 * and the PostConfirmationActivity shown after posting. Each test opens a child screen with a
 * click, takes it with next, acts on it, and returns the result to the caller with back. Outcomes
 * are checked on the views, in the toasts and dialogs, and on the server through call and
 * Kept.shares. Stopping the server part way through a test is how the offline paths are reached.
 */
package com.quavovel.soundtracking.posting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;
import backend.Kept;

import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.activities.AlsoTrackedActivity;
import com.quavovel.soundtracking.activities.CreatePostActivity;
import com.quavovel.soundtracking.activities.GoogleImageActivity;
import com.quavovel.soundtracking.activities.NameTaggingActivity;
import com.quavovel.soundtracking.activities.PlacesActivity;
import com.quavovel.soundtracking.activities.PostConfirmationActivity;
import com.quavovel.soundtracking.activities.SongSearchActivity;
import com.quavovel.soundtracking.activities.SubPagesActivity;
import com.quavovel.soundtracking.activities.TabsActivity;
import com.quavovel.soundtracking.dialogs.InstagramLoginDialog;
import com.quavovel.soundtracking.io.Persist;
import com.quavovel.soundtracking.models.v2.Song;
import com.quavovel.soundtracking.models.v2.post.Post;
import com.quavovel.soundtracking.ui.ThumbList;
import com.quavovel.soundtracking.util.cropper.CropImage;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

public class ComposeTest extends PostingBase {

    /** The post screen for a catalog song, as the song search opens it. */
    CreatePostActivity compose(String query) throws Exception {
        // Takes the first hit of the song search, so the query must match at least one song or
        // getJSONObject(0) throws.
        JSONObject song = call("GET", "/v2/songs/search.json?q=" + query, null).getJSONArray("songs").getJSONObject(0);
        // The song goes in under the same extra key the song search uses, built from that search
        // result's JSON.
        Intent i = new Intent(app, CreatePostActivity.class).putExtra("com.quavovel.soundtracking.models.SONG", Song.getFromJson(song));
        // setup drives the activity through create, start and resume, so its views are ready when
        // it is returned.
        return Robolectric.buildActivity(CreatePostActivity.class, i).setup().get();
    }

    /** The phone's position fix, in the Mission District unless moved. */
    void locate() {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(37.7599);
        l.setLongitude(-122.4148);
        // The fix carries the current time, not zero, so it counts as a fresh position.
        l.setTime(System.currentTimeMillis());
        // The fix is reported through the Robolectric shadow of the LocationManager.
        shadowOf((LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(l);
    }

    /** This user's Twitter account, linked on the server and on the phone. */
    void linkTwitter(String token) throws Exception {
        // Links on the server with token "tw1" and stores that same token on the device under
        // "twitter_token", so server and phone agree.
        call("POST", "/v2/authentications", token, "provider", "twitter", "token", "tw1", "secret", "s", "mode", "link");
        Persist.setString(app, "twitter_token", "tw1");
    }

    static byte[] picture() throws Exception {
        // Reads the PNG bytes from the test backend; several tests register them as photo content
        // or write them as a camera shot.
        return new URL(BackendServer.BASE + "/images/porch.png").openStream().readAllBytes();
    }

    static void pickPhoto(Activity act, int item) {
        act.findViewById(R.id.layout_photo_overlay).performClick();
        // The latest popup is the one the overlay click just opened. Its listener is called
        // directly with the menu item whose id is item.
        android.widget.PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    /** Accepts the frame the crop screen offers and hands the crop back. */
    void crop(Activity caller) {
        // Clearing the static result first means the assertNotNull below proves that this crop
        // produced a new image.
        CropImage.croppedImage = null;
        CropImage crop = next(CropImage.class);
        ArrayList<View> ok = new ArrayList<>();
        crop.getWindow().getDecorView().findViewsWithText(ok, "OK", View.FIND_VIEWS_WITH_TEXT);
        // The OK click is repeated inside the poll until the crop screen is finishing, so a click
        // that lands before the screen is ready is simply tried again.
        waitFor("crop", () -> { ok.get(0).performClick(); return crop.isFinishing(); });
        back(caller, crop);
        assertNotNull(CropImage.croppedImage);
        // The photo label becoming visible on the caller shows that it took the crop.
        assertEquals(View.VISIBLE, caller.findViewById(R.id.txt_photo).getVisibility());
    }

    static void tap(Activity act, int list, int row) {
        AbsListView v = (AbsListView) act.findViewById(list);
        // Waits until the adapter has more than row items, so the index clicked is valid. For
        // example, row 1 needs at least two items.
        waitFor("rows", () -> v.getAdapter() != null && v.getAdapter().getCount() > row);
        shadowOf(v).performItemClick(row);
    }

    @Test
    public void aPostCarriesTextPhotoPlaceAndTagsToTheServerAndTheFeed() throws Exception {
        String me = logIn("ann");
        String bob = signUp("bob");
        // Bob follows ann by her stored id. Ann's post should then be first in bob's friends feed,
        // which is where the test reads it.
        call("POST", "/v2/users/" + Persist.getString(app, "id") + "/follow", bob);
        // Bob's earlier post at this venue gives the place feed on the confirmation screen
        // something to show.
        call("POST", "/v2/posts", bob, "song_id", "s013", "foursquare_venue_id", "4sq00001");
        linkTwitter(me);
        locate();
        CreatePostActivity post = compose("copper");

        ((EditText) post.findViewById(R.id.txt_description)).setText("Porch music with @bob");

        // The gallery pick returns this content URI, and the resolver is set up to serve the
        // picture bytes for it.
        Uri photo = Uri.parse("content://media/external/images/media/7");
        shadowOf(app.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(picture()));
        pickPhoto(post, R.id.menu_chose_picture);
        answer(post, Activity.RESULT_OK, new Intent().setData(photo));
        crop(post);

        post.findViewById(R.id.layout_map).performClick();
        PlacesActivity places = next(PlacesActivity.class);
        // Row 0 of the venue list near the fix is the venue the later assertions expect, Blue
        // Finch Coffee.
        tap(places, R.id.places_layout_venues, 0);
        back(post, places);

        post.findViewById(R.id.btn_tag_friends).performClick();
        NameTaggingActivity tagging = next(NameTaggingActivity.class);
        ((EditText) tagging.findViewById(R.id.et_search_name)).setText("b");
        // Typing "b" leaves bob as the first match, the one tapped.
        tap(tagging, R.id.list_name_search, 0);
        tagging.onBackPressed();
        back(post, tagging);

        // Turns on the Twitter share before posting; it is checked later through the TWShare flag
        // and Kept.shares.
        post.findViewById(R.id.btn_preview_tw).performClick();
        tapAction(post, R.id.btn_soundtrack_it);
        waitFor("posted", () -> shadowOf(app).peekNextStartedActivity() != null);
        // UPDATE_FEEDS is cleared only once posting has started the next screen, so the wait below
        // sees it set again by what runs after the post.
        app.UPDATE_FEEDS = false;
        PostConfirmationActivity done = next(PostConfirmationActivity.class);
        waitFor("place feed", () -> ((ViewGroup) done.findViewById(R.id.also_posted_from_ll)).getChildCount() == 2);
        assertEquals("from Blue Finch Coffee", ((TextView) done.findViewById(R.id.tvAlsoTrackedFrom)).getText().toString());
        waitFor("the automatic share", () -> app.UPDATE_FEEDS);

        JSONObject p = call("GET", "/v2/feeds/friends", bob).getJSONArray("posts").getJSONObject(0);
        assertEquals("Porch music with @bob", p.getString("description"));
        assertEquals("photo", p.getString("image_type"));
        // The server reports the place id as the venue id with an "f" prefix.
        assertEquals("f4sq00001", p.getString("place_id"));
        // The single tagged id must be bob's user id, as the server reports it to bob.
        assertEquals(call("GET", "/v2/users/self", bob).getJSONObject("user").getString("id"), p.getJSONArray("tagged_user_ids").getString(0));
        assertTrue(Persist.getBoolean(app, "TWShare"));
        assertEquals(Arrays.asList("twitter"), Kept.shares(server, p.getString("id")));

        // A fresh TabsActivity should show the new post in the feed together with the "@"-prefixed
        // venue name.
        TabsActivity tabs = Robolectric.buildActivity(TabsActivity.class).setup().get();
        waitFor("feed", () -> texts(tabs.getWindow().getDecorView()).contains("Porch music with @bob"));
        assertTrue(texts(tabs.getWindow().getDecorView()).contains("@Blue Finch Coffee"));
    }

    @Test
    public void withoutASongPostingShowsAToastAndSendsNothing() throws Exception {
        String me = logIn("ann");
        Uri photo = Uri.parse("content://media/external/images/media/8");
        shadowOf(app.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(picture()));
        // Opening the post screen from a shared image, with no song, shows the "Search for a song"
        // toast and then sends the user through the cropper into the song search.
        Intent share = shared(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, photo));
        CreatePostActivity post = Robolectric.buildActivity(CreatePostActivity.class, share).setup().get();
        assertEquals("Search for a song", ShadowToast.getTextOfLatestToast());
        crop(post);
        SongSearchActivity search = next(SongSearchActivity.class);
        search.onBackPressed();
        back(post, search);

        // The user backed out of the song search, so posting is refused with a toast.
        tapAction(post, R.id.btn_soundtrack_it);
        assertEquals("Choose a song first.", ShadowToast.getTextOfLatestToast());
        // The pause gives any request that was sent anyway time to reach the server before the
        // post count is checked.
        Thread.sleep(500);
        assertEquals(0, call("GET", "/v2/users/self/posts", me).getJSONArray("posts").length());
    }

    @Test
    public void photosComeFromTheCameraInstagramAndArtistImagesThroughTheCropper() throws Exception {
        logIn("ann");
        CreatePostActivity post = compose("copper");

        pickPhoto(post, R.id.menu_take_photo);
        Intent camera = shadowOf(app).getNextStartedActivity();
        // The camera intent carries the output URI. The test writes the picture there itself and
        // answers with RESULT_OK and no data, as a camera app that saves to the given URI would.
        Uri shot = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = app.getContentResolver().openOutputStream(shot)) { out.write(picture()); }
        shadowOf(post).receiveResult(camera, Activity.RESULT_OK, null);
        crop(post);

        pickPhoto(post, R.id.menu_chose_instagram_picture);
        runFor(100);
        WebView web = (WebView) ShadowDialog.getLatestDialog().findViewById(R.id.webview);
        // Calling onPageStarted with the redirect URL that carries an access token in its fragment
        // stands in for a finished Instagram login. After that the picture grid opens.
        shadowOf(web).getWebViewClient().onPageStarted(web, InstagramLoginDialog.REDIRECT_URL + "/#access_token=ig7", null);
        SubPagesActivity grid = next(SubPagesActivity.class);
        tap(grid, R.id.trending_list, 0);
        waitFor("picked", grid::isFinishing);
        back(post, grid);
        crop(post);

        pickPhoto(post, R.id.menu_chose_google_picture);
        GoogleImageActivity images = next(GoogleImageActivity.class);
        // Index 1 is tapped, so the picked artist image is the second in the grid.
        tap(images, R.id.artist_image_grid, 1);
        waitFor("picked", images::isFinishing);
        back(post, images);
        crop(post);
    }

    @Test
    public void placesComeFromTheLocationASearchAndTheCache() throws Exception {
        logIn("ann");
        locate();
        CreatePostActivity post = compose("copper");
        post.findViewById(R.id.layout_map).performClick();
        PlacesActivity places = next(PlacesActivity.class);
        ListView venues = (ListView) places.findViewById(R.id.places_layout_venues);
        // With the fix in place, the venue list should fill with exactly 10 entries.
        waitFor("venues", () -> venues.getAdapter() != null && venues.getAdapter().getCount() == 10);
        waitFor("neighbourhood", () -> ((TextView) places.findViewById(R.id.regionName)).getText().toString().equals("Mission District"));
        ((EditText) places.findViewById(R.id.places_search)).setText("vinyl");
        places.findViewById(R.id.places_btn_search).performClick();
        // The "vinyl" search narrows the list to a single venue.
        waitFor("search", () -> venues.getAdapter().getCount() == 1);
        // The neighbourhood row picks the region itself, so the post shows "From" and the region,
        // not "@" and a venue.
        places.findViewById(R.id.neighborhood_row).performClick();
        back(post, places);
        assertEquals("From Mission District", ((TextView) post.findViewById(R.id.txt_location)).getText().toString());

        // With the server stopped, opening places again shows an alert. Its positive button leads
        // on to a PlacesActivity whose row 0 is expected to be Mission Vinyl Exchange.
        server.stop();
        post.findViewById(R.id.layout_map).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runFor(100);
        PlacesActivity again = next(PlacesActivity.class);
        tap(again, R.id.places_layout_venues, 0);
        back(post, again);
        assertEquals("@ Mission Vinyl Exchange", ((TextView) post.findViewById(R.id.txt_location)).getText().toString());
    }

    @Test
    public void withoutALocationPlacesSayTheyFailedUntilAFixArrives() throws Exception {
        logIn("ann");
        CreatePostActivity post = compose("copper");
        post.findViewById(R.id.layout_map).performClick();
        PlacesActivity places = next(PlacesActivity.class);
        runFor(100);
        // No fix has been set yet, so places fail with a toast and the venue list gets no adapter.
        assertEquals("Could not load places.", ShadowToast.getTextOfLatestToast());
        assertNull(((ListView) places.findViewById(R.id.places_layout_venues)).getAdapter());
        locate();
        // tap waits for the rows, which arrive only once locate supplies a fix.
        tap(places, R.id.places_layout_venues, 0);
    }

    @Test
    public void upToEightFriendsAreTaggedAndANinthIsRefused() throws Exception {
        logIn("ann");
        // Nine users, fan1 to fan9, follow ann, one more than the tagging limit.
        for (int k = 1; k <= 9; k++) call("POST", "/v2/users/" + Persist.getString(app, "id") + "/follow", signUp("fan" + k));
        CreatePostActivity post = compose("copper");
        post.findViewById(R.id.btn_tag_friends).performClick();
        NameTaggingActivity tagging = next(NameTaggingActivity.class);
        EditText name = (EditText) tagging.findViewById(R.id.et_search_name);
        name.setText("f");
        // Row 0 is tapped eight times; the info text must then report the limit.
        for (int k = 0; k < 8; k++) tap(tagging, R.id.list_name_search, 0);
        assertEquals("You can tag up to 8 friends.", ((TextView) tagging.findViewById(R.id.txt_info)).getText().toString());
        // Changing the query to "fa" refreshes the list before the ninth tap, which must be
        // refused; the count on the post screen stays at 8.
        name.setText("fa");
        tap(tagging, R.id.list_name_search, 0);
        tagging.onBackPressed();
        back(post, tagging);
        assertEquals("8", ((TextView) post.findViewById(R.id.txt_friend_tag_count)).getText().toString());
    }

    @Test
    public void aTaggedFriendShowsInTheThumbGrid() throws Exception {
        logIn("ann");
        call("POST", "/v2/users/" + Persist.getString(app, "id") + "/follow", signUp("bob"));
        CreatePostActivity post = compose("copper");
        post.findViewById(R.id.btn_tag_friends).performClick();
        NameTaggingActivity tagging = next(NameTaggingActivity.class);
        ThumbList thumbs = (ThumbList) tagging.findViewById(R.id.thumb_list);
        runFor(100);
        // The first cell of the thumb grid has no tag until a friend is tagged; after tagging bob
        // it is tagged "user".
        assertNull(thumbs.getChildAt(0).getTag());
        ((EditText) tagging.findViewById(R.id.et_search_name)).setText("b");
        tap(tagging, R.id.list_name_search, 0);
        runFor(100);
        assertEquals("user", thumbs.getChildAt(0).getTag());
    }

    @Test
    public void anInstagramPictureThatCannotLoadSaysSoOnShareAndTheScreenCanTurn() throws Exception {
        String me = logIn("ann");
        PackageInfo instagram = new PackageInfo();
        instagram.packageName = "com.instagram.android";
        // A package under Instagram's name is installed so that the confirmation screen offers the
        // Instagram share, which the instagramShare flag also turns on.
        shadowOf(app.getPackageManager()).installPackage(instagram);
        Persist.setBoolean(app, "instagramShare", true);
        Song song = Song.getFromJson(call("GET", "/v2/songs/search.json?q=copper", null).getJSONArray("songs").getJSONObject(0));
        JSONObject post = call("POST", "/v2/posts", me, "song_id", song.id).getJSONObject("post");
        // A picture that no earlier test has put in the image cache.
        post.getJSONObject("image_urls").put("large", BackendServer.BASE + "/photos/0.jpg?size=large");
        Intent i = new Intent(app, PostConfirmationActivity.class).putExtra("com.quavovel.soundtracking.models.SONG", song)
                .putExtra("com.quavovel.soundtracking.models.POST", Post.getFromJson(post));
        // Stopping the server before the screen starts makes loading the uncached picture fail.
        server.stop();
        ActivityController<PostConfirmationActivity> done = Robolectric.buildActivity(PostConfirmationActivity.class, i).setup();
        runFor(500);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_instagram_share).performClick();
        waitFor("the failure", () -> app.getString(R.string.sorry_an_error_occured_generating_instagram_picture).equals(ShadowToast.getTextOfLatestToast()));
        // After the failure, no fragment with the loading tag may remain.
        assertNull(done.get().getSupportFragmentManager().findFragmentByTag(app.getString(R.string.loading_data)));

        // recreate rebuilds the activity as a configuration change would. The dialog with the song
        // name must come back, with exactly one fragment in the manager.
        done.recreate();
        runFor(100);
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(song.name));
        assertEquals(1, done.get().getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void theConfirmationSharesShowsFansAndThePlaceFeedThenReturnsToTheTabs() throws Exception {
        String me = logIn("ann");
        String bob = signUp("bob");
        call("POST", "/v2/posts", bob, "song_id", "s005", "foursquare_venue_id", "4sq00002");
        linkTwitter(me);
        Persist.setBoolean(app, "TWShare", true);
        // With auto_location on and a fix set, the post screen fills in the region by itself,
        // without the places screen.
        Persist.setBoolean(app, "auto_location", true);
        locate();
        CreatePostActivity post = compose("copper");
        waitFor("place", () -> ((TextView) post.findViewById(R.id.txt_location)).getText().toString().equals("From Mission District"));
        tapAction(post, R.id.btn_soundtrack_it);
        waitFor("posted", () -> shadowOf(app).peekNextStartedActivity() != null);
        PostConfirmationActivity done = next(PostConfirmationActivity.class);
        View fans = done.findViewById(R.id.rlstuff);
        // Bob posted a song earlier, so the confirmation should report one fan and list posts in
        // the place feed.
        waitFor("fans", () -> texts(done.getWindow().getDecorView()).contains("1 fan of this song"));
        waitFor("place feed", () -> ((ViewGroup) done.findViewById(R.id.also_posted_from_ll)).getChildCount() == 2);
        assertTrue(texts(done.getWindow().getDecorView()).contains("@junipervale"));

        // Tapping the fans area opens AlsoTrackedActivity, which should list bob.
        fans.performClick();
        AlsoTrackedActivity also = next(AlsoTrackedActivity.class);
        waitFor("fan list", () -> texts(also.getWindow().getDecorView()).contains("bob"));

        // The done action leaves the confirmation and starts TabsActivity, which next expects.
        tapAction(done, R.id.item_done);
        next(TabsActivity.class);
    }
}
