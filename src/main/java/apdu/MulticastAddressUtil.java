package apdu;

import android.graphics.Typeface;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dalmedor.smartcard.Coder;
import com.miui.tsmclient.seitsm.TsmRpcModels;

import java.util.List;

/**
 * The list of the APDU step-through dialog: one row per command of the server's batch, its number
 * and bytes in hex; the command about to be sent (the current index) is shown in bold.
 */
public class MulticastAddressUtil extends RecyclerView.Adapter<MulticastAddressUtil.ApduViewHolder> {
    private List<TsmRpcModels.TsmCAPDU> apdus;
    private int currentIndex = -1;

    public MulticastAddressUtil(List<TsmRpcModels.TsmCAPDU> apdus) {
        this.apdus = apdus;
    }

    /** Shows the given commands, the one at index (0-based) as the current one. */
    public void updateList(List<TsmRpcModels.TsmCAPDU> apdus, int index) {
        this.apdus = apdus;
        this.currentIndex = index;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ApduViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView textView = new TextView(parent.getContext());
        int padding = (int) (8 * parent.getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        textView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return new ApduViewHolder(textView);
    }

    @Override
    public void onBindViewHolder(@NonNull ApduViewHolder holder, int position) {
        TsmRpcModels.TsmCAPDU apdu = apdus.get(position);
        holder.textView.setText((position + 1) + ". " + Coder.bytesToHexString(apdu.getApdu().toByteArray()));
        holder.textView.setTypeface(null, position == currentIndex ? Typeface.BOLD : Typeface.NORMAL);
    }

    @Override
    public int getItemCount() {
        return apdus == null ? 0 : apdus.size();
    }

    static class ApduViewHolder extends RecyclerView.ViewHolder {
        final TextView textView;

        ApduViewHolder(@NonNull TextView itemView) {
            super(itemView);
            textView = itemView;
        }
    }
}
