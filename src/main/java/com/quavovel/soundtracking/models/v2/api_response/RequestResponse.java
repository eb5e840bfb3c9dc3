/*
 * Parses a requests JSON response into request and reply lists, id-keyed maps of users and posts,
 * and pagination, then merges the replies into the requests ordered by update time. The users and
 * posts maps are created once and appended to, but the requests and replies lists are replaced on
 * every getFromJson call. Both the "requesters" and "users" arrays feed the same users map.
 */
package com.quavovel.soundtracking.models.v2.api_response;

import com.quavovel.soundtracking.models.v2.Pagination;
import com.quavovel.soundtracking.models.v2.Request;
import com.quavovel.soundtracking.models.v2.post.Post;
import com.quavovel.soundtracking.models.v2.user.CurrentUser;
import com.quavovel.soundtracking.models.v2.user.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestResponse {
    public static final String TAG = "FeedResponse";

    public ArrayList<Request> requests;
    public ArrayList<Request> replies;
    public LinkedHashMap<String, Post> posts;
    public LinkedHashMap<String, User> users;
    public CurrentUser current_user;
    public Pagination pagination;

    
    public void getFromJson (String response) {
        try {
            JSONObject jsonResponse = new JSONObject(response);
            if(jsonResponse.has("requests")) {
                // Each call assigns a fresh list from Request.getArrayFromJson, dropping requests
                // from earlier calls.
                requests = Request.getArrayFromJson(jsonResponse.getJSONArray("requests"));
            }
            if(jsonResponse.has("replies")) {
                replies = Request.getArrayFromJson(jsonResponse.getJSONArray("replies"));
            }
            if(jsonResponse.has("requesters")) {
                JSONArray jsonUsers = jsonResponse.getJSONArray("requesters");
                parseUsers(jsonUsers);
            }
            // Read after "requesters", so when both arrays hold the same id the entry from "users"
            // replaces it.
            if(jsonResponse.has("users")) {
                JSONArray jsonUsers = jsonResponse.getJSONArray("users");
                parseUsers(jsonUsers);
            }
            if(jsonResponse.has("posts")) {
                JSONArray jsonPosts = jsonResponse.getJSONArray("posts");
                parsePosts(jsonPosts);
            }
            if(jsonResponse.has("pagination")) {
                pagination = Pagination.getFromJson(jsonResponse.getJSONObject("pagination"));
            }
            // Merge replies into requests, newest first
            if (requests != null && replies != null) {
                // Runs only when both keys were present; the replies also stay in their own list,
                // so each reply object is then held by both lists.
                requests.addAll(replies);
                Collections.sort(requests, new DateComparator());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void parsePosts(JSONArray jsonArray) throws JSONException{ 
        if (posts == null) {
            posts = new LinkedHashMap<String, Post>();
        }
        for (int i=0; i<jsonArray.length(); i++) {
            Post post = Post.getFromJson(jsonArray.getJSONObject(i));
            posts.put(post.id, post);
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

    /**
     * Orders by descending updated_at by comparing rhs to lhs: if lhs is older, rhs.compareTo(lhs)
     * is positive and lhs sorts after rhs. As a non-static inner class it needs an enclosing
     * RequestResponse instance, which getFromJson supplies.
     */
    public class DateComparator implements Comparator<Request> {
        @Override
        public int compare(Request lhs, Request rhs) {
            return rhs.updated_at.compareTo(lhs.updated_at);
        }
    }
}
