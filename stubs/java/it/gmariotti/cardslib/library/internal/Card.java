/*
 * Stand-in for cardslib (com.github.gabrielemariotti.cards:cardslib-core), which no Maven
 * repository reachable here serves. Only the members nchat calls: a card is the layout shown
 * inside a CardViewNative, and whether it casts a shadow.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;

public class Card {

	protected int mInnerLayout;
	protected boolean mShadow = true;

	/**
	 * @param innerLayout the layout CardViewNative.setCard inflates inside the card
	 */
	public Card(Context context, int innerLayout) {
		mInnerLayout = innerLayout;
	}

	public int getInnerLayout() {
		return mInnerLayout;
	}

	public void setShadow(boolean shadow) {
		mShadow = shadow;
	}

	public boolean isShadow() {
		return mShadow;
	}
}
