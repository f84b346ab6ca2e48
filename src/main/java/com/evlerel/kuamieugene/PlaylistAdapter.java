/*
 * Binds a Playlist to RecyclerView rows inflated from audio_track_row, asking the playlist for
 * each position's item and whether that position is current. Click and context-menu listeners are
 * attached once per holder in onCreateViewHolder and read the holder's position when the event
 * fires, not when the row was bound. setPlaylist swaps the source and redraws every row. A null
 * playlist shows no rows.
 */
package com.evlerel.kuamieugene;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The playlist's rows: each shows its track's title (the URL when untitled) and marks the
 * playlist's current track. A tap and a long press hand the row's position to the listeners.
 */
class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
    interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu contextMenu, int position);
    }

    /**
     * Package-visible and may be null. getItemCount reports 0 for null, so onBindViewHolder is
     * never asked to bind without a playlist.
     */
    Playlist playlist;
    private final Context context;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;

    PlaylistAdapter(Context context, OnTrackClickListener clickListener, OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list is invalidated because the new playlist's size and items may all differ
        // from the old one's.
        notifyDataSetChanged();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final View currentMark;

        ViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.track_row_title);
            currentMark = view.findViewById(R.id.track_current);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself. Inflating
        // with the parent still lets the row's layout params apply.
        final ViewHolder holder = new ViewHolder(LayoutInflater.from(context).inflate(R.layout.audio_track_row, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reading the position at tap time keeps it right after rows are inserted or
                // moved. It is RecyclerView.NO_POSITION (-1) while the row has no adapter
                // position, and the listener receives that value as given.
                clickListener.onTrackClick(holder.getAdapterPosition());
            }
        });
        // A long press builds the row's context menu. The screen's listener adds the items for
        // that row's position.
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        // Both a null and an empty title fall back to the URL. For example, a title of "" shows
        // the item's url.
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.url);
        // INVISIBLE rather than GONE keeps the mark's space in every row, so the titles line up
        // whether or not a row is current.
        holder.currentMark.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }
}
