/*
 * Displays supported card brands, each with a logo and a name, read from the transit card info
 * content URI. onActivityCreated attaches a header and a CardLogoAdapter to the ListView and then
 * starts loader 0. onLoadFinished copies each matching cursor row into a CardItem and hands the
 * list to the adapter, which binds each logo through Glide. onDestroy tears the loader down using
 * the same id.
 */
package app.nfccard;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.miui.dalmedor.database.DatabaseConstants;
import com.bumptech.glide.Glide;
import com.miui.dalmedor.R;
import com.miui.dalmedor.ui.ArrayAdapter;
import com.miui.dalmedor.ui.ProgressFragment;
import com.miui.dalmedor.util.ViewUtils;

import java.util.ArrayList;

public class SupportedCardListFragment extends ProgressFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private CardLogoAdapter cardAdapter;
    private ListView listView;
    private ArrayList<CardItem> cardItems = new ArrayList<>();
    private View headerView;

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Queries every column of rows whose card_id is positive, with no sort order, so rows come
        // in the provider's default order.
        return new CursorLoader(getActivity(), DatabaseConstants.CONTENT_URI_TRANS_CARD_INFO, null,
                "card_id>0", null, null);
    }

    /**
     * Nothing needs releasing here, because onLoadFinished copies each row into CardItem strings
     * and keeps no reference to the cursor.
     */
    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        if (cursor != null) {
            cardItems.clear();
            // A loader can deliver a cursor whose position has already moved, so rewinding to
            // before the first row makes moveToNext start at row 0.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                CardItem item = new CardItem();
                item.cardName = cursor.getString(cursor.getColumnIndex("card_name"));
                // Logos are bundled assets, so the stored file name is turned into an
                // android_asset URL that Glide can load.
                item.logoUrl = "file:///android_asset/card_logo/" + cursor.getString(cursor.getColumnIndex("card_logo"));
                cardItems.add(item);
            }
            cardAdapter.updateData(cardItems);
        }
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // build UI
        View view = inflater.inflate(R.layout.nfc_read_card_support_list, container, false);
        // Inflated with no parent because ListView.addHeaderView attaches it later.
        headerView = inflater.inflate(R.layout.nfc_read_card_support_header, null);
        listView = (ListView) view.findViewById(R.id.cards);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        cardAdapter = new CardLogoAdapter(getActivity());
        // The header is added before setAdapter, which older ListView versions require; it takes
        // list position 0, ahead of the card rows.
        listView.addHeaderView(headerView);
        listView.setAdapter(cardAdapter);

        ViewUtils.updateHorizontalPadding(headerView,
                miuix.appcompat.R.dimen.miuix_appcompat_list_preferred_item_padding_right,
                R.dimen.common_extra_horizontal_padding);
        // Started only after cardAdapter exists, since onLoadFinished calls
        // cardAdapter.updateData.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onDestroy() {
        getLoaderManager().destroyLoader(0);
        super.onDestroy();
    }

    @Override
    protected void updateHorizontalMargin() {
        // The header is not a bound row, so bindData never pads it; it is padded here and once in
        // onActivityCreated.
        super.updateHorizontalMargin();
        ViewUtils.updateHorizontalPadding(headerView,
                miuix.appcompat.R.dimen.miuix_appcompat_list_preferred_item_padding_right,
                R.dimen.common_extra_horizontal_padding);
    }

    private class CardLogoAdapter extends ArrayAdapter<CardItem> {

        public CardLogoAdapter(Context context) {
            super(context);
        }

        @Override
        public void bindData(View view, int position, CardItem data) {
            // Padding is set on each bind, so a recycled row view gets the same dimensions as a
            // new one.
            ViewUtils.updateHorizontalPadding(view,
                    miuix.appcompat.R.dimen.miuix_appcompat_list_preferred_item_padding_right,
                    R.dimen.common_extra_horizontal_padding);
            ImageView logoView = (ImageView) view.findViewById(R.id.logo);
            TextView nameView = (TextView) view.findViewById(R.id.name);

            // Glide.with(fragment) ties the image load to this fragment's lifecycle.
            Glide.with(SupportedCardListFragment.this).load(data.logoUrl)
                    .into(logoView);
            nameView.setText(data.cardName);
        }

        @Override
        public View newView(Context context, CardItem data, ViewGroup group) {
            View view = LayoutInflater.from(context).inflate(R.layout.nfc_read_card_support_card_item,
                    group, false);
            return view;
        }
    }

    private class CardItem {
        public String logoUrl;
        public String cardName;
    }
}
