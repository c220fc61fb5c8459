/*
 * Carries one join request as a group id and a requesting user id. The fields are public, so code
 * can bypass the setters.
 */
package com.solvanix.nchat.services;

public class JoinGroupRequest {
    public String groupId;
    public String requestingUserId;
    public void setGroupId(String groupId){ this.groupId = groupId; }
    public String getGroupId(){return groupId;}
    public void setRequestingUserId(String requestingUserId) {this.requestingUserId = requestingUserId;}
    public String getRequestingUserId() { return requestingUserId;}
}
