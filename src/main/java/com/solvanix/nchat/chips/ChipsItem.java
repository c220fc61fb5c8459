package com.solvanix.nchat.chips;

/**
 * One tag suggestion of the tags field; its text is the title.
 */
public class ChipsItem {

	private String title;

	public ChipsItem(String title) {
		this.title = title;
	}

	/**
	 * The adapter's filter matches on this text and puts it into the field when the suggestion
	 * is picked.
	 */
	@Override
	public String toString() {
		return title;
	}
}
