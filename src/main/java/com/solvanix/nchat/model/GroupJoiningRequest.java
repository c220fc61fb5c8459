/*
 * Parse record that links a requesting user, stored under sender, to the group they ask to join.
 * NotificationDialog looks requests up by object id, and also by these two keys.
 */
package com.solvanix.nchat.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseUser;

/**
 * 
 *  Class Represents Request for joining a group
 *
 */

@ParseClassName("GroupJoiningRequest")
public class GroupJoiningRequest extends ParseObject {



    public void setUser(ParseUser user) {
        put("sender", user);
    }

    public ParseUser getUser() {
        return (ParseUser) get("sender");
    }

    public void setGroup(ParseObject parseObject) {
        put("group", parseObject);
    }

    public ParseObject getGroup() {
        return (ParseObject) get("group");
    }

    public String getID() {
        return getObjectId();
    }

}
