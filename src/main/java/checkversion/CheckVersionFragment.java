/*
 * Shows a list of component versions, each with either an up-to-date label or an update button,
 * and gets its data from CheckVersionViewModel. onCreate gets the view model. onViewCreated wires
 * the views and observes the versions and connected LiveData. Each onResume shows progress and
 * starts a fresh load. A loaded response replaces the adapter's list and hides progress. A false
 * connected value hides progress and shows the error panel, whose retry button repeats the load.
 */
package checkversion;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.MarketVersionResponse;
import com.miui.dalmedor.entity.MarketVersions;
import com.miui.dalmedor.ui.BaseCardFragment;
import com.miui.dalmedor.util.ViewUtils;

import decoration.DividerDecoration;

import java.util.ArrayList;
import java.util.List;

public class CheckVersionFragment extends BaseCardFragment {

    private MarketVersionAdapter adapter;
    private RecyclerView recyclerView;
    private List<MarketVersions> versions;
    private CheckVersionViewModel viewModel;
    private LinearLayout errorLayout;
    private Button retryButton;
    private View icpView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts empty so the field is non-null before the first response arrives.
        this.versions = new ArrayList<>();
        // Scoping the provider to this fragment lets the view model, and any load in flight,
        // outlive view recreation.
        viewModel = new ViewModelProvider(this).get(CheckVersionViewModel.class);
    }

    protected boolean hasTopBar() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.check_version_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        // The view lifecycle owner removes these observers when the view is destroyed. On
        // recreation LiveData redelivers its last value, so the list reappears without a new load.
        viewModel.getVersions().observe(getViewLifecycleOwner(), this::onVersionsLoaded);
        viewModel.getConnected().observe(getViewLifecycleOwner(), this::updateErrorVisibility);
    }

    private void initViews(View view) {
        errorLayout = view.findViewById(R.id.error_layout);
        retryButton = view.findViewById(R.id.button_retry);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Progress shown here is hidden either when a response arrives or when the
                // connectivity check reports false.
                showProgress();
                viewModel.loadVersions();
            }
        });

        adapter = new MarketVersionAdapter(getContext());
        adapter.setOnItemClickListener(new MarketVersionAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(MarketVersions item) {
                // An entry flagged as smart cards releases the update agent. Every other entry
                // opens the store details page for its own package.
                if (item.isSmartCards()) {
                    VersionChecker.getInstance().shutdown();
                } else {
                    ViewUtils.openMarketDetails(getContext(), item.getPackageName());
                }
            }
        });
        recyclerView = view.findViewById(R.id.check_version_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new DividerDecoration(getContext()));

        icpView = view.findViewById(R.id.icp_number);
        icpView.setOnClickListener(this::openIcpWebsite);
    }

    private void openIcpWebsite(View view) {
        // The browsable category restricts the view intent to handlers that can open web
        // addresses.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://beian.miit.gov.cn"));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        startActivity(intent);
    }

    private void onVersionsLoaded(MarketVersionResponse response) {
        // Even on failure the view model supplies a list, either partial or default entries, so it
        // is shown and a toast is added on top.
        this.versions = response.getMarketVersionsList();
        adapter.setVersions(versions);
        if (!response.isSuccess()) {
            Toast.makeText(getContext(), getString(R.string.check_version_common_error_msg), Toast.LENGTH_SHORT).show();
        }
        hideProgress();
    }

    private void updateErrorVisibility(Boolean connected) {
        // A true value only hides the error panel; progress stays until onVersionsLoaded runs.
        if (connected) {
            errorLayout.setVisibility(View.GONE);
        } else {
            hideProgress();
            errorLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loading on every resume refreshes the statuses after the user returns from a store page.
        showProgress();
        viewModel.loadVersions();
    }

    @Override
    protected void updateHorizontalMargin() {
        super.updateHorizontalMargin();
        // The footer view gets the same horizontal padding as the card margins whenever the base
        // class recomputes them.
        ViewUtils.setPaddingHorizontal(icpView, R.dimen.common_view_margin_horizontal);
    }
}
