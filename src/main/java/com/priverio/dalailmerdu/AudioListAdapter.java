/*
 * The adapter reads rows from the playlist it holds: the count comes from the playlist, and each
 * bind takes the item and whether it is current. Each ViewHolder sets itself as its row's click
 * and context-menu listener and passes the row's adapter position on to the screen. Swapping the
 * playlist through setPlaylist redraws every row.
 */
package com.priverio.dalailmerdu;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks as rows of title and description, with the current track marked. A
 * tap on a row and a long press (its context menu) go to the screen's listeners.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener contextMenuListener;
    private final int layoutId;
    /**
     * May be null, in which case the list shows no rows; it changes only through setPlaylist.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener clickListener, ContextMenuListener contextMenuListener,
                            Playlist playlist, int layoutId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.layoutId = layoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The new list can differ in every row, and in which row is current, so all rows are bound
        // again.
        notifyDataSetChanged();
    }

    /**
     * Gives null when there is no playlist; otherwise the position goes to the playlist as it is.
     */
    public Object getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.getCount() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(layoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // RecyclerView binds only positions below getItemCount, which is 0 without a playlist, so
        // a playlist is present here.
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(item.title);
        // Both styles are set because recycled rows keep the style of their earlier track.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // An empty description is hidden so the row shrinks; VISIBLE is set again for recycled
        // rows.
        holder.description.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);
        // The activated state lets the row's drawables mark the current track as well.
        holder.itemView.setActivated(current);
    }

    /**
     * Not static, so it can reach the adapter's two listeners.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        ViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            description = (TextView) view.findViewById(R.id.description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at tap time, so it follows rows moved since binding.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // A long press builds the menu for the row at its current adapter position.
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
