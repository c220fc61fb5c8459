/*
 * User account record extending ParseUser. Username, email and password go through the ParseUser
 * accessors. Extra profile fields (phone, online flag, location, avatar file and avatar URL) use
 * the key constants. The avatar bitmap, the object id copy and the unread count stay on the Java
 * object only.
 */
package com.solvanix.nchat.model;

import android.graphics.Bitmap;

import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseUser;

/**
 * User.java. 
 * Represents the user parse object.
 *
 */

@ParseClassName("User")
public class User extends ParseUser {

    public static final String USERNAME = "username";
    public static final String EMAIL = "email";
    public static final String OBJECT_ID = "objectId";
    public static final String DISPLAY_NAME = "displayName";
    public static final String AVATAR_FILE = "avatar";
    public static final String ONLINE = "onLine";
    public static final String PHONE = "phone";
    public static final String LOCATION = "CurrentLocation";
    public static final String AVATAR_URL = "AvatarUrl";
    /**
     * Held in memory only and never put into the Parse record. A new User instance therefore
     * starts with null here and with an unread count of 0.
     */
    private Bitmap userAvatar;
    private String userObjectId;
    private int unReadMessagesCount = 0;

    /**
     * getParseFile gives null when the avatar key is absent or holds another type.
     */
    public ParseFile getAvatarFile() {
        return getParseFile(AVATAR_FILE);
    }

    public void setAvatarFile(ParseFile avatarFile) {
        put(AVATAR_FILE, avatarFile);
    }

    public int getUnReadMessagesCount() {
        return unReadMessagesCount;
    }

    public void setUnReadMessagesCount(int unReadMessagesCount) {
        this.unReadMessagesCount = unReadMessagesCount;
    }

    public void setUserName(String userName) {
        setUsername(userName);
    }

    public String getUserName() {
        return getUsername();
    }

    public void setUserPassword(String userPassword) {
        setPassword(userPassword);
    }

    public void setUserEmail(String userEmail) {
        setEmail(userEmail);
    }

    public String getUserEmail() {
        return getEmail();
    }

    public void setOnLine(boolean isOnline) {
        put(ONLINE, isOnline);
    }

    /**
     * getBoolean gives false when the onLine key is absent, so a user who was never set online
     * reads as offline.
     */
    public boolean isUserOline() {
        return getBoolean(ONLINE);
    }

    public void setUserPhone(String phone) {
        put(PHONE, phone);
    }

    public String getUserPhone() {
        return getString(PHONE);
    }

    public void setUserLocation(ParseGeoPoint location) {
        put(LOCATION, location);
    }

    public ParseGeoPoint getUserLocation() {
        return getParseGeoPoint(LOCATION);
    }

    public void setUserAvatarUrl(String url) {
        put(AVATAR_URL, url);
    }

    public String geUserAvatarUrl() {
        return getString(AVATAR_URL);
    }

    public void setUserObjectId(String userObjectId) {
        this.userObjectId = userObjectId;
    }

    /**
     * Returns only the local copy set by setUserObjectId, not getObjectId() of the Parse record.
     */
    public String getUserObjectId() {
        return userObjectId;
    }

    public void setUserAvatar(Bitmap userAvatar) {
        this.userAvatar = userAvatar;
    }

    public Bitmap getUserAvatar() {
        return userAvatar;
    }


}
