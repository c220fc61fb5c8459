/*
 * Callback through which an implementer receives a search string.
 */
package com.solvanix.nchat.listeners;

public interface SearchListener {

	public void notifySearch(String string);

}
