package com.zenvalix.x318.activity.person;

/** NotifyActivity's tab of comment notices. */
public class CommentFragment extends NotifyListFragment {

    @Override
    protected Integer getNotifyType() {
        return TYPE_COMMENT;
    }
}
