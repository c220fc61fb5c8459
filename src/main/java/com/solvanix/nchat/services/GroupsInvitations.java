/*
 * Holds one group invitation as three string ids (the group, the sending user and the invited
 * user), with plain getters and setters and no checks, so any field may be null.
 */
package com.solvanix.nchat.services;

public class GroupsInvitations {

    private String groupId;
    private String senderUserId;
	private String invitedUserId;
    public void setGroupId(String groupId) {this.groupId = groupId;}
    public String getGroupId() {return groupId;}
    public void setSenderUserId(String senderUserId) {this.senderUserId = senderUserId;}
    public String getSenderUserId() {return senderUserId;}
	public String getInvitedUserId() {return invitedUserId;}
	public void setInvitedUserId(String invitedUserId) {this.invitedUserId = invitedUserId;}
}
