/*
 * Reads and writes chat groups and channels on the Parse backend: it looks groups up and pages
 * through them, searches them, creates, joins, leaves and deletes them, and handles their tags and
 * join requests. Most methods run a Parse query in the background and pass the results to a
 * listener the caller supplies, usually as Group models mapped by mapParseObjectToGroup together
 * with the raw ParseObjects. Most failures are logged through ChatLogger instead of being thrown.
 * Queries tell channels from groups by the parse_group_is_public column, which receives the
 * isChannel argument. Some flows chain callbacks, such as saving tags before the group, or finding
 * a user and then a group and then their requests.
 */
package com.solvanix.nchat.services;

import android.content.Context;
import android.widget.Toast;

import com.solvanix.nchat.logger.ChatLogger;
import com.solvanix.nchat.model.ChatItem;
import com.solvanix.nchat.model.Group;
import com.solvanix.nchat.model.GroupJoiningRequest;
import com.solvanix.nchat.model.Tag;
import com.solvanix.nchat.notification.ParseNotificationManager;
import com.solvanix.nchat.services.Listeners.GroupListener;
import com.solvanix.nchat.services.Listeners.GroupMembersListener;
import com.solvanix.nchat.services.Listeners.ParseResponseListener;
import com.solvanix.nchat.services.Listeners.RetrieveGroupsListener;
import com.solvanix.nchat.services.Listeners.RetrieveObjectsListener;
import com.solvanix.nchat.services.Listeners.RetrieveTagsListListener;
import com.solvanix.nchat.services.Listeners.TagAddedListener;
import com.solvanix.nchat.services.Listeners.TagsListListener;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import it.gmariotti.cardslib.library.view.CardViewNative;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class GroupService extends CommonService implements  IGroupService{
	/**
	 * One shared instance is created on the first getInstance call and reused after that.
	 */
	private static GroupService _instance; 
	/**
	 * Replaced on every getInstance call, so it always holds the listener from the latest caller.
	 */
	private TagAddedListener tagAddedListener;
	/**
	 * Set only when the instance is built, so it keeps the Context from the first getInstance
	 * call; it is used to show toasts.
	 */
	private Context context;
	
	/**
	 * Later calls ignore their context argument and only swap in the new TagAddedListener.
	 */
	public static GroupService getInstance(Context context, TagAddedListener tagAddedListener ){
		if(_instance == null)
			_instance = new GroupService(context, tagAddedListener);
		
		_instance.tagAddedListener = tagAddedListener;
		return _instance;
	}
	
	private GroupService(Context context, TagAddedListener tagAddedListener) {
		super(context);
		this.tagAddedListener = tagAddedListener;
		this.context = context;
	}
	
	@Override
	public ParseObject getGroup(String parseGroupId) {
		ParseObject parseObject = null;
		try {
			ParseQuery<ParseObject> parseQuery = ParseQuery.getQuery("Group");
			parseQuery.whereEqualTo("objectId", parseGroupId);
			parseObject = parseQuery.getFirst();

		} catch (Exception exp) {
            ChatLogger.logHandledException(exp);
		}
		return parseObject;		
	}
	@Override
	public boolean isConnectingToInternet() {
		return super.isConnectingToInternet();
	}


	  @Override
	  public void createGroup(final Group groupToSave, final GroupListener parseResponseListener)
	  {
	    try
	    {
	      final ParseObject groupParseObject = mapGroupToParseObject(groupToSave);
	      // All tags must be saved before the group so the group can refer to them; if they are
	      // not, the group save does not run.
	      if (groupToSave.getTags().size() > 0)
	      {
	    	  List<Tag> tagList = groupToSave.getTags();
	    	  // Saves every tag in a single batch call. The one callback reports a single error
	    	  // for the whole batch.
	    	  Tag.saveAllInBackground(tagList, new SaveCallback() {
				
				@Override
				public void done(ParseException arg0) {
		    	  if(arg0 == null)
		    	  {
				      groupParseObject.saveInBackground(new SaveCallback()
				      {
					          @Override
					          public void done(ParseException arg0)
					          {
					            // The object id is read after the save, when the server has
					            // assigned it.
					            parseResponseListener.notifyCreateGroupFinished(arg0, groupParseObject.getObjectId());
					          }
				      });  
		    	  }
		    	  else
		    		  parseResponseListener.notifyCreateGroupFinished(arg0, null);
				}
			});
	      }
	      else
	      {

		      // Groups with no tags are saved directly, skipping the tag batch.
		      groupParseObject.saveInBackground(new SaveCallback()
		      {
			          @Override
			          public void done(ParseException arg0)
			          {
			            parseResponseListener.notifyCreateGroupFinished(arg0, groupParseObject.getObjectId());
			          }
		      });
	    }
	    }
	    catch (Exception e)
	    {
            ChatLogger.logHandledException(e);
	    }
	  }

	
	@Override
	public void getAllTags(final RetrieveTagsListListener retrieveTagsListListener) {
		try {

			ParseQuery<ParseObject> parseQuery = ParseQuery.getQuery("Tag");
			parseQuery.findInBackground(new FindCallback<ParseObject>() {

				@Override
				public void done(List<ParseObject> tagsParseObjectsRetrieved, ParseException arg1) {
					try
					{
						List<Tag> tagsList = new ArrayList<Tag>();
						if ( tagsParseObjectsRetrieved != null && tagsParseObjectsRetrieved.size() > 0 ){
							for (ParseObject tagParseObject : tagsParseObjectsRetrieved)
							{
								Tag tagObject = new Tag();
								// tagName is read here as a JSON array, and only its first element
								// is used. A row whose tagName is not a non-empty array throws;
								// the catch then logs it, and no list is delivered for the whole
								// query.
								JSONArray array = tagParseObject.getJSONArray("tagName");
								String tagName = array.getString(0);
								// Names that are null or the literal text "null" (in any case,
								// after trimming) are left out.
								if ( tagName != null && !"null".equalsIgnoreCase(tagName.trim()))
								{
									tagObject.setName(tagName);
									tagsList.add(tagObject);
								}
								
							}							
						}
						retrieveTagsListListener.notifyTagsListRetrieved(tagsList);
					}
					catch (Exception e)
					{
                        ChatLogger.logHandledException(e);
					}
				}
			});

		} catch (Exception exp) {
            ChatLogger.logHandledException(exp);
		}
	}
	
	@Override
	public void getGroups(List<String> lastGroupIds, final boolean isChannel, final RetrieveGroupsListener retrieveGroupsListener) {
		try {

			ParseQuery<ParseObject> parseQuery = ParseQuery.getQuery("Group");
			parseQuery.whereEqualTo("parse_group_is_public", isChannel);
			// The exclusion filter is added only for a non-empty list.
			if (lastGroupIds.size() > 0)
			{
				parseQuery.whereNotContainedIn("objectId", lastGroupIds);

			}

			parseQuery.setLimit(20);
			parseQuery.findInBackground(new FindCallback<ParseObject>() {

				@Override
				public void done(List<ParseObject> groupsParseObjectsRetrieved, ParseException arg1) {
					try
					{
						List<Group> groupsList = new ArrayList<Group>();
						// On error the listener gets two empty lists. On success the Group list
						// and the ParseObject list have the same order and length.
						if (arg1 == null)
						{
							for (ParseObject groupParseObject : groupsParseObjectsRetrieved)
							{
								Group groupModelObj = mapParseObjectToGroup(groupParseObject);

								groupsList.add(groupModelObj);
							}														
						}						
						else
							groupsParseObjectsRetrieved = new ArrayList<ParseObject>();
						retrieveGroupsListener.notifyGroupsListRetrieved(groupsList, groupsParseObjectsRetrieved);
					}
					catch (Exception e)
					{
                        ChatLogger.logHandledException(e);
					}
				}
			});

		} catch (Exception exp) {
            ChatLogger.logHandledException(exp);
		}
	}
	@Override
	public void getGroupsSync(final boolean isChannel, List<String> objectIds, final RetrieveGroupsListener retrieveGroupsListener) {
		try {
			ParseQuery<ParseObject> parseQuery = ParseQuery.getQuery("Group");
			parseQuery.whereEqualTo("parse_group_is_public", isChannel);
			parseQuery.whereContainedIn("objectId", objectIds);
			parseQuery.setLimit(1000);
			parseQuery.findInBackground(new FindCallback<ParseObject>() {

				@Override
				public void done(List<ParseObject> groupsParseObjectsRetrieved, ParseException arg1) {
					try
					{
						List<Group> groupsList = new ArrayList<Group>();
						if (arg1 == null)
						{
							for (ParseObject groupParseObject : groupsParseObjectsRetrieved)
							{
								Group groupModelObj = mapParseObjectToGroup(groupParseObject);

								groupsList.add(groupModelObj);
							}														
						}						
						else
							groupsParseObjectsRetrieved = new ArrayList<ParseObject>();
						retrieveGroupsListener.notifyGroupsListRetrieved(groupsList, groupsParseObjectsRetrieved);
					}
					catch (Exception e)
					{
                        ChatLogger.logHandledException(e);
					}
				}
			});

		} catch (Exception exp) {
            ChatLogger.logHandledException(exp);
		}
	}

	/**
	 * Two lookups run in sequence: first the group by id, then the users in its group_users
	 * relation. Every failure, or a missing group, gives the listener an empty list.
	 */
	public void getGroupMembers(final String parseGroupId, final RetrieveObjectsListener retrieveObjectsListener)
	{
		try {
			ParseQuery<ParseObject> parseQuery = ParseQuery.getQuery("Group");
			parseQuery.whereEqualTo("objectId", parseGroupId);

			parseQuery.findInBackground(new FindCallback<ParseObject>() {

				@Override
				public void done(List<ParseObject> arg0, ParseException arg1) {
					
					try
					{
						if (arg1 == null)
						{
							if (arg0 != null && arg0.size() > 0)
							{
								ParseObject groupObject = arg0.get(0);
								
								ParseRelation<ParseObject> groupUsersRelation = groupObject.getRelation("group_users");
								ParseQuery<ParseObject> parseQuery = groupUsersRelation.getQuery();
								parseQuery.findInBackground(new FindCallback<ParseObject>() {

									@Override
									public void done(List<ParseObject> users,
											ParseException arg1) {
										
										if (arg1 == null)
										{
											retrieveObjectsListener.notifyObjectListRetrieved(users);
									    }								 
										else
											retrieveObjectsListener.notifyObjectListRetrieved(new ArrayList<ParseObject>());
								
									}
								});																
							}
							else
								retrieveObjectsListener.notifyObjectListRetrieved(new ArrayList<ParseObject>());
						}
						else
							retrieveObjectsListener.notifyObjectListRetrieved(new ArrayList<ParseObject>());
					}
					catch (Exception e)
					{
                        ChatLogger.logHandledException(e);
					}
					
				}
			});
		} catch (Exception exp) {
            ChatLogger.logHandledException(exp);
		}
	}
	@Override
	public void searchGroups(String likeword, boolean ischannel, final RetrieveGroupsListener retrieveGroupsListener) {
		try {

			ParseQuery<ParseObject> parseQuery = ParseQuery.getQuery("Group");

			parseQuery.whereEqualTo("parse_group_is_public", ischannel);
			// Case-insensitive match of the search text taken literally
			parseQuery.whereMatches("groupName", "(" + Pattern.quote(String.valueOf(likeword)) + ")", "i");
			parseQuery.findInBackground(new FindCallback<ParseObject>() {

				@Override
				public void done(List<ParseObject> parseObjects,
						ParseException arg1) {
					if (arg1 == null)
					{ if (parseObjects != null)
					{
						try
						{
							List<Group> groupsList = new ArrayList<Group>();
							for (ParseObject groupParseObject : parseObjects)
							{
								Group groupModelObj = mapParseObjectToGroup(groupParseObject);
								groupsList.add(groupModelObj);
							}
							retrieveGroupsListener.notifyGroupsListRetrieved(groupsList, parseObjects);
						}
						catch (Exception e)
						{
                            ChatLogger.logHandledException(e);
						}
					}
					}
					else
						retrieveGroupsListener.notifyGroupsListRetrieved(new ArrayList<Group>(), new ArrayList<ParseObject>());

				}
			});

		} catch (Exception exp) {
            ChatLogger.logHandledException(exp);
		}
	}
	/**
	 * Matches groupName exactly, with case counting. The caller decides from the list size whether
	 * the name is taken. On error the listener gets empty lists, so a failed check looks the same
	 * as no match.
	 */
	public void checkGroupExistance(final String groupName, final RetrieveGroupsListener retrieveGroupsListener) {
		try {
			ParseQuery<ParseObject> parseQuery = ParseQuery.getQuery("Group");
			parseQuery.whereEqualTo("groupName", groupName);
			parseQuery.findInBackground(new FindCallback<ParseObject>() {

				@Override
				public void done(List<ParseObject> parseObjects,
						ParseException arg1) {
					try
					{
						List<Group> groupsList = new ArrayList<Group>();
						if (arg1 != null)
							parseObjects = new ArrayList<ParseObject>();
						for (ParseObject groupParseObject : parseObjects)
						{
							Group groupModelObj = mapParseObjectToGroup(groupParseObject);
							groupsList.add(groupModelObj);
						}
						retrieveGroupsListener.notifyGroupsListRetrieved(groupsList, parseObjects);
					}
					catch (Exception e)
					{
                        ChatLogger.logHandledException(e);
					}
				}
			});
		} catch (Exception exp) {
            ChatLogger.logHandledException(exp);
		}
	}
	@Override
	public void joinGroup(String parseGroupId, final ParseResponseListener parseResponseListener) {
		try {

			ParseQuery<ParseObject> parseQuery = ParseQuery.getQuery("Group");

			parseQuery.whereEqualTo("objectId", parseGroupId);
			parseQuery.findInBackground(new FindCallback<ParseObject>() {

				@Override
				public void done(List<ParseObject> arg0, ParseException arg1) {

					// The query error is not checked directly; a failed or empty lookup gives
					// false.
					if (arg0 != null && arg0.size() > 0)
					{
						ParseObject groupParseObject = arg0.get(0);
						ParseRelation<ParseUser> groupUsersRelation = groupParseObject.getRelation("group_users");
						groupUsersRelation.add(ParseUser.getCurrentUser());

						groupParseObject.saveInBackground(new SaveCallback() {

							@Override
							public void done(ParseException arg0) {

								boolean requestSucceededResult = true;

								if (arg0 != null)
									requestSucceededResult = false;

								try {
									
									parseResponseListener.notifyParseResult(requestSucceededResult);

									// The save error message is shown to the user only if a
									// Context was supplied.
									if (arg0 != null && context != null)
										Toast.makeText(context, arg0.getMessage(), Toast.LENGTH_SHORT).show();
								}
								catch (Exception e) {
                                    ChatLogger.logHandledException(e);
									// If notifying the listener or showing the toast throws, false
									// is reported after the true or false already sent.
									parseResponseListener.notifyParseResult(false);	
								}
							}
						});
					}
					else
						parseResponseListener.notifyParseResult(false);

				}
			});

		} catch (Exception exp) {
            ChatLogger.logHandledException(exp);
			parseResponseListener.notifyParseResult(false);
		}
	}

	@Override
	public void getCurrentUserGroupMemberShipStatus(final ParseResponseListener parseResponseListener, String parseGroupId) {
		try {
			ParseRelation<ParseObject> userGroupsRelation = ParseUser.getCurrentUser().getRelation("user_groups");
			ParseQuery<ParseObject> parseQuery = userGroupsRelation.getQuery();
			parseQuery.whereEqualTo("objectId", parseGroupId);

			parseQuery.findInBackground(new FindCallback<ParseObject>() {
				@Override
				public void done(List<ParseObject> result, ParseException arg1) {
					try {
						// A query error is shown as a toast and then reported as false, because
						// the result list is empty or null.
						if (arg1 != null)
							Toast.makeText(context, arg1.getMessage(), Toast.LENGTH_SHORT).show();

						if (result != null && result.size() > 0)
							parseResponseListener.notifyParseResult(true);
						else
							parseResponseListener.notifyParseResult(false);
					}
					catch (Exception e)
					{
                        ChatLogger.logHandledException(e);
					}
				}
			});
		} catch (Exception exp) {
            ChatLogger.logHandledException(exp);
		}
	}
	
	@Override
	public void removeGroupMemberShip(final Group group)
	{
		try {

			ParseQuery<ParseObject> parseQuery = ParseQuery.getQuery("Group");

			parseQuery.whereEqualTo("objectId", group.getObjectId());
			parseQuery.findInBackground(new FindCallback<ParseObject>() {

				@Override
				public void done(List<ParseObject> arg0, ParseException arg1) {
					
					try
					{
						if (arg0 != null && arg0.size() > 0)
						{
							ParseObject groupParseObject = arg0.get(0);
							ParseRelation<ParseUser> groupUsersRelation = groupParseObject.getRelation("group_users");
							groupUsersRelation.remove(ParseUser.getCurrentUser());
							
							ParseRelation<ParseObject> currentUserGroupsRelation = ParseUser.getCurrentUser().getRelation("user_groups");
							currentUserGroupsRelation.remove(groupParseObject);
							
							ParseUser.getCurrentUser().saveInBackground();
							
							groupParseObject.saveInBackground();

						}
					}
					catch (Exception e)
					{
                        ChatLogger.logHandledException(e);
					}
					
				}
			});
		} catch (Exception exp) {
            ChatLogger.logHandledException(exp);
		}
	}
	@Override
	public void getGroupMembers(final Group group, final ParseObject groupParseObj, final GroupMembersListener groupMembersListener) {
		
		ParseRelation<ParseObject> groupUsersRelation = groupParseObj.getRelation("group_users");
		ParseQuery<ParseObject> parseQuery = groupUsersRelation.getQuery();
		parseQuery.findInBackground(new FindCallback<ParseObject>() {

			@Override
			public void done(List<ParseObject> result, ParseException arg1) {
				try
				{
					if (arg1 == null)
					{
						List<ParseUser> parseUserList = new ArrayList<ParseUser>();
						if (result != null && result.size() > 0)
						{
							// Every object in the relation is cast to ParseUser; the relation is
							// expected to hold only users.
							for (ParseObject userObject : result)
								parseUserList.add((ParseUser)userObject);
						}
						group.setMembersList(parseUserList);
						groupMembersListener.notifyGroupMembersReturned(group, groupParseObj.getObjectId(), parseUserList);
				    }
					else
					{
						// On error the group gets an empty members list, so stale members do not
						// stay on the model.
						group.setMembersList(new ArrayList<ParseUser>());
						groupMembersListener.notifyGroupMembersReturned(group, groupParseObj.getObjectId(), new ArrayList<ParseUser>());
					}
				}
				catch (Exception e)
				{
                    ChatLogger.logHandledException(e);
				}
				
			}
		});
	}

	
	@Override
	public void deleteGroup(final Group group) {
		
		try {

			ParseQuery<ParseObject> parseQuery = ParseQuery.getQuery("Group");

			parseQuery.whereEqualTo("objectId", group.getObjectId());
			parseQuery.findInBackground(new FindCallback<ParseObject>() {

				@Override
				public void done(List<ParseObject> arg0, ParseException arg1) {				
					try
					{
						if (arg0 != null && arg0.size() > 0)
						{
							ParseObject groupParseObject = arg0.get(0);
							groupParseObject.deleteInBackground();
						}
					}
					catch (Exception e)
					{
                        ChatLogger.logHandledException(e);
					}	
				}
			});
		} catch (Exception exp) {
            ChatLogger.logHandledException(exp);
		}
	}
	@Override
	public void getMyGroupsChannels(boolean isChannel , final RetrieveGroupsListener retrieveGroupsListener) {
		try {

			ParseQuery<ParseObject> parseQuery = ParseQuery.getQuery("Group");

			parseQuery.whereEqualTo("groupOwner", ParseUser.getCurrentUser());
			parseQuery.whereEqualTo("parse_group_is_public", isChannel);
			parseQuery.setLimit(1000);

			
			parseQuery.findInBackground(new FindCallback<ParseObject>() {

				@Override
				public void done(List<ParseObject> groupsParseObjectsRetrieved,	ParseException arg1) {

					try {
						List<Group> groupsList = new ArrayList<Group>();
						if (arg1 == null) {
							for (ParseObject groupParseObject : groupsParseObjectsRetrieved) {
								Group groupModelObj = mapParseObjectToGroup(groupParseObject);

								groupsList.add(groupModelObj);
							}														
						}						
						else
							groupsParseObjectsRetrieved = new ArrayList<ParseObject>();
						retrieveGroupsListener.notifyGroupsListRetrieved(groupsList, groupsParseObjectsRetrieved);
					}
					catch (Exception e)
					{
                        ChatLogger.logHandledException(e);
					}
				}
			});

		} catch (Exception exp) {
            ChatLogger.logHandledException(exp);
		}
	}

	@Override
	public void deleteInvitationKnowingUserIdAndGroupId(final String userId, final String groupId, final boolean acceptance) {
		try {
			ParseQuery<ParseUser> parseQueryCurentUser = ParseUser.getQuery();
			parseQueryCurentUser.whereEqualTo("objectId", userId);
			parseQueryCurentUser.getFirstInBackground(new GetCallback<ParseUser>() {

						@Override
						public void done(ParseUser currentUser, ParseException arg1) {
							final ParseUser selectedUser = currentUser;
							ParseQuery<Group> pQuery = ParseQuery.getQuery("Group");
							pQuery.whereEqualTo("objectId", groupId);
							pQuery.getFirstInBackground(new GetCallback<Group>() {
								@Override
								public void done(Group selectedGroup,ParseException arg1) {
									
									
									try
									{
										final Group selectedParseObj = selectedGroup;
										
										ParseQuery<GroupJoiningRequest> parseQuery = ParseQuery.getQuery("GroupJoiningRequest");
										parseQuery.whereEqualTo("sender", selectedUser);
										parseQuery.whereEqualTo("group", selectedGroup);
										// Deleting the requests runs in parallel with the
										// acceptance steps below and is not waited on. On a query
										// error no request is deleted.
										parseQuery.findInBackground(new FindCallback<GroupJoiningRequest>() {
											@Override
											public void done(List<GroupJoiningRequest> invitations,
													ParseException arg1) {
												if (arg1 == null) {
													for (GroupJoiningRequest invitationParse : invitations) {
														invitationParse.deleteInBackground();
													}
												}
											}
										});
										
										// A declined invitation only removes the requests; group
										// membership stays as it was.
										if (acceptance)
										{
											ParseRelation<ParseUser>relation = selectedParseObj.getRelation("group_users");
											relation.add(selectedUser);
											selectedParseObj.saveInBackground(new SaveCallback() {
												
												@Override
												public void done(ParseException parseExp) {
													if (parseExp != null)
														ChatLogger.logHandledException(parseExp);
												}
											});
											
											// Starts the new member's chat entry with a zero
											// counter and an empty last message. The user acting
											// here (the current user) is recorded as the last
											// user.
											ChatItem chatItem = new ChatItem();
											chatItem.setCOUNTER(0);
											chatItem.setLastMessage("");
											chatItem.setGroupId(selectedParseObj.getObjectId());
											chatItem.setUSER(selectedUser);
											chatItem.setLastUser(ParseUser.getCurrentUser());
											chatItem.saveInBackground();
										}																																								
									}
									catch (Exception e)
									{
                                        ChatLogger.logHandledException(e);
									}
								}
							}); 
							
						}
			});

		} catch (Exception e) {
            ChatLogger.logHandledException(e);
		}
	}
	/**
	 * Adds every user in the list to the group's group_users relation and saves once. If the group
	 * lookup returns nothing, the exception is logged and no user is added.
	 */
	public void joinGroupOrChannel(String groupObjectId, final List<ParseUser> userList)
	{
		try {
			ParseQuery<Group> pQuery = ParseQuery.getQuery("Group");
			pQuery.whereEqualTo("objectId", groupObjectId);
			pQuery.getFirstInBackground(new GetCallback<Group>() {
				
				@Override
				public void done(Group group, ParseException arg1) {
					try
					{
						
						ParseRelation<ParseUser> relation = group.getRelation("group_users");
						for (ParseUser user : userList) {
							relation.add(user);
						}
						group.saveInBackground(new SaveCallback() {
							@Override
							public void done(ParseException arg) {
								if (arg != null)
									ChatLogger.logHandledException(arg);
							}
						});
					}
					catch (Exception e)
					{
                        ChatLogger.logHandledException(e);
					}
				}
			});
		} catch (Exception e) {
            ChatLogger.logHandledException(e);
		}
	}
	
	@Override
	public void getCurrentUserGroupInvitations() {
		try {
			ParseQuery<ParseObject> parseQuery = ParseQuery.getQuery("group_invitation_table");
			parseQuery.whereEqualTo("invited_user", ParseUser.getCurrentUser().getObjectId());

			parseQuery.findInBackground(new FindCallback<ParseObject>() {

				@Override
				public void done(List<ParseObject> invitations, ParseException arg1) {
					try
					{
						if (invitations != null && invitations.size() > 0)
						{
							List<GroupsInvitations> groupsInvitationsList = new ArrayList<GroupsInvitations>();
							for (ParseObject parseObject : invitations) {
								GroupsInvitations groupsInvitations = mapGroupInvitationParseObjToModel(parseObject);
								groupsInvitationsList.add(groupsInvitations);
							}
						}
					}
					catch (Exception e)
					{
                        ChatLogger.logHandledException(e);
					}
				}
			});
		} catch (Exception e) {
            ChatLogger.logHandledException(e);
		}
	}

	@Override
	public void requestJoiningGroup(String groupObjectId) {
	}
	@Override
	public void getJoinGroupRequests(String groupId) {
		try {
			ParseQuery<ParseObject> parseQuery = ParseQuery.getQuery("join_group_request_table");
			parseQuery.whereEqualTo("join_group_id", groupId);

			parseQuery.findInBackground(new FindCallback<ParseObject>() {

				@Override
				public void done(List<ParseObject> joinRequests, ParseException arg1) {
					
					try
					{
						if (joinRequests != null && joinRequests.size() > 0)
						{
							List<JoinGroupRequest> joinGroupRequestList = new ArrayList<JoinGroupRequest>();
							for (ParseObject parseObject : joinRequests) {
								JoinGroupRequest joinGroupRequest = mapParseJoinGrupToModel(parseObject);
								joinGroupRequestList.add(joinGroupRequest);
							}
							
						}
					}
					catch (Exception e)
					{
                        ChatLogger.logHandledException(e);
					}
				}
			});
		} catch (Exception e) {
            ChatLogger.logHandledException(e);
		}
	}
	
	@Override
	public void getGroupTags(final Group group, final TagsListListener listener, final CardViewNative cardViewNative ) {
		try {
			if ( group.getTags() != null && group.getTags().size() > 0)
			{
				 List<String> tagIds = new ArrayList<String>(); 
				 for ( Tag tag : group.getTags() ){
					 // Tags without an object id, meaning unsaved ones, are left out of the query.
					 if (tag.getObjectId() != null && !tag.getObjectId().equals("")) {
						 tagIds.add(tag.getObjectId());
					 }
				 }
				ParseQuery<ParseObject> parseQuery = ParseQuery.getQuery("Tag");
				// At most four tags are fetched. For example, a group with six saved tags gets
				// back at most four names, with no order set.
				parseQuery.setLimit(4);
				parseQuery.whereContainedIn("objectId", tagIds);
				parseQuery.findInBackground(new FindCallback<ParseObject>() {
	
					@Override
					public void done(List<ParseObject> tagsParseObjectsRetrieved, ParseException arg1) {
						try
						{
							if (arg1 == null)
							{
							List<Tag> tags = new ArrayList<Tag>();
								if (tagsParseObjectsRetrieved != null)
								{
									for (ParseObject tagParseObject : tagsParseObjectsRetrieved)
									{
										Tag tagObject = new Tag();
										// Here tagName is read as a plain string, unlike the array
										// read in getAllTags. Null names and the text "null" are
										// skipped.
										String tagName = tagParseObject.getString("tagName");
										if ( tagName != null && !"null".equalsIgnoreCase(tagName.trim()))
										{
											tagObject.setName(tagName);
											tags.add(tagObject);
										}
	
										
									}
									
									// The group's tag list is replaced before the listener is
									// told, so the listener sees the updated group.
									group.setTagList(tags);
									listener.notifyTagsListReturned(tags);
								}							
							}
						}
						catch (Exception e)
						{
                            ChatLogger.logHandledException(e);
						}
					}
				});
			}
		} catch (Exception exp) {
            ChatLogger.logHandledException(exp);
		}	
	}

	@Override
	public void GroupInvitation (String groupObjectId, String userId, boolean acceptance)
	{
		deleteInvitationKnowingUserIdAndGroupId(userId, groupObjectId, acceptance);
	}
	/**
	 * Returns null, and logs the exception, if reading the join request fields fails.
	 */
	private JoinGroupRequest mapParseJoinGrupToModel(ParseObject parseObject)
	{
		JoinGroupRequest joinGroupRequest = null;
		try
		{
			joinGroupRequest = new JoinGroupRequest();
			joinGroupRequest.setGroupId(parseObject.getString("join_group_id"));
			joinGroupRequest.setRequestingUserId(parseObject.getString("join_group_user_id"));
		}
		catch(Exception exp){ChatLogger.logHandledException(exp); joinGroupRequest = null;}
		return joinGroupRequest;
	}
	/**
	 * Copies the sender, invited user and group id strings. It returns null, and logs the
	 * exception, if any read fails.
	 */
	private GroupsInvitations mapGroupInvitationParseObjToModel(ParseObject groupParseObject)
	{
		GroupsInvitations groupInvitation = null;
		try
		{
			groupInvitation = new GroupsInvitations();
			groupInvitation.setSenderUserId(groupParseObject.getString("invitation_sender"));
			groupInvitation.setInvitedUserId(groupParseObject.getString("invited_user"));
			groupInvitation.setGroupId(groupParseObject.getString("invite_group_id"));
		}
		catch(Exception exp){ChatLogger.logHandledException(exp); groupInvitation = null;}
		return groupInvitation;
	}

	/**
	 * Fields are copied only when groupName is present. A row without it gives a blank Group with
	 * no server id. Each optional column is copied only when the row has it. On an exception the
	 * partly filled Group is still returned.
	 */
	public Group mapParseObjectToGroup(ParseObject groupParseObject) 
	{
		Group group = new Group();

		try
		{
			if (groupParseObject.has("groupName"))
			{
				group.setName(groupParseObject.getString("groupName"));
				if (groupParseObject.has("description"))
					group.setDescription(groupParseObject.getString("description"));
				
				if (groupParseObject.has("parse_group_is_public"))
					group.setPublic(groupParseObject.getBoolean("parse_group_is_public"));

				if (groupParseObject.has("groupOwner"))
						group.setAdmin((ParseUser)groupParseObject.get("groupOwner"));
					
				if ( groupParseObject.has("tagsArray"))
				{
					// Unchecked cast: tagsArray is taken to hold Tag objects as stored.
					group.setTags((List<Tag>)groupParseObject.get("tagsArray"));
				}
				
				String groupObjectId = groupParseObject.getObjectId();
				group.setServerId(groupObjectId);
			}
			
		}
		catch (Exception exp) {
            ChatLogger.logHandledException(exp);
		}

		return group;
	}

  // Group is itself the ParseObject to save; only the owner is set here
  private ParseObject mapGroupToParseObject(Group groupToSave)
  {
	// Changes the passed Group itself: the current user becomes its owner before it is saved.
	groupToSave.setAdmin(ParseUser.getCurrentUser());
    return groupToSave;
  }

	@Override
	public void sendJoinGroup(final GroupJoiningRequest groupJoiningRequest) {
		try
		{
			groupJoiningRequest.saveInBackground(new SaveCallback() {
				
				public void done(ParseException arg1) {
					
					if (arg1 == null)
						ParseNotificationManager.sendJoinGroupRequest(groupJoiningRequest);
					else
                        ChatLogger.logHandledException(arg1);
				}
			});
		}
		catch (Exception exp)
		{
            ChatLogger.logHandledException(exp);
		}
	}
	@Override
	public void checkJoinRequestExistance(ParseObject groupParseObject, final ParseResponseListener parseResponseListener )
	{
		try {
			ParseQuery<ParseObject> parseQuery = ParseQuery.getQuery("GroupJoiningRequest");
			parseQuery.whereEqualTo("sender", ParseUser.getCurrentUser());
			parseQuery.whereEqualTo("group", groupParseObject);
			parseQuery.setLimit(1000);

			parseQuery.findInBackground(new FindCallback<ParseObject>() {
				@Override
				public void done(List<ParseObject> result, ParseException arg1) {
					if (arg1 == null)
					{
						if (result != null && result.size() > 0)
							parseResponseListener.notifyParseResult(true);
						else
							parseResponseListener.notifyParseResult(false);
					}
					else
					{
						parseResponseListener.notifyParseResult(false);
                        ChatLogger.logHandledException(arg1);
						
					}
				}
			});
		} catch (Exception exp) {
			parseResponseListener.notifyParseResult(false);
            ChatLogger.logHandledException(exp);
		}
	}
	

}
