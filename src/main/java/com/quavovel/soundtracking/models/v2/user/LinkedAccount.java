/*
 * Represents one linked account as a profile URL and a provider user id, carried through Parcel as
 * two strings. getFromJson reads a JSON object whose keys name the accounts and turns every key
 * into a map entry. The map key is the JSON key, and each account keeps only its two fields.
 */
package com.quavovel.soundtracking.models.v2.user;

import android.os.Parcel;
import android.os.Parcelable;

import com.quavovel.soundtracking.util.Logger;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class LinkedAccount implements Parcelable {
  public String profile_url;
  public String provider_user_id;

  public static final Creator<LinkedAccount> CREATOR = new Creator<LinkedAccount>() {
    @Override
    public LinkedAccount createFromParcel(Parcel source) {
      return new LinkedAccount(source);
    }

    @Override
    public LinkedAccount[] newArray(int size) {
      return new LinkedAccount[size];
    }
  };

  public LinkedAccount() {
  }

  public LinkedAccount(Parcel in) {
    profile_url      = in.readString();
    provider_user_id = in.readString();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(profile_url);
    dest.writeString(provider_user_id);
  }

  public static HashMap<String, LinkedAccount> getFromJson(JSONObject json) throws JSONException {
    HashMap<String, LinkedAccount> linkedAccounts = new HashMap<>();
    // Each value under a key must be a JSON object, or getJSONObject throws and no map is
    // returned; an empty object gives an empty map.
    Iterator<String> keys = json.keys();
    while (keys.hasNext()) {
      String key = keys.next();
      LinkedAccount account = new LinkedAccount();
      JSONObject account_json = json.getJSONObject(key);
      // On every pass this sends the key and the entire outer object to Logger.e, not just that
      // account's part.
      Logger.e("Linkedaccount for : " + key, json.toString());
      if (account_json.has("profile_url"))
        account.profile_url = account_json.getString("profile_url");

      if (account_json.has("provider_user_id"))
        account.provider_user_id = account_json.getString("provider_user_id");

      // JSON keys are unique, so each put adds a new entry; HashMap doesn't keep the JSON key
      // order.
      linkedAccounts.put(key, account);
    }

    return linkedAccounts;
  }
}
