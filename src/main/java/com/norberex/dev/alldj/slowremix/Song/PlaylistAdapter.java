/*
 * Binds RecyclerView rows to a Playlist held by reference. getItemCount and getItem check it for
 * null, so a null playlist shows an empty list, and setPlaylist swaps it and redraws every row.
 * Each ViewHolder inflates the layout given to the constructor and registers itself as its row's
 * click and context-menu listener. Both callbacks read the holder's current adapter position and
 * pass it to the listeners supplied at construction. Binding also asks the playlist whether the
 * row is its current index and sets the activated state from that.
 */
package com.norberex.dev.alldj.slowremix.Song;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in the given row layout (TextViews row_title and row_description). A
 * tap selects a track; a long press opens the track's context menu, which the activity handles in
 * onContextItemSelected. The current track's row is activated.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /**
     * Called on a tap with the row's adapter position, never with NO_POSITION.
     */
    public interface ItemSelectedListener {
        void onItemSelected(int position);
    }

    /**
     * Lets the owner fill the menu that a long press builds, keyed by the row's adapter position
     * at that moment.
     */
    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemSelectedListener itemSelectedListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * Inflated once per ViewHolder; onBindViewHolder sets text on both TextViews without a null
     * check, so the layout must hold both ids.
     */
    private final int layoutRes;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemSelectedListener itemSelectedListener,
                           ContextMenuListener contextMenuListener, Playlist playlist, int layoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.itemSelectedListener = itemSelectedListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.layoutRes = layoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // notifyDataSetChanged rebinds every row, so the activated marking of the current track is
        // recomputed along with the texts.
        notifyDataSetChanged();
    }

    /** The track at the position, or null. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(layoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // A null item clears the title, so a recycled row never keeps the text of the track it
        // showed before.
        holder.title.setText(item != null ? item.title : null);
        String description = item != null ? item.description : null;
        holder.description.setText(description);
        // Null or empty text collapses the view with GONE rather than leaving a blank line: ""
        // gives GONE, "x" gives VISIBLE.
        holder.description.setVisibility(
                description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
        // No null check here, unlike getItem: rows are bound only while getItemCount is above
        // zero, which needs a playlist. Setting the flag on every bind also clears it on recycled
        // rows.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is NO_POSITION while the adapter's data changes before the next
            // layout; such a tap is dropped instead of being reported as -1.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                itemSelectedListener.onItemSelected(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view,
                                        ContextMenu.ContextMenuInfo menuInfo) {
            // For the same reason, the menu stays empty when the row has no adapter position.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                contextMenuListener.onCreateContextMenu(menu, position);
            }
        }
    }
}
