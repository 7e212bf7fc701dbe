/*
 * Binds each track of a Playlist to a row inflated from the layout id given at construction. Each
 * row fills a title and a description view, and the current track's row is marked as activated.
 * The screen passes in two optional listeners, and each row holder forwards its taps and
 * context-menu requests to them with the row's adapter position. A null playlist gives an empty
 * list, and setPlaylist swaps the data and rebinds every row.
 */
package com.mivorio.dev601399.app666070;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in a RecyclerView, one row layout per track with its title and
 * description, the current track's row activated. A tap reports the row's position; a long press
 * opens the row's context menu, which the screen builds.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackRow> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnContextMenuCreateListener {
        void onContextMenuCreate(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnContextMenuCreateListener contextMenuListener;
    private final int rowLayout;
    /**
     * May be null; getItemCount then reports 0, so onBindViewHolder is never reached while it is
     * null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
                           OnContextMenuCreateListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, which also moves the activated mark if the current index changed.
        notifyDataSetChanged();
    }

    /**
     * The AudioItem at the position, or null when there is none.
     */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackRow onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is still
        // passed so that the row's layout params are applied.
        return new TrackRow(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackRow row, int position) {
        AudioItem track = playlist.getItem(position);
        // An untitled track shows its uri instead: a null or empty title with uri "ep1.mp3" shows
        // "ep1.mp3".
        row.title.setText(track.title != null && track.title.length() > 0 ? track.title : track.uri);
        row.description.setText(track.description);
        row.description.setVisibility(track.description != null && track.description.length() > 0
                ? View.VISIBLE : View.GONE);
        // Only the row at the playlist's current index is activated, and a recycled row has its
        // mark reset here.
        row.itemView.setActivated(position == playlist.getCurrentIndex());
    }

    final class TrackRow extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;

        TrackRow(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                // getAdapterPosition reflects later inserts and removes, and is
                // RecyclerView.NO_POSITION (-1) when the row is no longer bound.
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (contextMenuListener != null) {
                contextMenuListener.onContextMenuCreate(menu, getAdapterPosition());
            }
        }
    }
}
