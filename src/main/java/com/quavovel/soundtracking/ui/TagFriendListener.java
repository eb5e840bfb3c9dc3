/*
 * Callback that receives the User chosen to be tagged.
 */
package com.quavovel.soundtracking.ui;

import com.quavovel.soundtracking.models.v2.user.User;

public interface TagFriendListener {
	void onTagFriend(User user);
}
