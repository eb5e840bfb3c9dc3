/*
 * Models a user profile with text fields, image URL sets, counters and a map of linked accounts,
 * filled from JSON and moved through Parcel. getFromJson(String) unwraps an optional "user" object
 * and passes it to getFromJson(JSONObject), which sets only the fields whose keys exist. The
 * Parcel constructor must read in exactly the order writeToParcel writes, including the
 * count-prefixed linked-account entries. getFromJson never sets isFollowing or isFollowedBack, so
 * on a parsed user they stay false.
 */
package com.quavovel.soundtracking.models.v2.user;

import android.os.Parcel;
import android.os.Parcelable;

import com.quavovel.soundtracking.models.v2.ImageUrl;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class User implements Parcelable {
  public static final Creator<User> CREATOR = new Creator<User>() {
    @Override
    public User createFromParcel(Parcel source) {
      return new User(source);
    }

    @Override
    public User[] newArray(int size) {
      return new User[size];
    }
  };
  public String id;
  public String username;
  public String name;
  public String bio;
  public String website_url;
  public boolean verified;
  public boolean isFollowing;
  public boolean isFollowedBack;
  public ImageUrl profile_image_urls;
  public ImageUrl cover_image_urls;
  public UserCount counts;

  public HashMap<String, LinkedAccount> public_linked_accounts;

  public User() {
    isFollowing = false;
    isFollowedBack = false;
  }

  public User(Parcel in) {
    id = in.readString();
    username = in.readString();
    name = in.readString();
    bio = in.readString();
    website_url = in.readString();
    // Each boolean travels as one byte, 1 for true and 0 for false, matching writeToParcel.
    verified = in.readByte() == 1;
    isFollowing = in.readByte() == 1;
    profile_image_urls = in.readParcelable(ImageUrl.class.getClassLoader());
    cover_image_urls   = in.readParcelable(ImageUrl.class.getClassLoader());
    counts = in.readParcelable(UserCount.class.getClassLoader());
    // N is the entry count written by writeToParcel, and each entry is three strings: key,
    // profile_url, provider_user_id. When N is 0 the map stays null, so an empty map that was
    // written comes back as null.
    int N = in.readInt();
    if (N > 0) {
      public_linked_accounts = new HashMap<>();
      for (int i=0; i < N; ++i) {
        LinkedAccount dat = new LinkedAccount();
        String key        = in.readString();
        dat.profile_url     = in.readString();
        dat.provider_user_id = in.readString();
        public_linked_accounts.put(key, dat);
      }
    }
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(id);
    dest.writeString(username);
    dest.writeString(name);
    dest.writeString(bio);
    dest.writeString(website_url);
    dest.writeByte((byte) (verified ? 1 : 0));
    dest.writeByte((byte) (isFollowing ? 1 : 0));
    dest.writeParcelable(profile_image_urls, 0);
    dest.writeParcelable(cover_image_urls, 0);
    dest.writeParcelable(counts, 0);
    // A null map and an empty map both write a count of 0 with nothing after it; two accounts
    // write 2 and then six strings.
    int N = public_linked_accounts != null? public_linked_accounts.size() : 0;
    dest.writeInt(N);
    if (N > 0) {
      for(Map.Entry<String, LinkedAccount> entry : public_linked_accounts.entrySet()) {
        LinkedAccount dat = entry.getValue();
        dest.writeString(entry.getKey());
        dest.writeString(dat.profile_url);
        dest.writeString(dat.provider_user_id);
      }
    }
  }

  public static User getFromJson(String jsonString) {
    User user = null;
    try {
      JSONObject json  = new JSONObject(jsonString);
      if (json.has("user")) {
        json = json.getJSONObject("user");
      }
      user = getFromJson(json);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return user;
  }

  public static User getFromJson(JSONObject json) throws JSONException {
      User user = new User();

      // id
      if (json.has("id")) {
        user.id = json.getString("id");
      }

      // username
      if (json.has("username")) {
        user.username = json.getString("username");
      }

      // name
      if (json.has("name")) {
        user.name = json.getString("name");
      }

      // verified
      if (json.has("verified")) {
        user.verified = json.getBoolean("verified");
      }

      // bio
      if (json.has("bio")) {
        user.bio = json.getString("bio");
      }

      // website url
      if (json.has("website_url")) {
        user.website_url = json.getString("website_url");
      }

      // profile image urls
      if (json.has("profile_image_urls")) {
        user.profile_image_urls = ImageUrl.getFromJson(json.getJSONObject("profile_image_urls"));
      }

      // cover image urls
      if (json.has("cover_image_urls")) {
        user.cover_image_urls = ImageUrl.getFromJson(json.getJSONObject("cover_image_urls"));
      }

      // counts
      if (json.has("counts")) {
        user.counts = UserCount.getFromJson(json.getJSONObject("counts"));
      }

      // The map stays null when the key is absent, so readers must check it for null before use.
      if (json.has("public_linked_accounts")) {
        user.public_linked_accounts = LinkedAccount.getFromJson(json.getJSONObject("public_linked_accounts"));
      }

      return user;
  }
}
