package recycler;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView adapter with two hooks: onDataChanged after the items were replaced, and
 * onDetach when the list lets go of the adapter.
 */
public abstract class BaseRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    /** Called after the adapter's items changed and the list was told. */
    protected void onDataChanged() {
    }

    /** Subclasses bind their rows and call this first; the base has nothing of its own to bind. */
    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
    }

    /** Called when the adapter is taken off its RecyclerView. */
    public void onDetach() {
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        onDetach();
    }
}
