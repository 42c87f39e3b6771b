// Stand-in for the Hyphenate (Easemob) chat SDK (com.hyphenate.chat): group management. The
// "server" side (every group with its owner and members) and each user's local group list are
// kept in memory; the synchronous calls change that state and throw HyphenateException where the
// real SDK does (not logged in, unknown group, not allowed, group full).
package com.hyphenate.chat;

import com.hyphenate.EMError;
import com.hyphenate.exceptions.HyphenateException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EMGroupManager {

    public enum EMGroupStyle {
        /** Private; only the owner can invite. */
        EMGroupStylePrivateOnlyOwnerInvite,
        /** Private; members can invite too. */
        EMGroupStylePrivateMemberCanInvite,
        /** Public; joining needs the owner's approval. */
        EMGroupStylePublicJoinNeedApproval,
        /** Public; anyone can join. */
        EMGroupStylePublicOpenJoin
    }

    public static class EMGroupOptions {
        /** Largest number of users, owner included. */
        public int maxUsers = 200;
        public EMGroupStyle style = EMGroupStyle.EMGroupStylePrivateOnlyOwnerInvite;
    }

    private final EMClient client;
    /** Every group on the "server", by id, in creation order. */
    private final Map<String, EMGroup> groups = new LinkedHashMap<String, EMGroup>();
    /** Each user's local group list (ids), as the client caches it between server fetches. */
    private final Map<String, Set<String>> localGroupIds = new HashMap<String, Set<String>>();
    private long nextGroupId = System.currentTimeMillis();

    EMGroupManager(EMClient client) {
        this.client = client;
    }

    /**
     * Creates a group owned by the current user, with the given users as members.
     */
    public synchronized EMGroup createGroup(String groupName, String desc, String[] allMembers,
                                            String reason, EMGroupOptions option)
            throws HyphenateException {
        String owner = client.requireUser();
        if (groupName == null) {
            throw new HyphenateException(EMError.GENERAL_ERROR, "group name is null");
        }
        EMGroupOptions options = option != null ? option : new EMGroupOptions();
        Set<String> members = new LinkedHashSet<String>();
        if (allMembers != null) {
            for (String member : allMembers) {
                if (member != null && !member.trim().isEmpty()) {
                    String name = EMClient.normalize(member);
                    if (!name.equals(owner)) {
                        members.add(name);
                    }
                }
            }
        }
        if (members.size() + 1 > options.maxUsers) {
            throw new HyphenateException(EMError.GROUP_MEMBERS_FULL,
                    "a group of at most " + options.maxUsers + " users can't take "
                            + (members.size() + 1));
        }
        String groupId = String.valueOf(nextGroupId++);
        EMGroup group = new EMGroup(groupId, groupName, owner, options.style, options.maxUsers);
        for (String member : members) {
            group.addMember(member);
        }
        groups.put(groupId, group);
        localGroups(owner).add(groupId);
        return group;
    }

    /** Adds users to a group; only its owner may. Users already in the group are skipped. */
    public synchronized void addUsersToGroup(String groupId, String[] newmembers)
            throws HyphenateException {
        String user = client.requireUser();
        EMGroup group = requireGroup(groupId);
        requireOwner(group, user);
        Set<String> added = new LinkedHashSet<String>();
        if (newmembers != null) {
            for (String member : newmembers) {
                if (member != null && !member.trim().isEmpty()) {
                    String name = EMClient.normalize(member);
                    if (!group.isJoinedBy(name)) {
                        added.add(name);
                    }
                }
            }
        }
        if (group.userCount() + added.size() > group.maxUsers()) {
            throw new HyphenateException(EMError.GROUP_MEMBERS_FULL,
                    "group " + groupId + " can't take " + added.size() + " more users");
        }
        for (String name : added) {
            group.addMember(name);
        }
    }

    /** Removes a member; only the owner may, and the owner can't be removed. */
    public synchronized void removeUserFromGroup(String groupId, String username)
            throws HyphenateException {
        String user = client.requireUser();
        EMGroup group = requireGroup(groupId);
        requireOwner(group, user);
        String name = username == null ? "" : EMClient.normalize(username);
        if (name.equals(group.getOwner())) {
            throw new HyphenateException(EMError.GROUP_PERMISSION_DENIED,
                    "the owner can't be removed from group " + groupId);
        }
        if (!group.removeMember(name)) {
            throw new HyphenateException(EMError.GROUP_NOT_JOINED,
                    name + " is not a member of group " + groupId);
        }
    }

    /**
     * Fetches the current user's groups from the "server" and makes them the local group list.
     */
    public synchronized List<EMGroup> getJoinedGroupsFromServer() throws HyphenateException {
        String user = client.requireUser();
        Set<String> local = localGroups(user);
        local.clear();
        List<EMGroup> joined = new ArrayList<EMGroup>();
        for (EMGroup group : groups.values()) {
            if (group.isJoinedBy(user)) {
                joined.add(group);
                local.add(group.getGroupId());
            }
        }
        return joined;
    }

    /**
     * The local group list of the current user (empty when nobody is logged in): the groups of
     * the last server fetch plus those created or left since.
     */
    public synchronized List<EMGroup> getAllGroups() {
        List<EMGroup> result = new ArrayList<EMGroup>();
        String user = client.currentUser();
        if (user == null) {
            return result;
        }
        Iterator<String> ids = localGroups(user).iterator();
        while (ids.hasNext()) {
            EMGroup group = groups.get(ids.next());
            if (group == null) {
                ids.remove();
            } else {
                result.add(group);
            }
        }
        return result;
    }

    /** Deletes a group; only its owner may. */
    public synchronized void destroyGroup(String groupId) throws HyphenateException {
        String user = client.requireUser();
        EMGroup group = requireGroup(groupId);
        requireOwner(group, user);
        groups.remove(groupId);
        for (Set<String> local : localGroupIds.values()) {
            local.remove(groupId);
        }
    }

    /**
     * Leaves a group the current user is a member of. The owner can't leave; it destroys the
     * group instead.
     */
    public synchronized void leaveGroup(String groupId) throws HyphenateException {
        String user = client.requireUser();
        EMGroup group = requireGroup(groupId);
        if (user.equals(group.getOwner())) {
            throw new HyphenateException(EMError.GROUP_PERMISSION_DENIED,
                    "the owner can't leave group " + groupId);
        }
        if (!group.removeMember(user)) {
            throw new HyphenateException(EMError.GROUP_NOT_JOINED,
                    user + " is not a member of group " + groupId);
        }
        localGroups(user).remove(groupId);
    }

    /**
     * One page of the group's members (the owner is not among them). The cursor is "" for the
     * first page; the returned cursor asks for the page after this one.
     */
    public synchronized EMCursorResult<String> fetchGroupMembers(String groupId, String cursor,
                                                                int pageSize)
            throws HyphenateException {
        String user = client.requireUser();
        EMGroup group = requireGroup(groupId);
        if (!group.isPublic() && !group.isJoinedBy(user)) {
            throw new HyphenateException(EMError.GROUP_PERMISSION_DENIED,
                    user + " may not see the members of group " + groupId);
        }
        if (pageSize <= 0) {
            throw new HyphenateException(EMError.GENERAL_ERROR, "invalid page size " + pageSize);
        }
        int start;
        try {
            start = cursor == null || cursor.isEmpty() ? 0 : Integer.parseInt(cursor);
        } catch (NumberFormatException e) {
            throw new HyphenateException(EMError.GENERAL_ERROR, "invalid cursor " + cursor);
        }
        if (start < 0) {
            throw new HyphenateException(EMError.GENERAL_ERROR, "invalid cursor " + cursor);
        }
        List<String> members = group.memberList();
        int from = Math.min(start, members.size());
        int to = Math.min(from + pageSize, members.size());
        return new EMCursorResult<String>(new ArrayList<String>(members.subList(from, to)),
                String.valueOf(to));
    }

    /** Renames a group; only its owner may. */
    public synchronized void changeGroupName(String groupId, String changedGroupName)
            throws HyphenateException {
        String user = client.requireUser();
        EMGroup group = requireGroup(groupId);
        requireOwner(group, user);
        if (changedGroupName == null) {
            throw new HyphenateException(EMError.GENERAL_ERROR, "group name is null");
        }
        group.setGroupName(changedGroupName);
    }

    // ---- shared with the chat manager ----

    /** The group if it exists and the user is in it; used to check group messages. */
    synchronized EMGroup joinedGroup(String groupId, String user) throws HyphenateException {
        EMGroup group = requireGroup(groupId);
        if (!group.isJoinedBy(user)) {
            throw new HyphenateException(EMError.GROUP_NOT_JOINED,
                    user + " is not a member of group " + groupId);
        }
        return group;
    }

    private EMGroup requireGroup(String groupId) throws HyphenateException {
        EMGroup group = groupId == null ? null : groups.get(groupId);
        if (group == null) {
            throw new HyphenateException(EMError.GROUP_INVALID_ID, "no group with id " + groupId);
        }
        return group;
    }

    private static void requireOwner(EMGroup group, String user) throws HyphenateException {
        if (!user.equals(group.getOwner())) {
            throw new HyphenateException(EMError.GROUP_PERMISSION_DENIED,
                    "only the owner may change group " + group.getGroupId());
        }
    }

    private Set<String> localGroups(String user) {
        Set<String> local = localGroupIds.get(user);
        if (local == null) {
            local = new LinkedHashSet<String>();
            localGroupIds.put(user, local);
        }
        return local;
    }
}
