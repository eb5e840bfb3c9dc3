package com.quavovel.soundtracking.models.v1;

import java.util.ArrayList;

/**
 * A list of users as the server sends it under "users", such as a post's tagged friends.
 */
public class UserList {

    ArrayList<User> users = new ArrayList<User>();

    public ArrayList<User> getUsers() {
        return users;
    }
}
