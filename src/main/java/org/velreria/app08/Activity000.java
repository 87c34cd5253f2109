/*
 * Shows the start screen as a two-column grid with one Item per entry of the parallel class-name
 * and title arrays, each given the theme's primary colour. ItemAdapter asks its PositionBinder for
 * each position's layout and binding variable. The layout id is used as the view type, so
 * onCreateViewHolder can inflate straight from it.
 */
package org.velreria.app08;

import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * The start screen: a grid with one tile per screen named in activity_000_classes; a tile opens
 * its screen.
 */
public class Activity000 extends AppCompatActivity {
    private static final int SPAN_COUNT = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_000);

        final String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
        final String[] titles = getResources().getStringArray(R.array.activity_000_titles);
        final TypedValue primaryColor = new TypedValue();
        // With resolveRefs true, data holds the final colour value rather than a reference to
        // another attribute.
        getTheme().resolveAttribute(R.attr.colorPrimary, primaryColor, true);
        final List<Item> items = new ArrayList<>(classNames.length);
        // The titles array must have at least as many entries as classNames, because index i reads
        // both arrays.
        for (int i = 0; i < classNames.length; i++) {
            items.add(new Item(classNames[i], titles[i], primaryColor.data));
        }

        final RecyclerView recycler = findViewById(R.id.recycler);
        recycler.setLayoutManager(new GridLayoutManager(this, SPAN_COUNT));
        recycler.setAdapter(new ItemAdapter(items, new SingleLayoutPositionBinder(R.layout.grid_square_title_auto_01)));
        recycler.addOnScrollListener(new PicassoScrollListener(this));
    }

    /**
     * Inflates and binds each item with the layout and variable its PositionBinder names.
     */
    static class ItemAdapter extends RecyclerView.Adapter<ItemViewHolder> {
        private final List<Item> items;
        private final PositionBinder positionBinder;

        ItemAdapter(List<Item> items, PositionBinder positionBinder) {
            this.items = items;
            this.positionBinder = positionBinder;
        }

        @Override
        public int getItemViewType(int position) {
            // Returning the layout resource id as the view type lets positions with different
            // layouts get holders from different recycling pools.
            return positionBinder.getLayoutResId(position);
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The viewType here is the layout id from getItemViewType.
            final ViewDataBinding binding = DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()), viewType,
                    parent, false, DataBindingUtil.getDefaultComponent());
            return new ItemViewHolder(binding);
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
            holder.binding.setVariable(positionBinder.getBindingVariableId(position), items.get(position));
            // Binding at once, rather than on the next frame, keeps a recycled view from showing
            // its previous item's data for a frame.
            holder.binding.executePendingBindings();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
