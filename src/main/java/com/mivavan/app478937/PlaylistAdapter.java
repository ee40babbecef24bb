/*
 * The screen builds the adapter with a playlist, a row layout and two optional listeners.
 * RecyclerView calls onCreateViewHolder to inflate rows and onBindViewHolder to fill them from the
 * playlist by position. Each RowHolder listens to its own row and turns the row's adapter position
 * into the track index handed to the listeners. setPlaylist swaps the data and redraws every row;
 * while there is no playlist the list has no rows. The context menu reads the shared offline cache
 * each time it opens, so its items follow the cache state at that moment.
 */
package com.mivavan.app478937;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each (a layout with R.id.title and R.id.description), the
 * current track highlighted. A tap selects the track; a long press opens the row's context menu:
 * the playback and offline copy items (groups 11-19, the track index as item id) that the screen
 * handles in onContextItemSelected, then the screen's own items.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /** Receives a tap on a row. */
    public interface ItemClickListener {
        void onPlaylistItemSelected(int index);
    }

    /** Adds the screen's items to a row's context menu. */
    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int index);
    }

    /** The cache file whose offline copies the screens share. */
    static final String CACHE_FILE = "audio_cache.dat";

    /**
     * ARGB value whose alpha byte 0x33 makes the highlight translucent; rows that are not current
     * get 0, which is fully transparent.
     */
    private static final int CURRENT_ROW_COLOR = 0x331565C0;

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * Not final, because setPlaylist replaces it; it may be null, and then getItemCount reports no
     * rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                           Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Without this the RecyclerView would keep showing rows bound to the old playlist.
        notifyDataSetChanged();
    }

    /** The track at the index, or null. */
    public Object getItem(int index) {
        // Null when there is no playlist or when Playlist.getItem's range check rejects the index.
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is passed
        // only so that the row root's layout params apply.
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // Needs a playlist, which holds because getItemCount returns 0 without one, so no row is
        // bound then.
        AudioItem item = playlist.getItem(position);
        // An empty or null title falls back to the url, so a row never shows a blank title.
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.url);
        holder.description.setText(item.description);
        // GONE instead of INVISIBLE frees the line's space, so rows without a description are
        // shorter.
        holder.description.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
        // Set on every bind in both cases, because a recycled holder keeps the colour of the row
        // it showed before.
        holder.itemView.setBackgroundColor(playlist.isCurrent(position) ? CURRENT_ROW_COLOR : 0);
    }

    /** Adds the items for playing the track and for its offline copy. */
    private void addTrackItems(ContextMenu menu, int index) {
        AudioItem item = playlist.getItem(index);
        // The current track gets play, pause and stop (groups 15-17), any other track only play
        // (14); every track gets restart (18).
        if (playlist.isCurrent(index)) {
            menu.add(15, index, Menu.NONE, R.string.audio_context_menu_play);
            menu.add(16, index, Menu.NONE, R.string.audio_context_menu_pause);
            menu.add(17, index, Menu.NONE, R.string.audio_context_menu_stop);
        } else {
            menu.add(14, index, Menu.NONE, R.string.audio_context_menu_play);
        }
        menu.add(18, index, Menu.NONE, R.string.audio_context_menu_restart);

        // Only downloadable tracks get offline items. A stored file gives delete (19), a queued or
        // downloading copy gives cancel (13), and anything else gives download and play (11) plus
        // download (12); hasFile is checked first, so a stored file wins over its state.
        if (item.isDownloadable()) {
            AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
            CacheItem.CacheItemState state = cache != null ? cache.getItemState(item.url) : null;
            if (cache != null && cache.hasFile(item.url)) {
                menu.add(19, index, Menu.NONE, R.string.audio_context_menu_delete);
            } else if (state == CacheItem.CacheItemState.QUEUED || state == CacheItem.CacheItemState.DOWNLOADING) {
                menu.add(13, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
            } else {
                menu.add(11, index, Menu.NONE, R.string.audio_context_menu_download_play);
                menu.add(12, index, Menu.NONE, R.string.audio_context_menu_download);
            }
        }
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            description = (TextView) itemView.findViewById(R.id.description);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null)
                clickListener.onPlaylistItemSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // Track items are added before the screen's own, so they lead the menu.
            int index = getAdapterPosition();
            addTrackItems(menu, index);
            if (menuListener != null)
                menuListener.onCreateItemContextMenu(menu, index);
        }
    }
}
