/*
 * Adapts a Playlist to RecyclerView rows built from the layout given to the constructor.
 * onCreateViewHolder inflates a row and attaches its click and context-menu handlers once per
 * holder. onBindViewHolder hands each position to the static bindRow, which takes the holder and
 * playlist as arguments and so can fill rows for other adapters too. setPlaylist replaces the data
 * and redraws every row, and a null playlist shows no rows.
 */
package org.velreria.app08;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One row per playlist track, from the row layout passed in. The current track shows whether it
 * is playing or paused. A click reports the position to the ItemClickListener, a long press asks
 * the CreateContextMenuListener for the row's context menu.
 */
public class AudioAdapter extends RecyclerView.Adapter<AudioAdapter.ViewHolder> {

    public interface ItemClickListener {
        void itemClicked(int position);
    }

    public interface CreateContextMenuListener {
        void createContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo, int position);
    }

    /**
     * The row views; PodcastAdapter uses it too.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView state;
        final TextView cacheStatus;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            state = (ImageView) itemView.findViewById(R.id.row_state);
            cacheStatus = (TextView) itemView.findViewById(R.id.row_cache_status);
        }
    }

    private final LayoutInflater mInflater;
    private final ItemClickListener mItemClickListener;
    private final CreateContextMenuListener mCreateContextMenuListener;
    /**
     * The layout must contain row_title, row_description and row_state, because bindRow calls
     * methods on those views without checking them for null. row_cache_status is looked up but not
     * used here.
     */
    private final int mLayoutResId;
    private Playlist mPlaylist;

    public AudioAdapter(Context context, ItemClickListener itemClickListener,
                        CreateContextMenuListener createContextMenuListener, Playlist playlist,
                        int layoutResId) {
        mInflater = LayoutInflater.from(context);
        mItemClickListener = itemClickListener;
        mCreateContextMenuListener = createContextMenuListener;
        mPlaylist = playlist;
        mLayoutResId = layoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        mPlaylist = playlist;
        // notifyDataSetChanged rebinds every visible row with no diffing, so the new items and the
        // play or pause mark on the current track both show at once.
        notifyDataSetChanged();
    }

    /**
     * The AudioItem at that playlist index, null when there is none.
     */
    public Object getItem(int position) {
        // The position is passed to the playlist unchecked, so any range check is left to
        // Playlist.getItem.
        return mPlaylist == null ? null : mPlaylist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return mPlaylist == null ? 0 : mPlaylist.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(mInflater.inflate(mLayoutResId, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the click happens, not when the holder is made, so a
                // recycled holder reports the row it shows now. During a layout change it can be
                // RecyclerView.NO_POSITION (-1), which the listener receives unchanged.
                mItemClickListener.itemClicked(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // Reads the position the same way, so the menu is built for the row that was
                // long-pressed.
                mCreateContextMenuListener.createContextMenu(menu, v, menuInfo, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        bindRow(holder, mPlaylist, position);
    }

    /**
     * Title (the file when the title is empty), description (hidden when empty) and the
     * play/pause mark on the current track.
     */
    static void bindRow(ViewHolder holder, Playlist playlist, int position) {
        // Called only for positions below getItemCount, which is 0 for a null playlist, so the
        // playlist is not null here and the position is in range.
        AudioItem item = playlist.getItem(position);
        String title = item.getTitle();
        // For example, an item with an empty title and the file "intro.mp3" shows "intro.mp3" as
        // its title.
        holder.title.setText(title == null || title.length() == 0 ? item.getFile() : title);
        String description = item.getDescription();
        if (description == null || description.length() == 0) {
            holder.description.setVisibility(View.GONE);
        } else {
            holder.description.setText(description);
            holder.description.setVisibility(View.VISIBLE);
        }
        // Zero means no mark. A track that is not current, or a current track in any state other
        // than Preparing, Playing or Paused, hides the icon. A current Preparing track already
        // shows the play arrow.
        int stateDrawable = 0;
        if (playlist.isCurrentTrack(position)) {
            switch (playlist.getPlayerState()) {
                case Preparing:
                case Playing:
                    stateDrawable = R.drawable.ic_play_arrow_black_24dp;
                    break;
                case Paused:
                    stateDrawable = R.drawable.ic_pause_black_24dp;
                    break;
                default:
                    break;
            }
        }
        if (stateDrawable == 0) {
            holder.state.setVisibility(View.GONE);
        } else {
            holder.state.setImageResource(stateDrawable);
            holder.state.setVisibility(View.VISIBLE);
        }
    }
}
