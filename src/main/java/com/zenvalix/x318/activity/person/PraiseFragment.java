package com.zenvalix.x318.activity.person;

/** NotifyActivity's tab of praise notices. */
public class PraiseFragment extends NotifyListFragment {

    @Override
    protected Integer getNotifyType() {
        return TYPE_PRAISE;
    }
}
