/*
 * Shows a single-choice list of promotions read from the fragment arguments, and returns to the
 * previous back-stack entry when the user taps back or picks any promotion. onPostCreate reads the
 * list and the activity's fragment manager first; onViewCreated then calls setupViews, which binds
 * the list to an adapter, so both click handlers rely on that earlier setup.
 */
package com.miui.dalmedor.ui.inapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.MiPayPromotionList;
import com.miui.dalmedor.ui.BaseCardFragment;

public class InAppChoosePromotionFragment extends BaseCardFragment {

    /**
     * Taken from the host activity in onPostCreate; both click handlers pop its back stack.
     */
    private FragmentManager fragmentManager;

    private ImageView backButton;
    private ListView promotionList;
    private InAppChoosePromotionAdapter adapter;

    /**
     * Stays null when the fragment has no arguments, and is handed to the adapter as it is.
     */
    private MiPayPromotionList promotions;

    private void setupViews(View rootView) {
        backButton = rootView.findViewById(R.id.navigation_back);
        promotionList = rootView.findViewById(android.R.id.list);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragmentManager.popBackStack();
            }
        });

        // Single choice mode lets only one row at a time show as checked.
        promotionList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        adapter = new InAppChoosePromotionAdapter(getActivity());
        promotionList.setAdapter(adapter);
        // Data is loaded after setAdapter, so the list shows the promotions read in onPostCreate.
        adapter.updateData(promotions);
        adapter.setOnItemClickListener(new InAppChoosePromotionAdapter.OnPromotionClickListener() {
            @Override
            public void onPromotionClick(int position) {
                // The clicked position is not passed on here; picking a promotion only closes this
                // screen.
                fragmentManager.popBackStack();
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        fragmentManager = mActivity.getSupportFragmentManager();

        Bundle args = getArguments();
        if (null != args) {
            promotions = args.getParcelable("args_key_promotions");
        }
    }

    @Override
    protected boolean shouldCheckAccount() {
        return false;
    }

    //----- onCreateView start

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.nextpay_inapp_choose_promotion_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupViews(view);
    }

    //----- onCreateView end
}
