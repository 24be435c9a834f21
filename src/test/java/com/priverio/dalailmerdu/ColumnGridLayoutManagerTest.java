package com.priverio.dalailmerdu;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

/**
 * The README's grid example: a RecyclerView with a ColumnGridLayoutManager of 3 requested columns
 * as an activity's content, set in onCreate, so the manager is attached while the view is 0 px wide.
 */
@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    private RecyclerView grid;

    private ColumnGridLayoutManager showGrid() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        Activity activity = controller.get();
        grid = new RecyclerView(activity);
        grid.setLayoutManager(new ColumnGridLayoutManager(activity, 3));
        activity.setContentView(grid);
        controller.start().resume().visible();
        return (ColumnGridLayoutManager) grid.getLayoutManager();
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-large-land")
    public void largeScreenCountsColumnsFromTheLaidOutWidth() {
        // Recounted once laid out: 3 columns of the 800 px portrait width are 266 px; of the 1280 px
        // view, 5 columns (256 px) come closest.
        ColumnGridLayoutManager columns = showGrid();
        assertEquals(1280, grid.getWidth());
        assertEquals(5, columns.getSpanCount());

        // Attached again: counted from the 3 requested again, not from the 5 computed.
        ViewGroup content = (ViewGroup) grid.getParent();
        content.removeView(grid);
        content.addView(grid);
        assertEquals(5, columns.getSpanCount());

        // A manager given to the laid-out view counts at once: 2 requested, 400 px, 3 come closest.
        ColumnGridLayoutManager wider = new ColumnGridLayoutManager(grid.getContext(), 2);
        grid.setLayoutManager(wider);
        assertEquals(3, wider.getSpanCount());
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-normal-land")
    public void normalScreenKeepsTheRequestedCount() {
        ColumnGridLayoutManager columns = showGrid();
        assertEquals(640, grid.getWidth());
        assertEquals(3, columns.getSpanCount());
    }
}
