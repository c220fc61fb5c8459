package com.solvanix.nchat.chips;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * Tag suggestions for ChipsMultiAutoCompleteTextview: the items whose title (or a word of it)
 * starts with the tag being typed, ignoring case, one text row each.
 */
public class ChipsAdapter extends ArrayAdapter<ChipsItem> {

	public ChipsAdapter(Context context, ArrayList<ChipsItem> items) {
		super(context, android.R.layout.simple_dropdown_item_1line, items);
	}
}
