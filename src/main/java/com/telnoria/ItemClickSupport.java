/*
 * Adds item click and long-click callbacks to a RecyclerView that report the adapter position of
 * the item that was tapped. One instance is kept per RecyclerView in a view tag. It listens for
 * child views being attached and gives each one the shared internal listeners, which find the
 * view's holder and pass its position to the registered callbacks.
 */
package com.telnoria;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.telnoria.radio.R;

public class ItemClickSupport {

    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;
    private final RecyclerView recyclerView;

    private View.OnClickListener internalClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (onItemClickListener != null) {
                RecyclerView.ViewHolder holder = recyclerView.findContainingViewHolder(v);
                // A holder at NO_POSITION has no adapter position to report, so the click is
                // dropped.
                if (holder.getAdapterPosition() != RecyclerView.NO_POSITION) onItemClickListener.onItemClick(recyclerView, holder.getAdapterPosition(), v);
            }
        }
    };

    private View.OnLongClickListener internalLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (onItemLongClickListener != null) {
                RecyclerView.ViewHolder holder = recyclerView.findContainingViewHolder(v);
                if (holder.getAdapterPosition() != RecyclerView.NO_POSITION) return onItemLongClickListener.onItemLongClick(recyclerView, holder.getAdapterPosition(), v);
            }
            // Returning false leaves the long click unconsumed when no callback handled it.
            return false;
        }
    };

    private RecyclerView.OnChildAttachStateChangeListener internalChildAttachListener = new RecyclerView.OnChildAttachStateChangeListener() {
        @Override
        public void onChildViewAttachedToWindow(View view) {
            // Listeners are installed only when a child is attached. Items already on screen when
            // a callback is first set get it only after they are reattached. This call also
            // replaces any click listener already set on the item view.
            if (onItemClickListener != null) view.setOnClickListener(internalClickListener);
            if (onItemLongClickListener != null) view.setOnLongClickListener(internalLongClickListener);
        }

        @Override
        public void onChildViewDetachedFromWindow(View view) {}
    };

    private ItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // The tag lets get() return this same instance on later calls for the same RecyclerView.
        recyclerView.setTag(R.id.item_click_support, this);
        recyclerView.addOnChildAttachStateChangeListener(internalChildAttachListener);
    }

    public static ItemClickSupport get(RecyclerView recyclerView) {
        ItemClickSupport itemClickSupport = (ItemClickSupport)recyclerView.getTag(R.id.item_click_support);
        if (itemClickSupport == null) itemClickSupport = new ItemClickSupport(recyclerView);
        return itemClickSupport;
    }

    public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
        return this;
    }

    public ItemClickSupport setOnItemLongClickListener(OnItemLongClickListener listener) {
        this.onItemLongClickListener = listener;
        return this;
    }

    public interface OnItemClickListener {
        void onItemClick(RecyclerView recyclerView, int position, View v);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(RecyclerView recyclerView, int position, View v);
    }
}
