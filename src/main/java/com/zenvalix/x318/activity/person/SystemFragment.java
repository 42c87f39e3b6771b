package com.zenvalix.x318.activity.person;

/** NotifyActivity's tab of system notices. */
public class SystemFragment extends NotifyListFragment {

    @Override
    protected Integer getNotifyType() {
        return TYPE_SYSTEM;
    }
}
