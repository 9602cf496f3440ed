/*
 * Binds each AudioItem of the held Playlist to a row inflated from the given layout. Taps and
 * long-press menus go to the two listeners with the row's adapter position. Each row reads the
 * current index and playbackState from the playlist when it is bound, so a change to either shows
 * only after the rows are rebound.
 */
package com.obmeren.twicebdz;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in a screen's row layout (title, description and a now-playing
 * indicator), and hands row taps and context menus to the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * Finds the three views once per inflated row, so binding does not search the view tree again;
     * the row layout needs the ids title, description and indicator.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final View indicator;

        RowHolder(View row) {
            super(row);
            this.title = (TextView) row.findViewById(R.id.title);
            this.description = (TextView) row.findViewById(R.id.description);
            this.indicator = row.findViewById(R.id.indicator);
        }
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * May be null; getItemCount then reports 0 and getItem returns null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener, OnItemContextMenuListener menuListener,
                           Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, since the new playlist may differ in size, tracks or current
        // index.
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return this.playlist != null ? this.playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return this.playlist != null ? this.playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row takes its layout params from parent but is not attached (false), because
        // RecyclerView attaches rows itself.
        final RowHolder holder = new RowHolder(this.inflater.inflate(this.rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at tap time rather than bind time, so it stays right after
                // rows move; it is RecyclerView.NO_POSITION (-1) for a row being removed.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // Only called for positions below getItemCount, which is non-zero only when a playlist is
        // set.
        AudioItem item = this.playlist.getItem(position);
        holder.title.setText(item.toString());
        holder.description.setText(item.description);
        // GONE frees the space of an empty description; the indicator below uses INVISIBLE
        // instead, so titles keep the same position on every row.
        holder.description.setVisibility(item.description.length() > 0 ? View.VISIBLE : View.GONE);
        // The current track shows the indicator while it is playing, preparing or paused.
        boolean current = this.playlist.isCurrentIndex(position) && this.playlist.playbackState != AudioService.PlaybackState.Stopped;
        holder.indicator.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        // Activated only while Playing, so the layout can draw a playing track apart from one that
        // is preparing or paused.
        holder.indicator.setActivated(current && this.playlist.playbackState == AudioService.PlaybackState.Playing);
    }
}
