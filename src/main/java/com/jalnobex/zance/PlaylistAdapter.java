package com.jalnobex.zance;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of the playlist screen: one two-line row per track (title, or the path when there is
 * no title, over the description), the current track in bold and activated. A tap goes to the
 * ItemClickListener; a long press opens a context menu that the ItemContextMenuListener fills, so
 * the activity's onContextItemSelected receives the choice.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ItemContextMenuListener itemContextMenuListener;
    public Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
            ItemContextMenuListener itemContextMenuListener, Playlist playlist)
    {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.itemContextMenuListener = itemContextMenuListener;
        this.playlist = playlist;
    }

    /**
     * Shows another playlist, or none when it is null, and redraws every row.
     */
    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;

        notifyDataSetChanged();
    }

    @Override
    public int getItemCount()
    {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new RowHolder(inflater.inflate(android.R.layout.simple_list_item_2, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position)
    {
        AudioItem item = (playlist != null) ? playlist.getItem(position) : null;
        boolean current = (playlist != null) && playlist.isCurrentIndex(position);
        String title = "";
        String description = "";

        if (item != null)
        {
            title = ((item.title != null) && (item.title.length() > 0)) ? item.title : item.path;
            description = (item.description != null) ? item.description : "";
        }

        holder.titleView.setText(title);
        holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.descriptionView.setText(description);
        holder.descriptionView.setVisibility((description.length() > 0) ? View.VISIBLE : View.GONE);
        holder.itemView.setActivated(current);
    }

    public interface ItemClickListener
    {
        void onItemClick(int position);
    }

    public interface ItemContextMenuListener
    {
        void buildItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * Positions are read when the row is used, since rows are rebound to other tracks; a row that
     * is being removed reports RecyclerView.NO_POSITION.
     */
    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView titleView;
        final TextView descriptionView;

        RowHolder(View itemView)
        {
            super(itemView);

            titleView = itemView.findViewById(android.R.id.text1);
            descriptionView = itemView.findViewById(android.R.id.text2);

            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view)
        {
            if (itemClickListener != null)
            {
                itemClickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view,
                ContextMenu.ContextMenuInfo menuInfo)
        {
            int position = getAdapterPosition();

            if ((itemContextMenuListener != null) && (position != RecyclerView.NO_POSITION))
            {
                itemContextMenuListener.buildItemContextMenu(menu, position);
            }
        }
    }
}
