/*
 * Lists the signed-in user's notices from the local database in a ListView, newest first, narrowed
 * to one kind when the subclass returns one from getNotifyType. onCreateView builds the adapter
 * and the empty view. Each onResume fills the list from the database at once, then asks
 * MessageService for new notices and fills the list again when that succeeds. Every reload
 * replaces the adapter's whole contents.
 */
package com.zenvalix.x318.activity.person;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvalix.x318.R;
import com.zenvalix.x318.dao.NotifyRecord;
import com.zenvalix.x318.dao.NotifyRecordDao;
import com.zenvalix.x318.data.ResultCallback;
import com.zenvalix.x318.service.MessageService;
import com.zenvalix.x318.utils.DataManager;
import com.zenvalix.x318.utils.DateUtils;
import com.zenvalix.x318.utils.UserSession;

import org.greenrobot.greendao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * A tab of NotifyActivity: the signed-in user's stored notices (greenDAO table NOTIFY_RECORD,
 * filled by MessageService), newest first, reloaded whenever the tab comes back, after the newer
 * ones are fetched from the server.
 * NotifyRecord.type tells the kind of notice: {@link #TYPE_SYSTEM}, {@link #TYPE_COMMENT} or
 * {@link #TYPE_PRAISE}.
 */
public abstract class NotifyListFragment extends Fragment {

    public static final int TYPE_SYSTEM = 0;
    public static final int TYPE_COMMENT = 1;
    public static final int TYPE_PRAISE = 2;

    /**
     * Created in onCreateView; showRecords uses it, so records may be shown only once the view
     * exists, as they are from onResume.
     */
    private NotifyAdapter adapter;
    private TextView emptyView;

    /** The kind of notice this tab lists, or null for every kind. */
    protected abstract Integer getNotifyType();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.person_fragment_notify, container, false);
        ListView listView = (ListView) root.findViewById(R.id.person_notify_list);
        emptyView = (TextView) root.findViewById(R.id.person_notify_empty);
        adapter = new NotifyAdapter(inflater);
        listView.setAdapter(adapter);
        // The empty text shows whenever the adapter holds no rows, including before the first
        // load.
        listView.setEmptyView(emptyView);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The stored notices appear at once, without waiting for the network.
        showRecords();
        // Notices that arrived on the server meanwhile are fetched and stored, then shown too.
        new MessageService().sendNotice(new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                // The reply may arrive after the fragment has left its activity; then the list is
                // left alone.
                if (isAdded()) {
                    showRecords();
                }
            }
        });
    }

    private void showRecords() {
        // Clearing first makes each reload a full replacement, so a record already shown is not
        // listed twice.
        adapter.clear();
        adapter.addAll(loadRecords());
    }

    private List<NotifyRecord> loadRecords() {
        QueryBuilder<NotifyRecord> query = DataManager.getInstance().getDaoSession().getNotifyRecordDao()
                .queryBuilder()
                .where(NotifyRecordDao.Properties.UserId.eq(UserSession.getInstance().getServerId()));
        Integer type = getNotifyType();
        if (type != null) {
            // This is joined to the user filter with AND: for example, type 2 lists only this
            // user's praise notices.
            query.where(NotifyRecordDao.Properties.Type.eq(type));
        }
        // Newest creation time first; notices created at the same time put the larger server id
        // first.
        return query.orderDesc(NotifyRecordDao.Properties.CreateTime, NotifyRecordDao.Properties.ServerId).list();
    }

    private static final class NotifyAdapter extends ArrayAdapter<NotifyRecord> {
        private final LayoutInflater inflater;

        NotifyAdapter(LayoutInflater inflater) {
            super(inflater.getContext(), R.layout.person_item_notify, new ArrayList<NotifyRecord>());
            this.inflater = inflater;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // A recycled row is reused; a new one is inflated only when the list has none to give.
            View view = convertView != null ? convertView
                    : inflater.inflate(R.layout.person_item_notify, parent, false);
            NotifyRecord record = getItem(position);
            ((TextView) view.findViewById(R.id.person_notify_content)).setText(record.getContent());
            ((TextView) view.findViewById(R.id.person_notify_time))
                    .setText(DateUtils.formatTime(record.getCreateTime()));
            return view;
        }
    }
}
