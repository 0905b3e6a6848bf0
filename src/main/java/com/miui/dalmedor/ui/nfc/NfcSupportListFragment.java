/*
 * Shows the cards listed in the transit card info table, each with its name and a logo loaded from
 * assets, under a header view. A CursorLoader with id 0 is started in onActivityCreated and
 * destroyed in onDestroy. Each finished load copies the rows into mCardList and hands that list to
 * the adapter, so no cursor is kept by the adapter.
 */
package com.miui.dalmedor.ui.nfc;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.miui.dalmedor.R;
import com.miui.dalmedor.database.DatabaseConstants;
import com.miui.dalmedor.ui.ArrayAdapter;
import com.miui.tsmclient.ui.BaseFragment;
import com.miui.dalmedor.ui.widget.LayoutAware;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class NfcSupportListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private View mHeaderView;
    private ListView mCardsView;
    private MyAdapter mAdapter;
    /**
     * One list is reused across loads; onLoadFinished clears and refills it.
     */
    private ArrayList<CardItem> mCardList = new ArrayList<NfcSupportListFragment.CardItem>();

    @Override
    public View doInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.nfc_read_card_support_list, container, false);
        // Inflated with no parent because the ListView adopts it as a header.
        mHeaderView = inflater.inflate(R.layout.nfc_read_card_support_header, null);
        mCardsView = (ListView) contentView.findViewById(R.id.cards);
        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mAdapter = new MyAdapter(getActivity());
        // The header is added before setAdapter because older ListView versions reject
        // addHeaderView once an adapter is set.
        mCardsView.addHeaderView(mHeaderView);
        mCardsView.setAdapter(mAdapter);

        // The id 0 here must match the one passed to destroyLoader in onDestroy.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onDestroy() {
        getLoaderManager().destroyLoader(0);
        super.onDestroy();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The null projection returns all columns; only rows with card_id above 0 are listed, in
        // the provider's default order.
        return new CursorLoader(getActivity(), DatabaseConstants.CONTENT_URI_TRANS_CARD_INFO, null,
                "card_id>0", null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (data != null) {
            // A reload replaces the rows, and a cursor delivered again is read from its first row.
            mCardList.clear();
            data.moveToPosition(-1);
            while (data.moveToNext()) {
                CardItem item = new CardItem();
                item.cardName = data.getString(data.getColumnIndex("card_name"));
                item.imagePath = NfcCardHandlerFragment.ASSETS_FOLDER_CARD_LOGO + data.getString(data.getColumnIndex("card_logo"));
                mCardList.add(item);
            }
            mAdapter.updateData(mCardList);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    private class CardItem {
        public String cardName;
        public String imagePath;
    }

    private class MyAdapter extends ArrayAdapter<CardItem> {
        public MyAdapter(Context context) {
            super(context);
        }

        @Override
        public View newView(Context context, CardItem item, ViewGroup container) {
            return LayoutInflater.from(context).inflate(R.layout.nfc_read_card_support_card_item, container, false);
        }

        @Override
        public void bindData(View view, int position, CardItem item) {
            // Views are looked up on every bind, because newView stores no holder.
            ImageView logoView = (ImageView) view.findViewById(R.id.logo);
            TextView nameView = (TextView) view.findViewById(R.id.name);
            ImageLoader.getInstance().displayImage(item.imagePath, new LayoutAware(getActivity(), logoView));
            nameView.setText(item.cardName);
        }
    }
}
