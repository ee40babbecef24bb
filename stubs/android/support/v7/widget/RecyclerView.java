// Stand-in for the v7 RecyclerView: a platform ScrollView holding the layout manager's container,
// into which it puts one ViewHolder per adapter item, created and bound by the Adapter (holders
// are kept and bound again on notifyDataSetChanged).
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ScrollView {
    public static final int NO_POSITION = -1;

    private Adapter adapter;
    private LinearLayoutManager layoutManager;
    private ViewGroup container;
    private final List<ViewHolder> holders = new ArrayList<>();
    int pendingScrollPosition = NO_POSITION;

    public RecyclerView(Context context) {
        super(context);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setHasFixedSize(boolean hasFixedSize) {
        // only a hint for the real RecyclerView's layout; nothing to do here
    }

    public void setLayoutManager(LinearLayoutManager layout) {
        if (layoutManager != null && isAttachedToWindow()) {
            layoutManager.onDetachedFromWindow(this, new Recycler());
        }
        layoutManager = layout;
        layout.recyclerView = this;
        removeAllViews();
        holders.clear();
        container = layout.createContainer(getContext());
        addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        if (isAttachedToWindow()) {
            layout.onAttachedToWindow(this);
        }
        bindItems();
    }

    public LinearLayoutManager getLayoutManager() {
        return layoutManager;
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) this.adapter.view = null;
        this.adapter = adapter;
        if (adapter != null) adapter.view = this;
        if (container != null) container.removeAllViews();
        holders.clear();
        bindItems();
    }

    public void swapAdapter(Adapter adapter, boolean removeAndRecycleExistingViews) {
        // The flag is ignored and every holder is dropped and made again, as with setAdapter; the
        // library keeps the existing views for reuse when the flag is false.
        setAdapter(adapter);
    }

    public Adapter getAdapter() {
        return adapter;
    }

    ViewGroup getContainer() {
        return container;
    }

    @SuppressWarnings("unchecked")
    void bindItems() {
        if (container == null) return;
        int count = adapter == null ? 0 : adapter.getItemCount();
        while (holders.size() > count) {
            container.removeView(holders.remove(holders.size() - 1).itemView);
        }
        for (int i = 0; i < count; i++) {
            if (i == holders.size()) {
                // Always passes view type 0 and makes one holder for every item at once, whereas
                // the library asks getItemViewType and makes holders only for items on screen.
                ViewHolder holder = adapter.onCreateViewHolder(container, 0);
                holders.add(holder);
                layoutManager.addItemView(container, holder.itemView);
            }
            ViewHolder holder = holders.get(i);
            holder.position = i;
            adapter.onBindViewHolder(holder, i);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (pendingScrollPosition != NO_POSITION && container != null
                && pendingScrollPosition < container.getChildCount()) {
            scrollTo(0, container.getChildAt(pendingScrollPosition).getTop());
        }
        pendingScrollPosition = NO_POSITION;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (layoutManager != null) layoutManager.onAttachedToWindow(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (layoutManager != null) layoutManager.onDetachedFromWindow(this, new Recycler());
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        RecyclerView view;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public final void notifyDataSetChanged() {
            if (view != null) view.bindItems();
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = NO_POSITION;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            return position;
        }
    }

    /** Handed to a layout manager when the view is detached; holds nothing here. */
    public static final class Recycler {
    }
}
