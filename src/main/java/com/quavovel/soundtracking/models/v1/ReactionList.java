/*
 * Groups users and reactions, each held in a map keyed by string.
 */
package com.quavovel.soundtracking.models.v1;

import java.util.HashMap;

public class ReactionList {

    HashMap<String, User> users;
    HashMap<String, Reaction> reactions;
}
