package com.solvanix.nchat.listeners;

/**
 * MessageClickListener.
 * Interface for the messages click listeners.
 */
public interface MessageClickListener {

	/**
	 * itemPosition is the position of the touched message in its list.
	 */
	public void onClick(int itemPosition);

	public void onLongClick(int itemPosition);

}
