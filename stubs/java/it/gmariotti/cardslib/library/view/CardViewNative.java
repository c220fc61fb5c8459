/*
 * Stand-in for cardslib (com.github.gabrielemariotti.cards:cardslib-core), which no Maven
 * repository reachable here serves. Only the members nchat calls: a cardview-v7 CardView that
 * shows a Card's inner layout, so callers find the card's views with findViewById on this view.
 */
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import it.gmariotti.cardslib.library.internal.Card;

public class CardViewNative extends CardView {

	public CardViewNative(Context context) {
		super(context);
	}

	public CardViewNative(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Replaces this view's content with the card's inner layout; a card without shadow lies flat.
	 */
	public void setCard(Card card) {
		removeAllViews();
		LayoutInflater.from(getContext()).inflate(card.getInnerLayout(), this, true);
		if (!card.isShadow())
			setCardElevation(0f);
	}

	/**
	 * The space kept around the content for the shadow. CardView ignores setPadding, so the space
	 * is set as content padding, without CardView's own compat shadow padding.
	 */
	public void setShadowPadding(int left, int top, int right, int bottom) {
		setUseCompatPadding(false);
		setContentPadding(left, top, right, bottom);
	}
}
