// Stand-in for the v7 LinearLayoutManager: lays a RecyclerView's items out in a vertical
// platform LinearLayout and scrolls the RecyclerView to them.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class LinearLayoutManager {
    RecyclerView recyclerView;

    public LinearLayoutManager(Context context) {
    }

    ViewGroup createContainer(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    void addItemView(ViewGroup container, View itemView) {
        container.addView(itemView);
    }

    public void onAttachedToWindow(RecyclerView view) {
    }

    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
    }

    /**
     * Always puts the item's top at the view's top on the next layout, even when it is already
     * visible; the library scrolls only as far as needed to show it.
     */
    public void scrollToPosition(int position) {
        if (recyclerView == null) return;
        recyclerView.pendingScrollPosition = position;
        recyclerView.requestLayout();
    }

    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView == null) return RecyclerView.NO_POSITION;
        ViewGroup container = recyclerView.getContainer();
        int top = recyclerView.getScrollY();
        int bottom = top + recyclerView.getHeight();
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child.getTop() >= top && child.getBottom() <= bottom) return i;
        }
        return RecyclerView.NO_POSITION;
    }
}
