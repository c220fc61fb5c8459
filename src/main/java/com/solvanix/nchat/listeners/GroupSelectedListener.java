package com.solvanix.nchat.listeners;

import com.solvanix.nchat.model.Group;

/**
 * GroupSelectedListener.
 * Listener interface to notify objects regarding a change in the selection state of a group.
 */
public interface GroupSelectedListener {

	/**
	 * isSelected tells whether the group became selected or was deselected.
	 */
	public void onGroupSelected(boolean isSelected, Group group);
}
