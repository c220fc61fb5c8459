package com.solvanix.nchat.listeners;

/**
 * The listener interface for receiving side menu events. The class that is
 * interested in processing a side menu event implements this interface
 * 
 */
public interface SideMenuListener
{
	/**
	 * selectedItemIndex is the position of the chosen side menu entry.
	 */
	public void onSideMenuItemSelected(int selectedItemIndex);

	public void onUserProfileSelected();
}
