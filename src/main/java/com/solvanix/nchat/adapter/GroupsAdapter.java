/*
 * Binds groups to card rows in a RecyclerView, showing each group's name, an unread badge, up to
 * three member avatars and up to four tags. onBindViewHolder decides visibility from the current
 * user's membership and the group's lists, and hands avatars and tags to two helpers that fill
 * fixed slots by position. A group whose tag list is still null triggers a server fetch; its
 * callback stores the tags on the group and rebinds the whole list. Taps on a card go to the
 * supplied listener with the group and the membership flag.
 */
package com.solvanix.nchat.adapter;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.solvanix.nchat.App;
import com.solvanix.nchat.R;
import com.solvanix.nchat.listeners.GroupSelectedListener;
import com.solvanix.nchat.logger.ChatLogger;
import com.solvanix.nchat.model.Group;
import com.solvanix.nchat.model.Tag;
import com.solvanix.nchat.services.GroupService;
import com.solvanix.nchat.services.IGroupService;
import com.solvanix.nchat.services.Listeners.TagsListListener;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GroupsAdapter extends RecyclerView.Adapter<GroupsAdapter.ViewHolder> {
    /**
     * The caller's list, kept by reference; getItemCount and binding read it directly, so changes
     * show after a notify call.
     */
    private List<Group> groupList;
    private Context context;
    private List<ParseObject> displayParseObjectsList;
    /**
     * Receives every card tap from onBindViewHolder.
     */
    private GroupSelectedListener groupSelectedListener;

    public GroupsAdapter(Context context, List<Group> groups, List<ParseObject> displayParseObjectsList, GroupSelectedListener groupSelectedListener) {
        this.context = context;
        this.groupList = groups;
        this.displayParseObjectsList = displayParseObjectsList;
        this.groupSelectedListener = groupSelectedListener;
    }

    /**
     * Inflated with a null parent, so layout attributes on the root of group_card are not resolved
     * against the RecyclerView.
     */
    @Override
    public GroupsAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        //Inflate the layout, initialize the View Holder

        View layoutView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.group_card, null);
        GroupsAdapter.ViewHolder rcv = new GroupsAdapter.ViewHolder(layoutView);
        return rcv;
    }

    @Override
    public void onBindViewHolder(GroupsAdapter.ViewHolder viewHolder, int i) {
        try {
            final Group selectedGroup = groupList.get(i);


            // Flattens the card: no shadow, elevation, shadow padding or corner radius.
            viewHolder.card.setShadow(false);

            viewHolder.cardViewNative.setCardElevation(0f);
            viewHolder.cardViewNative.setShadowPadding(0, 0, 0, 0);

            // Failures in radius or background styling are ignored so binding continues.
            try {
                viewHolder.cardViewNative.setRadius(0f);
                // The light grey background is applied only on Lollipop and newer.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    viewHolder.cardViewNative.setBackgroundResource(R.color.lightgrey);
                }
            } catch (Exception e) {
            }
            // Membership is found by matching the current user's object id against the group's
            // members; a null current user throws and ends binding in the outer catch.
            final boolean curUserIsMember = checkUserExistanceInList(ParseUser.getCurrentUser().getObjectId(), selectedGroup.getMembersList());

            // The badge shows only for members with a positive count. Example: a member with count
            // 3 sees 3; count 0, or any count for a non-member, hides it.
            if (curUserIsMember) {
                if (selectedGroup.getUnReadMessagesCount() > 0) {
                    viewHolder.unreadMessages.setVisibility(View.VISIBLE);
                    viewHolder.unreadMessages.setText(String.valueOf(selectedGroup.getUnReadMessagesCount()));
                } else {
                    viewHolder.unreadMessages.setVisibility(View.GONE);
                }
            } else {
                viewHolder.unreadMessages.setVisibility(View.GONE);
            }
            viewHolder.groupTitle.setText(selectedGroup.getName());

            // A null or empty member list hides the whole avatar row.
            if (selectedGroup.getMembersList() != null && selectedGroup.getMembersList().size() > 0) {
                appendMembersList(viewHolder, selectedGroup.getMembersList());
                viewHolder.usersLayout.setVisibility(View.VISIBLE);
            } else {
                viewHolder.usersLayout.setVisibility(View.GONE);
            }

            if (selectedGroup.getTagList() != null && selectedGroup.getTagList().size() > 0) {
                appendTagsList(viewHolder, selectedGroup.getTagList());
            } else {
                viewHolder.tagsLayoutfr.setVisibility(View.GONE);
                viewHolder.tagsLayoutsec.setVisibility(View.GONE);
                // Only a null list is fetched; an empty list, which the fetch stores on a null
                // response, is not requested again, so a group without tags is not fetched on
                // every bind.
                if (selectedGroup.getTagList() == null) {

                    getGroupTags(groupList.get(i));

                }
            }

            // Set on every bind so the captured group and membership match the current position.
            viewHolder.cardViewNative.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    groupSelectedListener.onGroupSelected(curUserIsMember, selectedGroup);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    @Override
    public int getItemCount() {
        return groupList.size();
    }


    /**
     * Linear scan comparing object ids; a null list, or an exception thrown while scanning, yields
     * false.
     */
    private boolean checkUserExistanceInList(String curUserId, List<ParseUser> parseUserList) {
        boolean exists = false;
        if (parseUserList != null) {
            try {
                for (final ParseUser user : parseUserList) {
                    if (user.getObjectId().equals(curUserId)) {
                        exists = true;
                        break;
                    }
                }
            } catch (Exception e) {
                ChatLogger.logHandledException(e);
            }
        }

        return exists;
    }


    //get the tags from the server and set them into the group's tagList
    private void getGroupTags(final Group group) {
        // The callback writes to the group rather than to a holder, and notifyDataSetChanged
        // rebinds all rows, so the tags appear wherever that group is currently shown.
        try {
            IGroupService groupService = GroupService.getInstance(context, null);
            groupService.getGroupTags(group, new TagsListListener() {

                @Override
                public void notifyTagsListReturned(List<Tag> tagsList) {
                    try {
                        if (tagsList != null) {
                            group.setTagList(tagsList);
                            // A rebind follows only real tags; a null response stores an empty
                            // list without refreshing.
                            notifyDataSetChanged();
                        } else {
                            group.setTagList(new ArrayList<Tag>());
                        }
                    } catch (Exception e) {
                        ChatLogger.logHandledException(e);
                    }

                }
            }, null);
        } catch (Exception e) {
            ChatLogger.logHandledException(e);
        }

    }

    /**
     * Fills four tag slots in list order: slots 1 and 2 in the first row, 3 and 4 in the second;
     * tags past the fourth are ignored. The position advances for every tag, even null or blank
     * ones, which leave their slot untouched. Example: [a, b, c] shows a and b in row one and c in
     * row two with slot 4 hidden.
     */
    private void appendTagsList(GroupsAdapter.ViewHolder holder, List<Tag> tagsList) {
        try {
            int tagPosition = 0;


            for (Tag tag : tagsList) {

                //loop the tags and append their names into the view holder
                switch (tagPosition) { // Depends on the number of returned entities
                    case 0:
                        if (tag != null && tag.getName() != null && !"".equals(tag.getName().trim())) {
                            holder.groupfrTag.setText(tag.getName());
                            holder.groupfrTag.setVisibility(View.VISIBLE);

                            // Slot 2 and row two are hidden here, so a one-tag group shows only
                            // row one until later positions reveal them.
                            holder.groupsecTag.setVisibility(View.GONE);

                            holder.tagsLayoutfr.setVisibility(View.VISIBLE);
                            holder.tagsLayoutsec.setVisibility(View.GONE);
                        }
                        break;
                    case 1:
                        if (tag != null && tag.getName() != null && !"".equals(tag.getName().trim())) {
                            holder.groupsecTag.setText(tag.getName());
                            holder.groupsecTag.setVisibility(View.VISIBLE);

                        }
                        break;
                    case 2:
                        if (tag != null && tag.getName() != null && !"".equals(tag.getName().trim())) {
                            holder.groupThrTag.setText(tag.getName());
                            holder.groupThrTag.setVisibility(View.VISIBLE);


                            holder.groupFotag.setVisibility(View.GONE);

                            // Row two appears only once a third non-blank tag is reached.
                            holder.tagsLayoutsec.setVisibility(View.VISIBLE);

                        }
                        break;
                    case 3:
                        if (tag != null && tag.getName() != null && !"".equals(tag.getName().trim())) {
                            holder.groupFotag.setText(tag.getName());
                            holder.groupFotag.setVisibility(View.VISIBLE);

                        }
                }

                tagPosition = tagPosition + 1;

            }
        } catch (Exception e) {
            ChatLogger.logHandledException(e);
        }

    }

    /**
     * Shows up to three member avatars in fixed slots; members past the third are ignored. Each
     * slot hides the ones after it, so a slot stays visible only if that many members exist.
     * Example: two members show slots 1 and 2 and leave slot 3 hidden.
     */
    private void appendMembersList(ViewHolder holder, List<ParseUser> membersList) {
        try {
            int imgPos = 0;
            ParseFile avatar;
            for (ParseUser user : membersList) {

                //loop the entities append their image into the view holder
                switch (imgPos) { // Depends on the number of returned entities
                    case 0:
                        holder.frUser.setVisibility(View.VISIBLE);
                        holder.secUser.setVisibility(View.GONE);
                        holder.thrUser.setVisibility(View.GONE);

                        // Each slot gets a square of group_channel_member_img_size with a left
                        // margin of group_channel_member_margin, both dimension resources
                        // truncated to whole pixels.
                        LinearLayout.LayoutParams vp =
                                new LinearLayout.LayoutParams((int) context.getResources().getDimension(R.dimen.group_channel_member_img_size),
                                        (int) context.getResources().getDimension(R.dimen.group_channel_member_img_size));
                        vp.setMargins((int) context.getResources().getDimension(R.dimen.group_channel_member_margin), 0, 0, 0);
                        holder.frUser.setLayoutParams(vp);
                        // A missing avatar file, or a failure starting the image load, puts the
                        // placeholder icon in the slot.
                        avatar = (ParseFile) user.get("avatar");
                        if (avatar != null) {
                            try {
                                // ImageLoader fetches the image asynchronously into the slot,
                                // using the app-wide App.options.
                                ImageLoader.getInstance().displayImage(avatar.getUrl(), holder.frUser, App.options);
                            } catch (Exception e) {
                                ChatLogger.logHandledException(e);
                                holder.frUser.setImageResource(R.drawable.bussiness_man_icon);
                            }
                        } else {
                            holder.frUser.setImageResource(R.drawable.bussiness_man_icon);
                        }
                        break;
                    case 1:
                        holder.secUser.setVisibility(View.VISIBLE);
                        holder.thrUser.setVisibility(View.GONE);
                        LinearLayout.LayoutParams vps =
                                new LinearLayout.LayoutParams((int) context.getResources().getDimension(R.dimen.group_channel_member_img_size),
                                        (int) context.getResources().getDimension(R.dimen.group_channel_member_img_size));
                        vps.setMargins((int) context.getResources().getDimension(R.dimen.group_channel_member_margin), 0, 0, 0);
                        holder.secUser.setLayoutParams(vps);
                        avatar = (ParseFile) user.get("avatar");
                        if (avatar != null) {
                            try {
                                ImageLoader.getInstance().displayImage(avatar.getUrl(), holder.secUser, App.options);
                            } catch (Exception e) {
                                ChatLogger.logHandledException(e);
                                holder.secUser.setImageResource(R.drawable.bussiness_man_icon);
                            }
                        } else {
                            holder.secUser.setImageResource(R.drawable.bussiness_man_icon);
                        }
                        break;
                    case 2:
                        holder.thrUser.setVisibility(View.VISIBLE);
                        LinearLayout.LayoutParams vpt =
                                new LinearLayout.LayoutParams((int) context.getResources().getDimension(R.dimen.group_channel_member_img_size),
                                        (int) context.getResources().getDimension(R.dimen.group_channel_member_img_size));
                        vpt.setMargins((int) context.getResources().getDimension(R.dimen.group_channel_member_margin), 0, 0, 0);
                        holder.thrUser.setLayoutParams(vpt);
                        avatar = (ParseFile) user.get("avatar");
                        if (avatar != null) {
                            try {
                                ImageLoader.getInstance().displayImage(avatar.getUrl(), holder.thrUser, App.options);
                            } catch (Exception e) {
                                ChatLogger.logHandledException(e);
                                holder.thrUser.setImageResource(R.drawable.bussiness_man_icon);
                            }
                        } else {
                            holder.thrUser.setImageResource(R.drawable.bussiness_man_icon);
                        }
                        break;
                }

                imgPos = imgPos + 1;

            }
        } catch (Exception e) {
            ChatLogger.logHandledException(e);
        }
    }


    /**
     * Provide a reference to the views for each data item
     * Complex data items may need more than one view per item, and
     * you provide access to all the views for a data item in a view holder
     */


    final class ViewHolder extends RecyclerView.ViewHolder {
        public CardViewNative cardViewNative;
        public Card card;
        public TextView unreadMessages;
        public TextView groupTitle;

        public LinearLayout usersLayout;
        /**
         * The first tag row holds tags 1 and 2, the second row tags 3 and 4.
         */
        public LinearLayout tagsLayoutfr;
        public LinearLayout tagsLayoutsec;

        /**
         * Avatar slots for the first three members, in list order.
         */
        public ImageView frUser;
        public ImageView secUser;
        public ImageView thrUser;

        /**
         * Tag slots 1 to 4, filled by appendTagsList in list order.
         */
        public TextView groupfrTag;
        public TextView groupsecTag;
        public TextView groupThrTag;
        public TextView groupFotag;

        /**
         * Non-static inner class, so it can use the adapter's context to build a Card with the
         * group_channel_cell layout. Every child lookup goes through cardViewNative after setCard,
         * and the holder is also stored as the item view's tag.
         */
        public ViewHolder(View itemView) {
            super(itemView);
            cardViewNative = (CardViewNative) itemView.findViewById(R.id.card_group_thumb_url);
            // Create a Card
            card = new Card(context, R.layout.group_channel_cell);

            cardViewNative.setCard(card);

            unreadMessages = (TextView) cardViewNative.findViewById(R.id.group_unread_messages);

            groupTitle = (TextView) cardViewNative.findViewById(R.id.group_channel_card_group_title);

            usersLayout = (LinearLayout) cardViewNative.findViewById(R.id.group_channel_card_users_layout);
            tagsLayoutfr = (LinearLayout) cardViewNative.findViewById(R.id.group_channel_card_tag_first_row);
            tagsLayoutsec = (LinearLayout) cardViewNative.findViewById(R.id.group_channel_card_tag_second_row);

            frUser = (ImageView) cardViewNative.findViewById(R.id.fr_img);
            secUser = (ImageView) cardViewNative.findViewById(R.id.sec_img);
            thrUser = (ImageView) cardViewNative.findViewById(R.id.thr_img);

            groupfrTag = (TextView) cardViewNative.findViewById(R.id.group_channel_card_tag_first_tag);
            groupsecTag = (TextView) cardViewNative.findViewById(R.id.group_channel_card_tag_second_tag);
            groupThrTag = (TextView) cardViewNative.findViewById(R.id.group_channel_card_tag_third_tag);
            groupFotag = (TextView) cardViewNative.findViewById(R.id.group_channel_card_tag_fourth_tag);

            itemView.setTag(this);
        }
    }
}
