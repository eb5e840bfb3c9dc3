/*
 * Turns a feed JSON response into a list of posts plus lookup maps of places, users, songs and
 * at-mention strings, along with the current user and pagination. getFromJson reads each top-level
 * key it finds and hands its value to a parse method. Each collection is created on first use and
 * is not reset by parsing, so parsing a second page appends to the same object. Posts keep server
 * order in a list, while places, users and songs are keyed by id so they can be looked up for a
 * post. getPostById searches the posts, and clearFeedResponse empties the collections so the
 * object can be reused.
 */
package com.quavovel.soundtracking.models.v2.api_response;

import com.quavovel.soundtracking.models.v2.Pagination;
import com.quavovel.soundtracking.models.v2.Place;
import com.quavovel.soundtracking.models.v2.Song;
import com.quavovel.soundtracking.models.v2.post.Post;
import com.quavovel.soundtracking.models.v2.user.CurrentUser;
import com.quavovel.soundtracking.models.v2.user.User;
import com.quavovel.soundtracking.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedResponse {
    public static final String TAG = "FeedResponse";

    public ArrayList<Post> posts;
    public LinkedHashMap<String, Place> places;
    public LinkedHashMap<String, User> users;
    public LinkedHashMap<String, Song> songs;
    public LinkedHashMap<String, String> at_mentions;
    public CurrentUser current_user;
    public Pagination pagination;

    /**
     * A JSONException stops parsing at that key and is only printed, so keys read earlier stay
     * filled and later ones are skipped; the elapsed time is logged either way.
     */
    public void getFromJson (String response) {
        long preExec = System.currentTimeMillis();
        
        try {
            JSONObject jsonResponse = new JSONObject(response);
            // A "posts" array wins over a single "post" object; when both are present the single
            // one is not read.
            if(jsonResponse.has("posts")) {
                JSONArray jsonPosts = jsonResponse.getJSONArray("posts");
                parsePosts(jsonPosts);
            } else if (jsonResponse.has("post")) {
                parseSinglePost(jsonResponse.getJSONObject("post"));
            }
            if(jsonResponse.has("places")) {
                JSONArray jsonPlaces = jsonResponse.getJSONArray("places");
                parsePlaces(jsonPlaces);
            }
            if(jsonResponse.has("users")) {
                JSONArray jsonUsers = jsonResponse.getJSONArray("users");
                parseUsers(jsonUsers);
            }
            if(jsonResponse.has("songs")) {
                JSONArray jsonSongs = jsonResponse.getJSONArray("songs");
                parseSongs(jsonSongs);
            }
            if(jsonResponse.has("at_mentions")) {
                JSONObject jsonAtMentions = jsonResponse.getJSONObject("at_mentions");
                parseAtMentions(jsonAtMentions);
            }
            if(jsonResponse.has("current_user")) {
                // The current_user already held is passed into CurrentUser.getFromJson together
                // with the new JSON.
                current_user = CurrentUser.getFromJson(jsonResponse.getJSONObject("current_user"), current_user);
            }
            if(jsonResponse.has("pagination")) {
                // Pagination is replaced on each parse rather than merged.
                pagination = Pagination.getFromJson(jsonResponse.getJSONObject("pagination"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        long endExec = System.currentTimeMillis();
        Logger.i(TAG, "Feed json parsed in " + (endExec - preExec) + " milliseconds");
    }
    public void parseAtMentions(JSONObject jsonAtMentions) throws JSONException {
        if (at_mentions == null) {
            at_mentions = new LinkedHashMap<String, String>();
        }
        Iterator<String> keys = jsonAtMentions.keys();
        while(keys.hasNext()) {
            String key = keys.next();
            // Unlike the id-keyed maps, the first value for a mention key is kept: a second page
            // mapping the same key to another string leaves the first string in place.
            if (!at_mentions.containsKey(key)) {
                at_mentions.put(key, jsonAtMentions.getString(key));
            }
        }
    }

    public void parsePosts(JSONArray jsonArray) throws JSONException{ 
        if (posts == null) {
            posts = new ArrayList<Post>();
        }
        for (int i=0; i<jsonArray.length(); i++) {
            Post post = Post.getFromJson(jsonArray.getJSONObject(i));
            posts.add(post);
        }

    }

    public void parseSinglePost(JSONObject json) throws JSONException {
        if (posts == null) {
            posts = new ArrayList<Post>();
        }
        Post post = Post.getFromJson(json);
        posts.add(post);
    }

    public void parsePlaces(JSONArray jsonArray) throws JSONException{ 
        if (places == null) {
            places = new LinkedHashMap<String, Place>();
        }
        for (int i=0; i<jsonArray.length(); i++) {
            Place place = Place.getFromJson(jsonArray.getJSONObject(i));

            // put on an id that is already present replaces the value but, as LinkedHashMap does,
            // keeps the entry's original insertion position.
            places.put(place.id, place);
        }
    }

    public void parseUsers(JSONArray jsonArray) throws JSONException{ 
        if (users == null) {
            users = new LinkedHashMap<String, User>();
        }
        for (int i=0; i<jsonArray.length(); i++) {
            User user = User.getFromJson(jsonArray.getJSONObject(i));
            users.put(user.id, user);
        }
    }

    public void parseSongs(JSONArray jsonArray) throws JSONException{ 
        if (songs == null) {
            songs = new LinkedHashMap<String, Song>();
        }
        for (int i=0; i<jsonArray.length(); i++) {
            Song song = Song.getFromJson(jsonArray.getJSONObject(i));
            songs.put(song.id, song);
        }
    }

    /**
     * Linear scan returning the first post whose id equals the argument, or null when nothing
     * matches or no posts were parsed.
     */
    public Post getPostById(String id) {
        Post post = null;
        if (posts == null) {
            return null;
        }

        for (Post p : posts) {
            if (p.id.equals(id)) {
                post = p;
                break;
            }
        }

        return post;
    }

    /**
     * at_mentions, current_user and pagination are not touched here.
     */
    public void clearFeedResponse() {
        if (posts != null) {
            posts.clear();
        }
        if (places != null) {
            places.clear();
        }
        if (users != null) {
            users.clear();
        }
        if (songs != null) {
            songs.clear();
        }
    }

}
