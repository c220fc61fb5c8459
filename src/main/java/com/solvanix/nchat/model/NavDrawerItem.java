package com.solvanix.nchat.model;

/**
 * One entry of the side menu: the title shown by NavigationDrawerAdapter.
 */
public class NavDrawerItem {

	private String title;

	public NavDrawerItem(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}
}
