package com.solvanix.nchat.chips;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.MultiAutoCompleteTextView;

/**
 * Tags field: tags are separated by spaces, and suggestions from the adapter are offered for the
 * tag being typed from its first letter. A picked suggestion is followed by a space.
 */
public class ChipsMultiAutoCompleteTextview extends MultiAutoCompleteTextView {

	public ChipsMultiAutoCompleteTextview(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTokenizer(new SpaceTokenizer());
		setThreshold(1);
	}

	/**
	 * Splits the text at spaces.
	 */
	public static class SpaceTokenizer implements Tokenizer {

		@Override
		public int findTokenStart(CharSequence text, int cursor) {
			int i = cursor;
			while (i > 0 && text.charAt(i - 1) != ' ') {
				i--;
			}
			return i;
		}

		@Override
		public int findTokenEnd(CharSequence text, int cursor) {
			int i = cursor;
			int len = text.length();
			while (i < len) {
				if (text.charAt(i) == ' ') {
					return i;
				}
				i++;
			}
			return len;
		}

		@Override
		public CharSequence terminateToken(CharSequence text) {
			if (text.length() > 0 && text.charAt(text.length() - 1) == ' ') {
				return text;
			}
			return text + " ";
		}
	}
}
