/*
 * Parses a notifications JSON response into a list of notifications, id-keyed maps of posts and
 * users, and the pagination block. getFromJson dispatches each key it finds to its parse method.
 * The collections are created on first use and appended to on later calls, while pagination is
 * replaced by the latest page. Callers match notifications to posts and users by id through the
 * maps afterwards.
 */
package com.quavovel.soundtracking.models.v2.api_response;

import com.quavovel.soundtracking.models.v2.Notification;
import com.quavovel.soundtracking.models.v2.Pagination;
import com.quavovel.soundtracking.models.v2.post.Post;
import com.quavovel.soundtracking.models.v2.user.CurrentUser;
import com.quavovel.soundtracking.models.v2.user.User;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationResponse {
    public static final String TAG = "FeedResponse";

    public ArrayList<Notification> notifications;
    public LinkedHashMap<String, Post> posts;
    public LinkedHashMap<String, User> users;
    public CurrentUser current_user;
    public Pagination pagination;

    
    /**
     * A JSONException is printed and ends parsing, so keys after the failing one are skipped while
     * earlier results stay.
     */
    public void getFromJson (String response) {
        try {
            JSONObject jsonResponse = new JSONObject(response);
            if(jsonResponse.has("notifications")) {
                parseNotifications(jsonResponse.getJSONArray("notifications"));
            }
            if(jsonResponse.has("users")) {
                parseUsers(jsonResponse.getJSONArray("users"));
            }
            if(jsonResponse.has("posts")) {
                parsePosts(jsonResponse.getJSONArray("posts"));
            }
            if(jsonResponse.has("pagination")) {
                pagination = Pagination.getFromJson(jsonResponse.getJSONObject("pagination"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps server order and duplicates, appending after any notifications from earlier calls.
     */
    public void parseNotifications(JSONArray jsonArray) throws JSONException{ 
        if (notifications == null) {
            notifications = new ArrayList<Notification>();
        }
        for (int i=0; i<jsonArray.length(); i++) {
            Notification notification = Notification.getFromJson(jsonArray.getJSONObject(i));
            notifications.add(notification);
        }

    }

    public void parsePosts(JSONArray jsonArray) throws JSONException{ 
        if (posts == null) {
            posts = new LinkedHashMap<String, Post>();
        }
        for (int i=0; i<jsonArray.length(); i++) {
            Post post = Post.getFromJson(jsonArray.getJSONObject(i));
            // A repeated post id overwrites the earlier post but keeps that entry's position in
            // the map's insertion order.
            posts.put(post.id, post);
        }
    }

    /**
     * Same rule for repeated ids as parsePosts.
     */
    public void parseUsers(JSONArray jsonArray) throws JSONException{ 
        if (users == null) {
            users = new LinkedHashMap<String, User>();
        }
        for (int i=0; i<jsonArray.length(); i++) {
            User user = User.getFromJson(jsonArray.getJSONObject(i));
            users.put(user.id, user);
        }
    }
}
