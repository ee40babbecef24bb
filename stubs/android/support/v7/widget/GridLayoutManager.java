// Stand-in for the v7 GridLayoutManager: lays a RecyclerView's items out in a platform
// GridLayout of spanCount equal columns.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;

public class GridLayoutManager extends LinearLayoutManager {
    private int spanCount;
    private GridLayout grid;

    public GridLayoutManager(Context context, int spanCount) {
        super(context);
        setSpanCount(spanCount);
    }

    @Override
    ViewGroup createContainer(Context context) {
        grid = new GridLayout(context);
        grid.setColumnCount(spanCount);
        return grid;
    }

    @Override
    void addItemView(ViewGroup container, View itemView) {
        container.addView(itemView, cell());
    }

    /** An equal-width cell placed in the next free place. */
    private static GridLayout.LayoutParams cell() {
        GridLayout.LayoutParams params = new GridLayout.LayoutParams(
                GridLayout.spec(GridLayout.UNDEFINED), GridLayout.spec(GridLayout.UNDEFINED, 1f));
        params.width = 0;
        return params;
    }

    public void setSpanCount(int spanCount) {
        // There is no check that spanCount is at least 1, while the library throws
        // IllegalArgumentException.
        this.spanCount = spanCount;
        if (grid == null) return;
        // GridLayout keeps the cells it placed the items in: place them again
        for (int i = 0; i < grid.getChildCount(); i++) grid.getChildAt(i).setLayoutParams(cell());
        grid.setColumnCount(spanCount);
    }
}
