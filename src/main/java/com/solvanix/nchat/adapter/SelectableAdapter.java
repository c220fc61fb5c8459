package com.solvanix.nchat.adapter;

import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter that keeps which positions are selected and redraws a row when its
 * selection changes.
 */
public abstract class SelectableAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

	private SparseBooleanArray selectedItems = new SparseBooleanArray();

	public boolean isSelected(int position) {
		return selectedItems.get(position, false);
	}

	public void toggleSelection(int position) {
		if (selectedItems.get(position, false)) {
			selectedItems.delete(position);
		} else {
			selectedItems.put(position, true);
		}
		notifyItemChanged(position);
	}

	/**
	 * Redraws the whole list, which also drops row changes still pending (such as the removals the
	 * chat screens announce when messages are deleted).
	 */
	public void clearSelection() {
		selectedItems.clear();
		notifyDataSetChanged();
	}

	public int getSelectedItemCount() {
		return selectedItems.size();
	}

	/**
	 * The selected positions in ascending order.
	 */
	public List<Integer> getSelectedItems() {
		List<Integer> items = new ArrayList<>(selectedItems.size());
		for (int i = 0; i < selectedItems.size(); i++) {
			items.add(selectedItems.keyAt(i));
		}
		return items;
	}
}
