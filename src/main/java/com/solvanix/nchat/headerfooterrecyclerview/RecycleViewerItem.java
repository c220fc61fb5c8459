/*
 * Feeds a RecyclerViewHeaderFooterAdapter its group rows by passing the count, view types, holder
 * creation and binding on to the current GroupsAdapter, which is built from the stored group and
 * Parse object lists. The wrapper registers through setAdapter only after construction, so change
 * notices raised before that are dropped. Replacing either list rebuilds the GroupsAdapter but
 * does not notify the wrapper; the caller has to redraw it.
 */
package com.solvanix.nchat.headerfooterrecyclerview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.solvanix.nchat.adapter.GroupsAdapter;
import com.solvanix.nchat.listeners.GroupSelectedListener;
import com.solvanix.nchat.logger.ChatLogger;
import com.solvanix.nchat.model.Group;
import com.parse.ParseObject;

import java.util.List;

/**
 * Group cards for a RecyclerViewHeaderFooterAdapter, bound through GroupsAdapter. A new
 * GroupsAdapter is made whenever the displayed lists change; every one of them forwards its own
 * change notices (its tag fetches) to the wrapper shown on screen.
 */
public class RecycleViewerItem implements IRecyclerViewInterface {

	private Context context;
	private List<Group> groupList;
	private List<ParseObject> displayParseObjectsList;
	private GroupSelectedListener groupSelectedListener;
	private GroupsAdapter groupsAdapter;
	private RecyclerView.Adapter wrapperAdapter;

	/**
	 * Only whole-set changes are forwarded; item-range notices keep the observer's default empty
	 * handling, so no item-relative position reaches the wrapper without its header offset.
	 */
	private RecyclerView.AdapterDataObserver groupsAdapterObserver = new RecyclerView.AdapterDataObserver() {
		@Override
		public void onChanged() {
			try {
				if (wrapperAdapter != null)
					wrapperAdapter.notifyDataSetChanged();
			} catch (Exception e) {
				ChatLogger.logHandledException(e);
			}
		}
	};

	public RecycleViewerItem(Context context, List<Group> groups, List<ParseObject> displayParseObjectsList, GroupSelectedListener groupSelectedListener) {
		this.context = context;
		this.groupList = groups;
		this.displayParseObjectsList = displayParseObjectsList;
		this.groupSelectedListener = groupSelectedListener;
		initGroupsAdapter();
	}

	/**
	 * Older adapters stay registered, so their later changes still reach the wrapper; if
	 * construction throws, the previous adapter stays in use.
	 */
	private void initGroupsAdapter() {
		try {
			groupsAdapter = new GroupsAdapter(context, groupList, displayParseObjectsList, groupSelectedListener);
			groupsAdapter.registerAdapterDataObserver(groupsAdapterObserver);
		} catch (Exception e) {
			ChatLogger.logHandledException(e);
		}
	}

	@Override
	public int getItemCount() {
		return groupsAdapter.getItemCount();
	}

	@Override
	public int getItemViewType(int position) {
		return groupsAdapter.getItemViewType(position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return groupsAdapter.onCreateViewHolder(parent, viewType);
	}

	/**
	 * The raw cast lets a plain ViewHolder through to GroupsAdapter's typed method; the holder
	 * came from a GroupsAdapter's onCreateViewHolder for the same view type.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		((RecyclerView.Adapter) groupsAdapter).onBindViewHolder(holder, position);
	}

	@Override
	public void setAdapter(RecyclerView.Adapter adapter) {
		this.wrapperAdapter = adapter;
	}

	@Override
	public void setGroupList(List<Group> groups) {
		this.groupList = groups;
		initGroupsAdapter();
	}

	@Override
	public List<Group> getGroupList() {
		return groupList;
	}

	/**
	 * Setting both lists rebuilds twice, and the first rebuild briefly pairs one new list with the
	 * other old one.
	 */
	@Override
	public void setDisplayParseObjectsList(List<ParseObject> parseObjects) {
		this.displayParseObjectsList = parseObjects;
		initGroupsAdapter();
	}

	@Override
	public List<ParseObject> getDisplayParseObjectsList() {
		return displayParseObjectsList;
	}
}
