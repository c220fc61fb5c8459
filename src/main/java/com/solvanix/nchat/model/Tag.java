package com.solvanix.nchat.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;

/**
 *  Represents a tag that can be associated with a group
 *
 */

@ParseClassName("Tag")
public class Tag extends ParseObject {

	private String name;

	/**
	 * The name is read from the Parse key tagName, not from the name field.
	 */
	public String getName() {
		return getString("tagName");
	}

	public void setName(String name) {
		put("tagName", name);
	}

}
