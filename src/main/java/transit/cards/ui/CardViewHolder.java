/*
 * Holds the child views of one list row. For a value row it looks up the title, value and arrow
 * and makes them visible. For a category row it keeps only the title as categoryView, and for
 * other types only rootView is set.
 */
package transit.cards.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miui.dalmedor.R;

public class CardViewHolder extends RecyclerView.ViewHolder {
    public View rootView;
    public TextView titleView;
    public TextView valueView;
    public ImageView arrowView;
    public ImageView exclamationView;
    public TextView categoryView;

    public CardViewHolder(View itemView, int viewType) {
        super(itemView);
        this.rootView = itemView;
        if (viewType == CardItemAdapter.ViewType.CARD_VALUE.ordinal()) {
            this.titleView = itemView.findViewById(R.id.title);
            this.titleView.setVisibility(View.VISIBLE);
            this.valueView = itemView.findViewById(R.id.value_right);
            this.valueView.setVisibility(View.VISIBLE);
            this.arrowView = itemView.findViewById(R.id.arrow_right);
            this.arrowView.setVisibility(View.VISIBLE);
            // The exclamation icon is found but its visibility is left to the binding code.
            this.exclamationView = itemView.findViewById(R.id.exclamation);
        } else if (viewType == CardItemAdapter.ViewType.CATEGORY.ordinal()) {
            // Category rows reuse the title id but store it in categoryView, leaving titleView
            // null for that holder.
            this.categoryView = itemView.findViewById(R.id.title);
        }
    }
}
