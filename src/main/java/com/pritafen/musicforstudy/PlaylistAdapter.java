/*
 * Binds a Playlist to RecyclerView rows. The adapter inflates the given row layout. Each RowHolder
 * finds its title and description views once and registers itself for taps and context menus.
 * onBindViewHolder fills each row from the playlist and marks the current index bold and
 * activated. Taps and menus go back to the screen through the two listener interfaces, always by
 * adapter position. setPlaylist swaps the whole list and redraws every row, and a null playlist
 * counts as an empty one.
 */
package com.pritafen.musicforstudy;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's playlist: each shows its track's title and description, the current track
 * marked. A tap plays the row's track; a long press opens the row's context menu, with the playback
 * and cache actions that apply to the track, then the screen's own items.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * Gets the row's adapter position at the moment of the tap. RecyclerView may give this as
     * NO_POSITION (-1) while an update is pending.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Called last, after the adapter's own actions, so the screen's items follow them. It gets the
     * same position that serves as every action's item id.
     */
    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /** The context menu's groups for the actions every screen's onContextItemSelected handles. */
    static final int DOWNLOAD_AND_PLAY = 11;
    /**
     * Each action has a group id of its own, so a handler tells the action by getGroupId() and the
     * row by getItemId().
     */
    static final int DOWNLOAD = 12;
    static final int CANCEL_DOWNLOAD = 13;
    static final int PLAY = 14;
    static final int PAUSE = 16;
    static final int STOP = 17;
    static final int START_OVER = 18;
    static final int DELETE_DOWNLOAD = 19;

    private final Context context;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * Not final, because setPlaylist replaces it. It may be null, which getItemCount and getItem
     * treat as an empty list.
     */
    private Playlist playlist;
    private final int rowLayout;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener,
                           Playlist playlist, int rowLayout) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /** The AudioItem of the row, null when there is none. */
    public Object getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since the new list may differ in length and in every position.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself. The parent is passed
        // only so that the layout's params apply.
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // The playlist is assumed non-null here: when it is null, getItemCount returns 0, so no
        // row is bound.
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(item.title);
        // The style is set on every bind because holders are recycled. Without this, a row that
        // was once current would stay bold after it is reused for another track.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // The row's background highlights the activated row.
        holder.itemView.setActivated(current);
    }

    /**
     * One holder per visible row. It listens to its own row's taps and long presses, so each event
     * carries the holder's position now, not the position it was first bound at.
     */
    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            itemClickListener.onItemClick(getAdapterPosition());
        }

        /** The item id of each action is the row's position; the activity's onContextItemSelected gets it. */
        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // Read at the moment of the long press, so a row that has moved since binding still
            // names the right track.
            int position = getAdapterPosition();
            AudioItem item = playlist.getItem(position);
            // Adds nothing, not even the screen's items, when the playlist has no item at that
            // position.
            if (item == null) {
                return;
            }
            menu.add(PLAY, position, 0, R.string.audio_context_menu_play);
            // Pause, stop and start over are offered only on the current track's row.
            if (playlist.isCurrentIndex(position)) {
                menu.add(PAUSE, position, 0, R.string.audio_context_menu_pause);
                menu.add(STOP, position, 0, R.string.audio_context_menu_stop);
                menu.add(START_OVER, position, 0, R.string.audio_context_menu_start_over);
            }
            // Cache actions need a cacheable item that is not a live stream. For example, a live
            // stream's row gets only Play, the current-track actions if it is current, and the
            // screen's items.
            if (item.isCacheable() && !item.type.isLiveStream()) {
                menu.add(DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                menu.add(CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(DELETE_DOWNLOAD, position, 0, R.string.audio_context_menu_delete_download);
            }
            contextMenuListener.onCreateItemContextMenu(menu, position);
        }
    }
}
