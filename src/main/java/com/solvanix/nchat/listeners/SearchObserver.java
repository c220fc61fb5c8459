package com.solvanix.nchat.listeners;

import android.support.v4.app.Fragment;

/**
 * SearchObserver. 
 * Fragment base class used as an observer for on-screen search. Subclasses override the callbacks
 * to be notified about changes in the search string, search cancellation and home selection.
 */
public class SearchObserver extends Fragment
{

	/**
	 * The callbacks are empty by default, so subclasses override only the ones they need.
	 */
	public void update(String searchString)
	{

	}

	public void cancelSearch()
	{
	}

	public void homeSelected()
	{
	}
}
