package com.zenvalix.x318.activity.roadbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.EditText;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.zenvalix.x318.R;
import com.zenvalix.x318.Screens;
import com.zenvalix.x318.activity.person.Rides;
import com.zenvalix.x318.dao.LineRecord;

import org.junit.Test;

public class SearchRoadBookActivityTest extends RoadBookTest {

    @Test
    public void keywordsFindRoadBooksByTitleOrNumberPageByPage() {
        login("13800000077");
        for (int i = 1; i <= 12; i++) {
            Rides.upload(Rides.roadBook("川藏线" + i, Rides.ride(System.currentTimeMillis() - 86400000L, 3)));
        }
        LineRecord qinghai = Rides.upload(Rides.roadBook("青藏线", Rides.ride(System.currentTimeMillis() - 86400000L, 3)));
        login("13800000078");

        Activity main = Screens.next(Screens.launch());
        main.findViewById(R.id.ll_roadbook).performClick();
        Screens.await(() -> main.findViewById(R.id.roadbook_search) != null);
        main.findViewById(R.id.roadbook_search).performClick();
        Activity search = Rides.open(main, SearchRoadBookActivity.class);
        EditText field = (EditText) search.findViewById(R.id.et_search);
        RecyclerView list = (RecyclerView) search.findViewById(R.id.rv_roadbook);
        BaseQuickAdapter<?, ?> adapter = (BaseQuickAdapter<?, ?>) list.getAdapter();

        // typed one character after the other: only the last keyword's answers count
        field.setText("川");
        field.setText("川藏");
        assertTrue(Screens.await(() -> adapter.getData().size() == 10));
        // scrolled to the end, the next page comes
        assertTrue(Screens.await(() -> {
            list.scrollToPosition(adapter.getItemCount() - 1);
            return adapter.getData().size() == 12;
        }));
        Screens.await(() -> true);
        assertEquals(12, adapter.getData().size());
        list.scrollToPosition(0);
        assertTrue(Screens.await(() -> list.findViewHolderForAdapterPosition(0) != null));
        CharSequence title = ((TextView) list.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.item_line_record_title)).getText();
        assertEquals("川藏线12", title.toString());
        assertEquals(2, ((Spanned) title).getSpanEnd(((Spanned) title).getSpans(0, title.length(), ForegroundColorSpan.class)[0]));

        field.setText("#" + (qinghai.getCreateTime() + 10000));
        assertTrue(Screens.await(() -> adapter.getData().size() == 1
                && ((LineRecord) adapter.getData().get(0)).getDescription().equals("青藏线")));

        field.setText("滇藏");
        assertTrue(Screens.await(() -> Rides.texts(list).contains("没有找到相关路书")));
        assertEquals(0, adapter.getData().size());
    }
}
