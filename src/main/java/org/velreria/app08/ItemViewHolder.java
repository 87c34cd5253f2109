package org.velreria.app08;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;

/**
 * Holds one grid tile: its binding, whose root is the tile's view.
 */
public class ItemViewHolder extends RecyclerView.ViewHolder {
    public final ViewDataBinding binding;

    public ItemViewHolder(ViewDataBinding binding) {
        super(binding.getRoot());
        this.binding = binding;
    }
}
