package com.solvanix.nchat.headerfooterrecyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.solvanix.nchat.model.Group;
import com.parse.ParseObject;

import java.util.List;

/**
 * The item rows behind a RecyclerViewHeaderFooterAdapter: the wrapper shows its own header and
 * footer rows and hands every other position, counted from the first item, to this intermediary.
 */
public interface IRecyclerViewInterface {

	int getItemCount();

	int getItemViewType(int position);

	RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType);

	void onBindViewHolder(RecyclerView.ViewHolder holder, int position);

	/**
	 * The wrapper registers itself here, so changes found by the intermediary (e.g. tags that
	 * arrive later) redraw the list on screen.
	 */
	void setAdapter(RecyclerView.Adapter adapter);

	/**
	 * The displayed groups; the list is shown as given, not copied.
	 */
	void setGroupList(List<Group> groups);

	List<Group> getGroupList();

	/**
	 * The Parse objects of the displayed groups, index-aligned with the group list.
	 */
	void setDisplayParseObjectsList(List<ParseObject> parseObjects);

	List<ParseObject> getDisplayParseObjectsList();
}
