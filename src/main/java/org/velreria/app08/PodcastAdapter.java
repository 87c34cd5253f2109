/*
 * Shows one row per playlist item, binding the shared row fields through AudioAdapter and then
 * adding the episode's state from the audio cache. Clicks and context-menu requests on a row are
 * sent to the two listeners with the row's current adapter position. Replacing the playlist or the
 * cache redraws every row. When the playlist is null the list is empty, and when the cache is null
 * the status line stays hidden.
 */
package org.velreria.app08;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Like AudioAdapter, with the episode's download status from the audio cache in each row. Its
 * listener interfaces are its own types, distinct from AudioAdapter's.
 */
public class PodcastAdapter extends RecyclerView.Adapter<AudioAdapter.ViewHolder> {

    public interface ItemClickListener {
        void itemClicked(int position);
    }

    public interface CreateContextMenuListener {
        void createContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo, int position);
    }

    private final LayoutInflater mInflater;
    private final ItemClickListener mItemClickListener;
    private final CreateContextMenuListener mCreateContextMenuListener;
    private final int mLayoutResId;
    private Playlist mPlaylist;
    private AudioCacheService mAudioCache;

    public PodcastAdapter(Context context, ItemClickListener itemClickListener,
                          CreateContextMenuListener createContextMenuListener, Playlist playlist,
                          AudioCacheService audioCache, int layoutResId) {
        mInflater = LayoutInflater.from(context);
        mItemClickListener = itemClickListener;
        mCreateContextMenuListener = createContextMenuListener;
        mPlaylist = playlist;
        mAudioCache = audioCache;
        mLayoutResId = layoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        mPlaylist = playlist;
        notifyDataSetChanged();
    }

    /**
     * null hides the cache status.
     */
    public void setAudioCache(AudioCacheService audioCache) {
        mAudioCache = audioCache;
        notifyDataSetChanged();
    }

    /**
     * The AudioItem at that playlist index, null when there is none.
     */
    public Object getItem(int position) {
        return mPlaylist == null ? null : mPlaylist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return mPlaylist == null ? 0 : mPlaylist.size();
    }

    @Override
    public AudioAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Both listeners are attached once per holder and read the position on each event, so a
        // recycled holder reports its current row. That position can be RecyclerView.NO_POSITION
        // while the adapter is changing, and it is passed on unchanged.
        final AudioAdapter.ViewHolder holder =
                new AudioAdapter.ViewHolder(mInflater.inflate(mLayoutResId, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mItemClickListener.itemClicked(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                mCreateContextMenuListener.createContextMenu(menu, v, menuInfo, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(AudioAdapter.ViewHolder holder, int position) {
        // mPlaylist is not null here, because getItemCount returns 0 when it is, so no rows are
        // bound.
        AudioAdapter.bindRow(holder, mPlaylist, position);
        // A resource id of 0 means "no status", since Android resource ids are never 0.
        int status = 0;
        if (mAudioCache != null) {
            String key = mPlaylist.getFile(position);
            // The queued, downloading and error states take priority. Any other state shows
            // "downloaded" only if the file is also cached, so an idle, uncached episode shows no
            // status.
            switch (mAudioCache.getStatus(key)) {
                case QUEUED:
                    status = R.string.cache_status_queued;
                    break;
                case DOWNLOADING:
                    status = R.string.cache_status_downloading;
                    break;
                case ERROR:
                    status = R.string.cache_status_error;
                    break;
                default:
                    if (mAudioCache.isCached(key)) {
                        status = R.string.cache_status_downloaded;
                    }
                    break;
            }
        }
        // The view is hidden or shown on every bind, so a recycled holder never keeps the previous
        // row's status.
        if (status == 0) {
            holder.cacheStatus.setVisibility(View.GONE);
        } else {
            holder.cacheStatus.setText(status);
            holder.cacheStatus.setVisibility(View.VISIBLE);
        }
    }
}
