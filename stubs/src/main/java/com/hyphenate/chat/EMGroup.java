// Stand-in for the Hyphenate (Easemob) chat SDK (com.hyphenate.chat): a chat group as kept by the
// in-memory group manager (owner, members, style).
package com.hyphenate.chat;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class EMGroup {

    private final String groupId;
    private final String owner;
    private final EMGroupManager.EMGroupStyle style;
    private final int maxUsers;
    private volatile String groupName;
    /** Members other than the owner, in the order they joined. Guarded by the group manager. */
    private final Set<String> members = new LinkedHashSet<String>();

    EMGroup(String groupId, String groupName, String owner,
            EMGroupManager.EMGroupStyle style, int maxUsers) {
        this.groupId = groupId;
        this.groupName = groupName;
        this.owner = owner;
        this.style = style;
        this.maxUsers = maxUsers;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getOwner() {
        return owner;
    }

    /** Public groups can be found and joined; private ones only by invitation. */
    public boolean isPublic() {
        return style == EMGroupManager.EMGroupStyle.EMGroupStylePublicJoinNeedApproval
                || style == EMGroupManager.EMGroupStyle.EMGroupStylePublicOpenJoin;
    }

    @Override
    public String toString() {
        return groupName;
    }

    // ---- used by the group manager, which holds the lock ----

    void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    int maxUsers() {
        return maxUsers;
    }

    boolean hasMember(String user) {
        return members.contains(user);
    }

    /** Owner or member. */
    boolean isJoinedBy(String user) {
        return owner.equals(user) || members.contains(user);
    }

    /** Owner included. */
    int userCount() {
        return members.size() + 1;
    }

    void addMember(String user) {
        members.add(user);
    }

    boolean removeMember(String user) {
        return members.remove(user);
    }

    List<String> memberList() {
        return new ArrayList<String>(members);
    }
}
