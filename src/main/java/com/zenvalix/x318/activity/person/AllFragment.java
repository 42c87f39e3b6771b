package com.zenvalix.x318.activity.person;

/** NotifyActivity's tab of every kind of notice. */
public class AllFragment extends NotifyListFragment {

    @Override
    protected Integer getNotifyType() {
        return null;
    }
}
