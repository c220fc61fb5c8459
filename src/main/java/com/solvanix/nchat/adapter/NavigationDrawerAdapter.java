/*
 * Fills a side-menu RecyclerView from NavDrawerItem titles and four preloaded icons, and
 * highlights the row whose position equals selectedItemPosition. A row click reads the position
 * back from the view's String tag and passes it to SideMenuListener. getItemViewType records the
 * last queried position in itemPosition, and onCreateViewHolder uses that value as the initial
 * tag; onBindViewHolder then overwrites the tag with the bound position. Setup and binding errors
 * are logged through ChatLogger instead of being thrown.
 */
package com.solvanix.nchat.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvanix.nchat.R;
import com.solvanix.nchat.listeners.SideMenuListener;
import com.solvanix.nchat.logger.ChatLogger;
import com.solvanix.nchat.model.NavDrawerItem;

import java.util.Collections;
import java.util.List;

public class NavigationDrawerAdapter extends RecyclerView.Adapter<NavigationDrawerAdapter.ViewHolder> {
    /**
     * Starts as an empty list so getItemCount still works if the constructor throws before data is
     * assigned.
     */
    List<NavDrawerItem> data = Collections.emptyList();
    private Drawable[] imgsDrawable;
    private LayoutInflater inflater;
    private Context context;
    private SideMenuListener sideMenuListener;
    private int selectedItemPosition;
    private int itemPosition;

    public NavigationDrawerAdapter(Context context, List<NavDrawerItem> data, SideMenuListener sideMenuListener, int selectedItemPosition) {

        try {
            this.context = context;
            inflater = LayoutInflater.from(context);
            this.data = data;
            // One icon per row position from 0 to 3, indexed directly by position in
            // onBindViewHolder.
            imgsDrawable= new Drawable[4];
            imgsDrawable[0] = context.getResources().getDrawable(R.drawable.list_view_screen_home_icon);
            imgsDrawable[1] = context.getResources().getDrawable(R.drawable.list_view_screen_groups_icon);
            imgsDrawable[2] = context.getResources().getDrawable(R.drawable.list_view_screen_channels_icon);
            imgsDrawable[3] = context.getResources().getDrawable(R.drawable.list_view_screen_logout_icon);


            this.sideMenuListener = sideMenuListener;
            this.selectedItemPosition = selectedItemPosition;
        }catch (Exception ex){
            ChatLogger.logHandledException(ex);

        }
    }

    public void setSideMenuListener(SideMenuListener sideMenuListener) {
        this.sideMenuListener = sideMenuListener;
    }

    @Override
    public int getItemViewType(int position) {
        // Acts only as a side effect: the default view type is returned unchanged, and the
        // position is kept for onCreateViewHolder to read.
        itemPosition = position;
        return super.getItemViewType(position);
    }

    /**
     * Setting this does not redraw anything; the highlight moves when rows are bound again.
     */
    public void setSelectedItemPosition(int selectedItemPosition) {
        this.selectedItemPosition = selectedItemPosition;
    }

    @Override
    public NavigationDrawerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        NavigationDrawerAdapter.ViewHolder holder = null;
        try {
            view = inflater.inflate(R.layout.nav_drawer_row, parent, false);


            holder = new ViewHolder(view);
            // A provisional tag that onBindViewHolder replaces with the real position on every
            // bind.
            view.setTag(String.valueOf(itemPosition));

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The tag is a String and is parsed back to an int. sideMenuListener must be
                    // non-null here, because this handler has no catch.
                    int position = Integer.parseInt(view.getTag().toString());
                    sideMenuListener.onSideMenuItemSelected(position);

                }
            });


        } catch (Exception ex) {
            ChatLogger.logHandledException(ex);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        try {
            NavDrawerItem current = data.get(position);
            holder.title.setText(current.getTitle());
            // Positions above 3 have no icon. The array access then throws, and the catch leaves
            // the row with its new title but without a new icon, tag or background.
            holder.avatar.setImageDrawable(imgsDrawable[position]);
            holder.itemView.setTag(String.valueOf(position));

            // Both branches set a background so a recycled row does not keep another row's
            // highlight.
            if (position == selectedItemPosition) {
                holder.holderLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.side_menu_selected_bg));


            } else {
                holder.holderLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.side_menu_bg));

            }
        } catch (Exception ex) {
            ChatLogger.logHandledException(ex);
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        ImageView avatar;
        RelativeLayout holderLayout;

        public ViewHolder(View itemView) {
            super(itemView);
            try {
                title = (TextView) itemView.findViewById(R.id.nav_drawer_row_title);
                avatar = (ImageView) itemView.findViewById(R.id.nav_drawer_row_img);
                // The row's root view itself is the RelativeLayout whose background marks the
                // selection.
                holderLayout = (RelativeLayout) itemView;

            } catch (Exception ex) {
                ChatLogger.logHandledException(ex);
            }
        }
    }
}
