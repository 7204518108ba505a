/*
 * Binds a list of EffectItem to item_effect cells. selected sets the background colour, locked and
 * loading toggle overlay views, and none shows a fixed icon instead of loading iconUrl with Glide.
 * The adapter never changes selection itself: a tap only emits the cell's position on clicks(),
 * and the caller updates the items and calls setItems or setLoading. The list is held by
 * reference, so the caller's changes to it show only after one of those calls.
 */
package com.privolor.livewallpaper.wallpaperpreview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.List;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import silver.luxury.watch.wallpaper.live.keyboard.R;

/** Shows EffectItems as cells; clicks() emits the position of each cell tapped. */
public class EffectAdapter extends RecyclerView.Adapter<EffectAdapter.Holder> {

    private final Context context;
    /**
     * A PublishSubject passes taps only to current subscribers, so taps made before subscribing
     * are lost.
     */
    private final PublishSubject<Integer> clicks = PublishSubject.create();
    private List<EffectItem> items;

    public EffectAdapter(Context context, List<EffectItem> items) {
        this.context = context;
        this.items = items;
    }

    public void setItems(List<EffectItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void setLoading(int position, boolean loading) {
        // Changes the item in place and redraws just that cell; position must lie within the list.
        items.get(position).loading = loading;
        notifyItemChanged(position);
    }

    public Observable<Integer> clicks() {
        return clicks;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_effect, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        EffectItem item = items.get(position);
        holder.itemView.setBackgroundColor(ContextCompat.getColor(context,
                item.selected ? R.color.effect_selected : R.color.effect_unselected));
        holder.lock.setVisibility(item.locked ? View.VISIBLE : View.GONE);
        holder.loading.setVisibility(item.loading ? View.VISIBLE : View.GONE);
        if (item.none) {
            holder.icon.setImageResource(R.drawable.ic_vfx_none);
        } else {
            // Glide ties the load to the view, so a recycled cell's earlier load is replaced. The
            // placeholder shows until the icon arrives.
            Glide.with(context).load(item.iconUrl).placeholder(R.drawable.ic_vfx_none).into(holder.icon);
        }
        // The position is read at tap time, not at bind time, so it stays correct after items
        // move. It can be NO_POSITION (-1) during a layout change.
        holder.itemView.setOnClickListener(v -> clicks.onNext(holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final View lock;
        final View loading;

        Holder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.effect_icon);
            lock = itemView.findViewById(R.id.effect_lock);
            loading = itemView.findViewById(R.id.effect_loading);
        }
    }
}
