package com.privalia.srimaxutility;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A RecyclerView adapter over a list of models that animates a change of the whole list:
 * setModels removes, inserts and moves rows one by one instead of redrawing everything. The list
 * given to the constructor is the one that is changed in place, so a caller holding it sees the
 * same content as the adapter.
 */
public abstract class AnimationRecyclerAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    protected final List<T> models;

    protected AnimationRecyclerAdapter(List<T> models) {
        this.models = models;
    }

    public void setModels(List<T> newModels) {
        List<T> target = new ArrayList<>(newModels);
        // removals, from the end so the positions still to visit do not shift
        for (int i = models.size() - 1; i >= 0; i--) {
            if (!target.contains(models.get(i))) {
                models.remove(i);
                notifyItemRemoved(i);
            }
        }
        // additions at their new positions
        for (int i = 0; i < target.size(); i++) {
            T model = target.get(i);
            if (!models.contains(model)) {
                models.add(i, model);
                notifyItemInserted(i);
            }
        }
        // moves, so the order matches newModels
        for (int to = target.size() - 1; to >= 0; to--) {
            int from = models.indexOf(target.get(to));
            if (from >= 0 && from != to) {
                models.add(to, models.remove(from));
                notifyItemMoved(from, to);
            }
        }
    }
}
