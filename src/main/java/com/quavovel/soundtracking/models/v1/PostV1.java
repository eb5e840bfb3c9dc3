/*
 * Models one post about a song. Most fields map to columns of the posts_st table through ORMLite,
 * while song, place, tagged friends and image URLs have no column and live only on the object.
 * Comments, likes and loves are loaded with the post from their own tables, and separate count
 * fields hold the totals as stored. createBundle turns the post into request parameters, reading
 * the song, place and tagged friends set on this object, the stored sharing flags from Persist,
 * and the current position from UserSingleton. The constants list the values used for image_source
 * and broadcast_source.
 */
package com.quavovel.soundtracking.models.v1;

import android.content.Context;
import android.os.Bundle;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.quavovel.soundtracking.auth.UserSingleton;
import com.quavovel.soundtracking.io.Persist;
import com.quavovel.soundtracking.util.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

@DatabaseTable(tableName = "posts_st")
public class PostV1 {

    public PostV1() {
    }

    /**
     * Starts a post for the given song. createBundle reads this song, so it must not be null by
     * then.
     */
    public PostV1(SongST song) {
        this.song = song;
    }

    @DatabaseField
    Date created_at;

    public Date getCreated_at() {
        return created_at;
    }

    public void setCreated_at(Date created_at) {
        this.created_at = created_at;
    }

    @DatabaseField
    String artist_name;

    public String getArtist_name() {
        return artist_name;
    }

    public void setArtist_name(String artist_name) {
        this.artist_name = artist_name;
    }

    @DatabaseField
    String track_name;

    public String getTrack_name() {
        return track_name;
    }

    public void setTrack_name(String track_name) {
        this.track_name = track_name;
    }

    /**
     * Starts as an empty string, which is what createBundle sends when no description was set.
     */
    @DatabaseField
    String description = "";

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * canBeNull = false makes ORMLite reject a row without a user. As a foreign field, only the
     * user's id is stored, in a column named user_id by default.
     */
    @DatabaseField(canBeNull = false, foreign = true)
    User user;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    /**
     * eager = true makes ORMLite load all comments of this post whenever the post is read. This
     * requires Comment to hold a foreign field back to PostV1. The same applies to likes and loves
     * below.
     */
    @ForeignCollectionField(eager = true)
    Collection<Comment> comments;

    public Collection<Comment> getComments() {
        return comments;
    }

    public void setComments(Collection<Comment> comments) {
        this.comments = comments;
    }

    @ForeignCollectionField(eager = true)
    Collection<Like> likes;

    public Collection<Like> getLikes() {
        return likes;
    }

    public void setLikes(Collection<Like> likes) {
        this.likes = likes;
    }

    @ForeignCollectionField(eager = true)
    Collection<Love> loves;

    public Collection<Love> getLoves() {
        return loves;
    }

    public void setLoves(Collection<Love> loves) {
        this.loves = loves;
    }

    /**
     * This count is set independently of the comments collection; nothing in this class derives
     * one from the other.
     */
    @DatabaseField
    int comments_count;

    public int getComments_count() {
        return comments_count;
    }

    public void setComments_count(int comments_count) {
        this.comments_count = comments_count;
    }

    @DatabaseField
    int likes_count;

    public int getLikes_count() {
        return likes_count;
    }

    public void setLikes_count(int likes_count) {
        this.likes_count = likes_count;
    }

    @DatabaseField
    int loves_count;

    public int getLoves_count() {
        return loves_count;
    }

    public void setLoves_count(int loves_count) {
        this.loves_count = loves_count;
    }

    @DatabaseField
    Boolean has_image = false;

    public Boolean getHas_image() {
        return has_image;
    }

    public void setHas_image(Boolean has_image) {
        this.has_image = has_image;
    }

    @DatabaseField
    String image;

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    @DatabaseField
    String broadcast_source;

    public String getBroadcast_source() {
        return broadcast_source;
    }

    public void setBroadcast_source(String broadcast_source) {
        this.broadcast_source = broadcast_source;
    }

    @DatabaseField
    String region_id;

    public String getRegion_id() {
        return region_id;
    }

    public void setRegion_id(String region_id) {
        this.region_id = region_id;
    }

    /**
     * Stored as Java-serialized bytes in one column through SERIALIZABLE.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    ArrayList<String> region_ids;

    public ArrayList<String> getRegion_ids() {
        return region_ids;
    }

    public void setRegion_ids(ArrayList<String> region_ids) {
        this.region_ids = region_ids;
    }

    /**
     * Has no database column. createBundle joins the ids of its users into tagged_user_ids.
     */
    UserList tagged_friends;

    public UserList getTagged_friends() {
        return tagged_friends;
    }

    public void setTagged_friends(UserList tagged_friends) {
        this.tagged_friends = tagged_friends;
    }

    @DatabaseField
    Boolean current_user_liked;

    public Boolean getCurrent_user_liked() {
        return current_user_liked;
    }

    public void setCurrent_user_liked(Boolean current_user_liked) {
        this.current_user_liked = current_user_liked;
    }

    @DatabaseField
    Boolean current_user_loved;

    public Boolean getCurrent_user_loved() {
        return current_user_loved;
    }

    public void setCurrent_user_loved(Boolean current_user_loved) {
        this.current_user_loved = current_user_loved;
    }

    @DatabaseField
    Boolean current_user_commented;

    public Boolean getCurrent_user_commented() {
        return current_user_commented;
    }

    public void setCurrent_user_commented(Boolean current_user_commented) {
        this.current_user_commented = current_user_commented;
    }

    @DatabaseField
    String id;

    public String getId() {
        return id;
    }

    /**
     * The local primary key. It is assigned rather than generated, so it must be set before the
     * post is created, and it is left out of JSON. id is kept as a separate column.
     */
    @JsonIgnore
    @DatabaseField(id = true)
    Integer id_orm;

    public Integer getId_orm() {
        return id_orm;
    }

    public void setId_orm(Integer id_orm) {
        this.id_orm = id_orm;
    }

    @DatabaseField
    Date updated_at;

    public Date getUpdated_at() {
        return updated_at;
    }

    @DatabaseField
    int view_count;

    public int getView_count() {
        return view_count;
    }

    @DatabaseField
    String image_source;

    /**
     * Each of these four getters reads from image_urls, which has no column, so each requires
     * image_urls to be non-null.
     */
    public String getImage_large() {
        return getImage_urls().getLarge();
    }

    public String getImage_medium() {
        return getImage_urls().getMedium();
    }

    public String getImage_small() {
        return getImage_urls().getSmall();
    }

    public String getImage_thumb() {
        return getImage_urls().getThumb();
    }

    public String getImage_source() {
        return image_source;
    }

    public void setImage_source(String image_source) {
        this.image_source = image_source;
    }

    @DatabaseField
    String itunes_linkshare_url;

    public String getItunes_linkshare_url() {
        return itunes_linkshare_url;
    }

    @DatabaseField
    String itunes_preview_url;

    public String getItunes_preview_url() {
        return itunes_preview_url;
    }

    @DatabaseField
    String itunes_track_url;

    public String getItunes_track_url() {
        return itunes_track_url;
    }

    @DatabaseField
    String rdio_linkshare_url;

    public String getRdio_linkshare_url() {
        return rdio_linkshare_url;
    }

    @DatabaseField
    String rdio_short_url;

    public String getRdio_short_url() {
        return rdio_short_url;
    }

    @DatabaseField
    String rdio_track_key;

    public String getRdio_track_key() {
        return rdio_track_key;
    }


    @DatabaseField
    String tweet_string;

    public String getTweet_string() {
        return tweet_string;
    }

    @DatabaseField
    String sms_string;

    public String getSms_string() {
        return sms_string;
    }

    @DatabaseField
    String share_email_subject;

    public String getShare_email_subject() {
        return share_email_subject;
    }

    @DatabaseField
    String share_email_body;

    public String getShare_email_body() {
        return share_email_body;
    }

    @DatabaseField
    String url;

    public String getUrl() {
        return url;
    }

    @DatabaseField
    String short_url;

    public String getShort_url() {
        return short_url;
    }

    /**
     * Not a database column, and neither is song below. Only the flat venue and place id fields
     * are stored.
     */
    Place place;

    public Place getPlace() {
        return place;
    }

    public void setPlace(Place place) {
        this.place = place;
    }

    SongST song;

    public SongST getSong() {
        return song;
    }

    public void setSong(SongST song) {
        this.song = song;
    }

    @DatabaseField
    String venue_id;

    public String getVenue_id() {
        return venue_id;
    }

    public void setVenue_id(String venue_id) {
        this.venue_id = venue_id;
    }

    @DatabaseField
    String venue_name;

    public String getVenue_name() {
        return venue_name;
    }

    public void setVenue_name(String venue_name) {
        this.venue_name = venue_name;
    }

    @DatabaseField
    String place_id;

    public String getPlace_id() {
        return place_id;
    }

    /**
     * Not stored. Holds the four sizes of the post image that the getImage_* methods return.
     */
    PostImages image_urls;

    public PostImages getImage_urls() {
        return image_urls;
    }

    public void setImage_urls(PostImages image_urls) {
        this.image_urls = image_urls;
    }

    /**
     * The foreign user field already takes the default column user_id, so this string id is stored
     * under user_id_base.
     */
    @DatabaseField(canBeNull = true, columnName = "user_id_base")
    String user_id;

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    /**
     * An inner, non-static class, so each instance belongs to an enclosing PostV1. It only carries
     * the four image URL strings.
     */
    public class PostImages {
        public String thumb;

        public String getThumb() {
            return thumb;
        }

        public String small;

        public String getSmall() {
            return small;
        }

        public String medium;

        public String getMedium() {
            return medium;
        }

        public String large;

        public String getLarge() {
            return large;
        }
    }

    /**
     * Left out of JSON. foreignAutoRefresh makes ORMLite read the linked Activities row, through
     * the activity_id column, whenever the post is loaded.
     */
    @JsonIgnore
    @DatabaseField(columnName = "activity_id", foreign = true, foreignAutoRefresh = true)
    Activities activity;

    /**
     * These are the values sent as image_source. The Ixdavan value is the same string as
     * BROADCAST_SOURCE_IXDAVAN.
     */
    public static final String IMAGE_SOURCE_MUSIC_LIBRARY = "music_library";
    public static final String IMAGE_SOURCE_MUSIC_PLATFORM = "song_album_art";
    public static final String IMAGE_SOURCE_IXDAVAN = "ixdavan";
    public static final String IMAGE_SOURCE_ARTIST_IMAGE_SEARCH = "artist_image_search";
    public static final String IMAGE_SOURCE_PHOTO_LIBRARY = "photo_library";
    public static final String IMAGE_SOURCE_CAMERA = "camera";
    public static final String IMAGE_SOURCE_INSTAGRAM = "instagram";
    public static final String IMAGE_SOURCE_NONE = "no_image";

    /**
     * Values for broadcast_source, which createBundle sends as song_source.
     */
    public static final String BROADCAST_SOURCE_SEARCH = "search";
    public static final String BROADCAST_SOURCE_NOW_PLAYING = "now_playing";
    public static final String BROADCAST_SOURCE_IXDAVAN = "ixdavan";

    /**
     * Builds a Bundle of string parameters describing this post, and needs a non-null song. Song
     * fields go in only when non-empty and optional flags only when enabled. The position always
     * goes in, taken either from the place or from UserSingleton.
     */
    public Bundle createBundle(Context context) {
        Bundle b = new Bundle();
        // Each song value is put only when non-null and non-empty, so an empty id leaves song_id
        // out of the Bundle entirely.
        String song_id = this.getSong().getId();
        if (song_id != null && song_id.length() > 0 && !song_id.equals("")) {
            b.putString("song_id", this.getSong().getId());
        }
        String song_name = this.getSong().getName();
        if (song_name != null && song_name.length() > 0 && !song_name.equals("")) {
            b.putString("song_name", this.getSong().getName());
        }
        String song_artist_name = this.getSong().getArtist_display_name();
        if (song_artist_name != null && song_artist_name.length() > 0 && !song_artist_name.equals("")) {
            b.putString("song_artist_name", this.getSong().getArtist_display_name());
        }
        // Writes the default back into the field, so later reads of image_source also see
        // IMAGE_SOURCE_NONE.
        if (image_source == null) {
            image_source = IMAGE_SOURCE_NONE;
        }
        b.putString("image_source", "" + image_source);

        // Concatenating with an empty string sends the text "null" when broadcast_source is unset.
        b.putString("song_source", "" + broadcast_source);
        Logger.d("Post.java", "song_source = " + broadcast_source);

        b.putString("description", description);

        // Facebook sharing needs both Persist.hasFbAccess and the FBShare flag. The page id is
        // added only inside this branch, so it is never sent without post_to_facebook.
        if (Persist.hasFbAccess(context)
                && Persist.getBoolean(context, "FBShare")) {
            b.putString("post_to_facebook", "true");
            Logger.i("FB Page", "Sharing to facebook");
            if (UserSingleton.getFbPageId(context) != null) {
                Logger.i("FB Page", "Posting to my FB page");
                b.putString("facebook_page_id", UserSingleton.getFbPageId(context));
            }
        }
        // Each of these two flags adds its parameter with no other condition.
        if (Persist.getBoolean(context, "4SqShare")) {
            b.putString("post_to_foursquare", "true");
        }
        if (Persist.getBoolean(context, "TWShare")) {
            b.putString("post_to_twitter", "true");
        }

        // With users whose ids are 5 and 9, the loop builds "5,9," and the substring up to the
        // last comma leaves "5,9". An empty or null list adds nothing.
        if (tagged_friends != null && tagged_friends.getUsers().size() > 0) {
            String userIds = "";
            for (User user : tagged_friends.getUsers()) {
                userIds += user.getId() + ",";
            }
            userIds = userIds.substring(0, userIds.lastIndexOf(","));
            Logger.d("Post", "userIds = " + userIds);
            b.putString("tagged_user_ids", userIds);
        }

        // A chosen place supplies lat and lng through its getters, which may fall back to its
        // coordinates list. Without a place, the values come from UserSingleton.
        if (this.getPlace() != null) {
            b.putString("lat", "" + this.place.getLat());
            b.putString("lng", "" + this.place.getLon());
            // Neighborhood is checked first, so a place flagged as both sends only place_id. A
            // place with neither flag sends only the position.
            if (this.getPlace().isNeighborhood()) {
                b.putString("place_id", this.place.getId());
            } else if (this.getPlace().isVenue()) {
                b.putString("foursquare_venue_id", this.place.getFoursquare_venue_id());
            }
        } else {
            b.putString("lat", String.valueOf(UserSingleton.getLat()));
            b.putString("lng", String.valueOf(UserSingleton.getLon()));
        }

        return b;
    }
}
