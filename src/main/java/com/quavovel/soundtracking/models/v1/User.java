/*
 * User profile persisted to the users table with ORMLite, holding counters, feature flags and
 * roles, location, and an eagerly loaded collection of Auth rows. Values arrive through ORMLite
 * loading, the setters, or populate, which copies only a few JSON keys. name, profile_image_urls,
 * neighborhood, fbPageId, fbPages and blockedUserList are not database columns. getName falls back
 * from name to fullname, getNeighborhood creates a Place on first use, and getFbPageId reads the
 * stored page id through Persist on first use.
 */
package com.quavovel.soundtracking.models.v1;

import android.content.Context;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.quavovel.soundtracking.io.Persist;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "users")
public class User 
{
    /**
     * Declared with id = true rather than generatedId, so it must be set with setId_orm before
     * storing.
     */
    @JsonIgnore@DatabaseField(id = true)
	Integer id_orm;

	@DatabaseField
	String id;
	
    @DatabaseField
	private String username;
    @DatabaseField
    private String bio;
    @DatabaseField
    private String url;
    @DatabaseField
    private String auth_token;

    ProfileImages profile_image_urls;
    @DatabaseField
    private String image;
    
    /**
     * With eager = true, ORMLite loads every linked Auth row whenever a User is queried. This
     * requires Auth to hold a foreign field pointing to User.
     */
    @ForeignCollectionField(eager = true)
    private Collection<Auth> authentications;
    
    @DatabaseField
    private int commented_posts_count;
    @DatabaseField
    private int comments_count;
    @DatabaseField
    private int followers_count;
    @DatabaseField
    private int friends_count;	
    @DatabaseField
    private int likes_count;	
    
    @DatabaseField
    private int liked_posts_count;
    @DatabaseField
    private int loves_count;
    @DatabaseField
    private int loved_posts_count;
    
    @DatabaseField
    private int posts_count;
    @DatabaseField
    private int tracks_count;
    @DatabaseField
    private int broadcasts_count;
    
    /**
     * This column and roles are stored with Java serialization.
     */
    @DatabaseField(dataType=DataType.SERIALIZABLE)
    private ArrayList<String> feature_flags;
    @DatabaseField(dataType=DataType.SERIALIZABLE)
    private ArrayList<String> roles;
    @DatabaseField
    private String email;

    @DatabaseField
    private boolean verified;
    @DatabaseField
    private String fullname;
    @DatabaseField
    private Date created_at;
    @DatabaseField
    private Date updated_at;
    @DatabaseField
    private double lat;
    @DatabaseField
    private double lon;

    /**
     * Not stored and kept out of JSON. getNeighborhood replaces null with an empty Place.
     */
    @JsonIgnore
    private Place neighborhood;
    
    @DatabaseField
    private Boolean current_user_following;

    /**
     * Not a column. populate writes the JSON key "name" into fullname, not into this field.
     */
    private String name;
    
    /**
     * null means the value has not yet been read from Persist.
     */
    public String fbPageId = null;
    public HashMap<String,String> fbPages = new HashMap<String,String>();
    /**
     * Only ever appended to by populate, never cleared.
     */
    public ArrayList<String> blockedUserList = new ArrayList<String>();  

    /**
     * Never returns null: the Place created on first call is kept and returned on later calls.
     */
    public Place getNeighborhood() {
    	if(neighborhood == null) {
    		this.neighborhood = new Place();
    	}
		return neighborhood;
	}
	public void setNeighborhood(Place neighborhood) {
		this.neighborhood = neighborhood;
	}
	public String getImage() {
		return image;
	}
	public void setImage(String image) {
		this.image = image;
	}
	public Boolean getCurrent_user_following() {
		return current_user_following;
	}
	public void setCurrent_user_following(Boolean current_user_following) {
		this.current_user_following = current_user_following;
	}
	public String getAuth_token() {
		return auth_token;
	}
	public void setAuth_token(String auth_token) {
		this.auth_token = auth_token;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getUsername() {
		return username;
	}
	public String getFullName() {
		return fullname;
	}
	public String getBio() {
		return bio;
	}
	public String getUrl() {
		return url;
	}
	public Collection<Auth> getAuthentications() {
		return authentications;
	}
	public int getCommented_posts_count() {
		return commented_posts_count;
	}
	public int getComments_count() {
		return comments_count;
	}
	public int getFollowers_count() {
		return followers_count;
	}
	public int getFriends_count() {
		return friends_count;
	}
	public int getLikes_count() {
		return likes_count;
	}
	public int getLiked_posts_count() {
		return liked_posts_count;
	}
	public int getLoves_count() {
		return loves_count;
	}
	public int getLoved_posts_count() {
		return loved_posts_count;
	}
	public int getPosts_count() {
		return posts_count;
	}
	public int getTracks_count() {
		return tracks_count;
	}
	public int getBroadcasts_count() {
		return broadcasts_count;
	}
	public ArrayList<String> getFeature_flags() {
		return feature_flags;
	}
	public ArrayList<String> getRoles() {
		return roles;
	}
	public String getEmail() {
		return email;
	}
	public Date getCreated_at() {
		return created_at;
	}
	public Date getUpdated_at() {
		return updated_at;
	}
    public Integer getId_orm() {
		return id_orm;
	}
	public void setId_orm(Integer id_orm) {
		this.id_orm = id_orm;
	}
    public boolean isVerified() {
		return verified;
	}
	public void setVerified(boolean verified) {
		this.verified = verified;
	}
	
	/**
	 * For example, with name null and fullname "Ann", this returns "Ann".
	 */
	public String getName() {
		if(name != null) {
			return name;
		} else {
			return fullname;
		}
	}
	public void setName(String name) {
		this.name = name;
	}
	public ProfileImages getProfile_image_urls() {
		return profile_image_urls;
	}
	public void setProfile_image_urls(ProfileImages profile_image_urls) {
		this.profile_image_urls = profile_image_urls;
	}
	public double getLat() {
		return lat;
	}
	public void setLat(double lat) {
		this.lat = lat;
	}
	public double getLon() {
		return lon;
	}
	/**
	 * Caches the value read from Persist. While fbPageId stays null, each call reads storage
	 * again.
	 */
	public String getFbPageId(Context c) {
		if(fbPageId == null) {
			fbPageId = Persist.getString(c,"com.quavovel.soundtracking.FB_PAGE_ID");
		}
		return fbPageId;
	}
	public void setFbPageId(String fbPageId) {
		this.fbPageId = fbPageId;
	}
	public void setLon(double averageLocation) {
		this.lon = averageLocation;
	}

    /**
     * Copies only the keys present in the JSON, so any key that is missing leaves the current
     * value unchanged.
     */
    public void populate(JSONObject userObject) throws JSONException{
        // Appends to the existing list without clearing it, so calling populate twice duplicates
        // the blocked ids.
        if(userObject.has("blocked_user_ids")) {
            JSONArray blockArray = userObject.getJSONArray("blocked_user_ids");
            for(int x = 0;x < blockArray.length();x++) {
                blockedUserList.add(blockArray.getString(x));
            }
        }
        if(userObject.has("id"))
            this.id = userObject.getString("id");

        if(userObject.has("username"))
            this.username = userObject.getString("username");
        if(userObject.has("name"))
            this.fullname = userObject.getString("name");

        // Stores only the "small" entry, into image, and leaves profile_image_urls untouched. A
        // missing "small" key throws JSONException.
        if(userObject.has("profile_image_urls"))
            this.image = userObject.getJSONObject("profile_image_urls").getString("small");

        if(userObject.has("verified"))
            this.verified = userObject.getBoolean("verified");
    }

    /**
     * Holds the small profile image URL. It is not a column, so only profile_image_urls set after
     * loading carries it.
     */
    public class ProfileImages {
    	public String small;
    	
    	public String getImageSmall() {
    		return small;
    	}
    }
}
