package com.solvanix.nchat.listeners;

import com.solvanix.nchat.model.User;

/**
 * UserSelectedListener.
 * Listener interface to notify objects regarding a user being selected.
 */
public interface UserSelectedListener {

	/**
	 * Called with the user that was picked.
	 */
	public void notifyUserSelected(User user);

}
