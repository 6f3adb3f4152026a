/*
 * Checks that DatingHomeBaseInfoAdapter shows one row per BaseJiaoyouEntity, with the entity's
 * text in tv_dating_baseinfo. It also checks that setData replaces the rows, with null leaving
 * none.
 */
package com.zalradex.forum.activity.adapter;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalradex.forum.R;
import com.zalradex.forum.entity.home.BaseJiaoyouEntity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatingHomeBaseInfoAdapterTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final RecyclerView list = new RecyclerView(context);

    /**
     * Runs a measure pass and a layout pass in a 480 by 800 box so the RecyclerView creates and
     * binds rows without a window. It must be rerun after each setData for the child count to
     * change.
     */
    private void layout() {
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
    }

    /**
     * Reads the text of the i-th child; all rows fit in the box, so child i shows entity i.
     */
    private String row(int i) {
        return ((TextView) list.getChildAt(i).findViewById(R.id.tv_dating_baseinfo)).getText().toString();
    }

    @Test
    public void showsOneRowPerEntityAndReplacesThem() {
        DatingHomeBaseInfoAdapter adapter = new DatingHomeBaseInfoAdapter(context,
                Arrays.asList(new BaseJiaoyouEntity("age 30"), new BaseJiaoyouEntity("Lyon")));
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(adapter);
        layout();
        assertEquals(2, list.getChildCount());
        assertEquals("age 30", row(0));
        assertEquals("Lyon", row(1));

        adapter.setData(Arrays.asList(new BaseJiaoyouEntity("a"), new BaseJiaoyouEntity("b"), new BaseJiaoyouEntity("c")));
        layout();
        assertEquals(3, list.getChildCount());
        assertEquals("c", row(2));

        // A null list is expected to leave zero rows, not to throw.
        adapter.setData(null);
        layout();
        assertEquals(0, list.getChildCount());
    }
}
