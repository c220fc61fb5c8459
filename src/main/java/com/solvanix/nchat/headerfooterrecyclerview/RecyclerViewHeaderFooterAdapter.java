/*
 * Maps one flat range of positions onto header views, then the intermediary's items, then footer
 * views. Each header or footer view gets a view type of its own the first time that type is asked
 * for, and onCreateViewHolder wraps that same view in a holder. Item positions lose the header
 * count on their way to the intermediary, which is given this adapter in the constructor so that
 * its changes can redraw the list.
 */
package com.solvanix.nchat.headerfooterrecyclerview;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.view.ViewGroup;

import com.solvanix.nchat.logger.ChatLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows header rows, then the intermediary's item rows, then footer rows. Headers and footers are
 * whole-width rows (full span in a StaggeredGridLayoutManager). A view is shown at most once in
 * each of the two lists.
 */
public class RecyclerViewHeaderFooterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * Header and footer rows get view types from here upwards, one per view (see rowViews), so a
	 * recycled holder always carries the view of its type.
	 */
	private static final int TYPE_HEADER_FOOTER_BASE = Integer.MIN_VALUE;

	private RecyclerView.LayoutManager layoutManager;
	private IRecyclerViewInterface intermediary;
	private List<View> headers = new ArrayList<>();
	private List<View> footers = new ArrayList<>();
	/**
	 * Only grows, so a view keeps its type after it is removed and added again.
	 */
	private List<View> rowViews = new ArrayList<>();

	public RecyclerViewHeaderFooterAdapter(RecyclerView.LayoutManager layoutManager, IRecyclerViewInterface intermediary) {
		this.layoutManager = layoutManager;
		this.intermediary = intermediary;
		intermediary.setAdapter(this);
	}

	public void addHeader(View header) {
		// Null and already present views are ignored; a new header goes below the existing ones.
		if (header != null && !headers.contains(header)) {
			headers.add(header);
			notifyDataSetChanged();
		}
	}

	public void removeHeader(View header) {
		if (headers.remove(header))
			notifyDataSetChanged();
	}

	public void addFooter(View footer) {
		if (footer != null && !footers.contains(footer)) {
			footers.add(footer);
			notifyDataSetChanged();
		}
	}

	public void removeFooter(View footer) {
		if (footers.remove(footer))
			notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return headers.size() + intermediary.getItemCount() + footers.size();
	}

	@Override
	public int getItemViewType(int position) {
		int itemCount = intermediary.getItemCount();
		// With 1 header, 5 items and 2 footers, position 0 is the header, 1 to 5 are items 0 to 4,
		// and 6 and 7 are footers 0 and 1.
		if (position < headers.size())
			return rowViewType(headers.get(position));
		if (position >= headers.size() + itemCount)
			return rowViewType(footers.get(position - headers.size() - itemCount));
		// The intermediary must not use types from TYPE_HEADER_FOOTER_BASE up to that plus
		// rowViews.size(), or its rows would be taken for header or footer rows.
		return intermediary.getItemViewType(position - headers.size());
	}

	private int rowViewType(View view) {
		int index = rowViews.indexOf(view);
		if (index < 0) {
			rowViews.add(view);
			index = rowViews.size() - 1;
		}
		return TYPE_HEADER_FOOTER_BASE + index;
	}

	private boolean isRowViewType(int viewType) {
		return viewType >= TYPE_HEADER_FOOTER_BASE && viewType < TYPE_HEADER_FOOTER_BASE + rowViews.size();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		if (isRowViewType(viewType)) {
			View view = rowViews.get(viewType - TYPE_HEADER_FOOTER_BASE);
			// ViewHolder is abstract, hence the empty subclass; with one type per view, each view
			// gets its own holder.
			return new RecyclerView.ViewHolder(view) {
			};
		}
		return intermediary.onCreateViewHolder(parent, viewType);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		try {
			if (isRowViewType(holder.getItemViewType())) {
				// Header and footer views need no binding, only the span setting.
				setFullSpan(holder.itemView);
			} else {
				intermediary.onBindViewHolder(holder, position - headers.size());
			}
		} catch (Exception e) {
			ChatLogger.logHandledException(e);
		}
	}

	private void setFullSpan(View view) {
		if (layoutManager instanceof StaggeredGridLayoutManager) {
			ViewGroup.LayoutParams params = view.getLayoutParams();
			StaggeredGridLayoutManager.LayoutParams spanParams;
			if (params instanceof StaggeredGridLayoutManager.LayoutParams) {
				spanParams = (StaggeredGridLayoutManager.LayoutParams) params;
			} else {
				// A view without staggered-grid params gets new ones of full width and wrapped
				// height, which replace its previous size settings.
				spanParams = new StaggeredGridLayoutManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				view.setLayoutParams(spanParams);
			}
			spanParams.setFullSpan(true);
		}
	}
}
