/*
 * Callback contract for removing a post identified by its id string.
 */
package com.quavovel.soundtracking.util.interfaces;

public interface PostDeleter
{
	public void removePostById(String post_id); 
}
