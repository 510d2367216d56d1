/*
 * Binds each row of a RecyclerView to the Playlist the adapter holds. The row count and every bind
 * read that playlist, so it must not change without a redraw; setPlaylist swaps it and rebinds all
 * rows. ViewHolder is an inner class so it can reach the adapter's two listeners. It passes each
 * tap and context-menu request to them with the row's adapter position. Either listener may be
 * null, and the matching event is then dropped.
 */
package com.mivorio.dev628627.app653478;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist one row per track (title and description), with the current track in bold on
 * a tinted background. A tap goes to the ItemClickListener; a long press opens the activity's
 * context menu, filled by the ContextMenuListener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * Opaque ARGB tint behind the current row; every other row gets a transparent background.
     */
    private static final int CURRENT_ITEM_BACKGROUND = 0xFFE3F2FD;

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * Use setPlaylist to change the playlist: writing this public field directly does not notify
     * the RecyclerView, so visible rows keep stale contents.
     */
    public Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
                           ContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The new playlist may differ in size and current index, so every row is rebound instead
        // of notifying single changes.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist shows an empty list, so onBindViewHolder, which dereferences playlist,
        // is not called then.
        return (playlist != null ? playlist.size() : 0);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row view itself.
        return new ViewHolder(inflater.inflate(R.layout.playlist_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // getItem may return null; both texts are then set to null, so a recycled row does not
        // keep an earlier track's text.
        AudioItem item = playlist.getItem(position);
        holder.titleView.setText(item != null ? item.title : null);
        holder.descriptionView.setText(item != null ? item.description : null);
        // Both the typeface and the background are set on every bind, so a recycled row that was
        // current loses its bold and tint.
        boolean current = playlist.isCurrentIndex(position);
        holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.itemView.setBackgroundColor(current ? CURRENT_ITEM_BACKGROUND : Color.TRANSPARENT);
    }

    /**
     * The row's context menu listener also makes the row long-clickable, so a long press shows
     * the context menu and the chosen item reaches Activity.onContextItemSelected.
     */
    class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView descriptionView;

        ViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.playlist_item_title);
            descriptionView = (TextView) itemView.findViewById(R.id.playlist_item_description);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (itemClickListener != null) {
                // getAdapterPosition reads the position at click time, not bind time; it can be
                // RecyclerView.NO_POSITION while the row is being removed, and the listener
                // receives it unchecked.
                itemClickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (contextMenuListener != null) {
                contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
