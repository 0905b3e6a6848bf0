/*
 * Lists a card's purchase records, keeping only trade type 1, with each entry labelled by traffic
 * type and stations from travel info. Loading runs as a chain of background tasks joined through a
 * Handler. loadData loads the card's trade logs if they are missing, and message 2 then starts
 * queryTravelInfo. That step matches travel info into the logs off the main thread, and message 1
 * then runs filterTradeLogs, which drops other trade types and shows either the list or the empty
 * view. The handler holds the fragment weakly and ignores messages once it is no longer added, and
 * onDestroy clears pending messages and releases the model.
 */
package app.ui.records;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.TravelInfo;
import com.miui.dalmedor.model.CardListModel;
import com.miui.dalmedor.ui.BaseCardFragment;
import com.miui.dalmedor.util.CollectionUtils;
import com.miui.dalmedor.util.Logger;
import com.miui.tsmclient.util.Constants.TrafficType;
import com.dalmedor.smartcard.model.TradeLog;
import decoration.DividerDecoration;
import app.cardrecord.TravelInfoManager;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class CardPurchaseRecordFragment extends BaseCardFragment {

    private RecyclerView recyclerView;
    private LinearLayout emptyLayout;
    private TradeLogAdapter adapter;
    /**
     * Built in the field initializer, so it is bound to the looper of the thread that constructs
     * the fragment; messages from background tasks run there.
     */
    private Handler handler = new RecordHandler(this);

    private CardListModel tradeRecordModel;

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.card_detail_purchase_record_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateTitle();
        initViews(view);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Created here and released in onDestroy; loadCard runs on it from a background task.
        tradeRecordModel = CardListModel.create(mAppContext);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loading starts only after the views exist, because the last step of the chain writes to
        // emptyLayout and recyclerView.
        loadData();
    }

    @Override
    public void onDestroy() {
        tradeRecordModel.release();
        // Drops any queued 1 or 2 message so no step of the loading chain runs after destroy.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void initViews(View view) {
        recyclerView = view.findViewById(android.R.id.list);
        emptyLayout = view.findViewById(R.id.ll_empty);
        // The empty view the adapter gets is the fragment's own empty layout.
        adapter = new TradeLogAdapter(false) {
            @Override
            protected View getEmptyView2() {
                return emptyLayout;
            }
        };
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        recyclerView.addItemDecoration(new DividerDecoration(mActivity));
    }

    private void loadData() {
        // Without card info nothing loads, and the views keep their layout state.
        if (mCardInfo == null) {
            return;
        }
        // Null logs mean the card has not been read yet, so the card is loaded first. Otherwise
        // the chain starts directly at travel matching, with no progress shown; hideProgress still
        // runs at the end.
        if (mCardInfo.mTradeLogs == null) {
            showProgress();
            submitTask(new Runnable() {
                @Override
                public void run() {
                    tradeRecordModel.loadCard(mCardInfo);
                    //trade logs loaded, query travel info next
                    handler.obtainMessage(2, mCardInfo).sendToTarget();
                }
            });
        } else {
            queryTravelInfo();
        }
    }

    private void queryTravelInfo() {
        submitTask(new Runnable() {
            @Override
            public void run() {
                // Travel info is looked up by card name, and matching then edits
                // mCardInfo.mTradeLogs on this background thread before the handler takes over.
                List<TravelInfo> travelInfos = TravelInfoManager.getInstance().getTravelInfos(mAppContext, mCardInfo.mCardName);
                //apply travelInfos
                matchTravelInfo(travelInfos);
                handler.obtainMessage(1, mCardInfo).sendToTarget();
            }
        });
    }

    private void filterTradeLogs() {
        //update data list
        hideProgress();
        // Iterating from the end keeps each removal from shifting entries that have not been
        // visited yet.
        for (int i = mCardInfo.mTradeLogs.size() - 1; i > -1 ; i--) {
            TradeLog tradeLog = mCardInfo.mTradeLogs.get(i);
            if (tradeLog.getTradeType() != 1) mCardInfo.mTradeLogs.remove(tradeLog);
        }
        // An empty list after filtering shows the empty layout instead of the list.
        if (CollectionUtils.isListEmpty(mCardInfo.mTradeLogs)) {
            emptyLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            adapter.setItems(mCardInfo.mTradeLogs);
        }
    }

    /**
     * Each log takes the first unmatched travel info within two seconds of its time, and that
     * travel info is removed so it can bind to only one log. subwayTradeLogs keeps, per traffic
     * type, the last log matched to that type. An inbound log is marked duplicate if an earlier
     * log of the same type was already matched, and duplicates are removed at the end.
     */
    private void matchTravelInfo(List<TravelInfo> travelInfos) {
        TradeLog[] subwayTradeLogs = new TradeLog[TrafficType.values().length];
        List<TradeLog> duplicateLogs = new ArrayList<>();
        //if it matches, remove the travel info
        boolean matchSubway;
        for (TradeLog log : mCardInfo.mTradeLogs) {
            matchSubway = false;
            long realTime;
            try {
                String timeStr = log.getTradeDate() + " " + log.getTradeTime();
                // A four-character date is taken as month and day, so the current year is
                // prepended. For example, date "0315" with time "083000" becomes the year followed
                // by "0315 083000", which fits yyyyMMdd HHmmss.
                if (log.getTradeDate().length() == 4) {
                    //trade date lacks the year
                    timeStr = Calendar.getInstance().get(Calendar.YEAR) + timeStr;
                }
                // A log whose time cannot be parsed gets the default labels and is never matched.
                realTime = new SimpleDateFormat("yyyyMMdd HHmmss").parse(timeStr).getTime();
            } catch (ParseException e) {
                Logger.error("format of trade time is incorrect. exception " + e);
                log.setTrafficType(mAppContext.getString(R.string.card_record_default_traffic_type));
                log.setStartToEndStation("");
                continue;
            }
            if (!CollectionUtils.isListEmpty(travelInfos)) {
                Iterator<TravelInfo> infoIterator = travelInfos.iterator();
                while (infoIterator.hasNext()) {
                    TravelInfo travelInfo = infoIterator.next();
                    //match it when the times differ by less than two seconds
                    if (Math.abs(travelInfo.getTradeTime() - realTime) < 2000L) {
                        log.setConsumptionType(travelInfo.getConsumptionType());
                        // An unknown-type match is consumed and labelled with the default type,
                        // but it is not recorded in subwayTradeLogs, so it takes no part in
                        // duplicate detection.
                        if (travelInfo.isUnknownTrafficType()) {
                            log.setTrafficType(mAppContext.getString(R.string.card_record_default_traffic_type));
                            log.setStartToEndStation("");
                            infoIterator.remove();
                            matchSubway = true;
                            break;
                        }
                        // The ordinal indexes subwayTradeLogs, which has one slot per TrafficType
                        // value.
                        int typePositionForLog = TrafficType.getTrafficType(travelInfo.getTrafficType()).ordinal();
                        log.setTrafficType(TrafficType.getTrafficType(travelInfo.getTrafficType()).getTypeDesc(mAppContext));
                        if (travelInfo.isInbound()) {
                            //record inbound
                            //1.mark it as duplicate if a log of this traffic type was already matched
                            if (subwayTradeLogs[typePositionForLog] != null) {
                                duplicateLogs.add(log);
                            }
                            //2.bind it with inbound info
                            if (!TextUtils.isEmpty(travelInfo.getStartSiteName())) {
                                log.setStartToEndStation(
                                        mAppContext.getString(R.string.card_travel_info, travelInfo.getStartSiteName(),
                                                mAppContext.getString(R.string.card_travel_tips_start)));
                            } else {
                                log.setStartToEndStation(mAppContext.getString(R.string.card_travel_tips_start));
                            }
                        } else {
                            //record outbound
                            if (travelInfo.isSiteInfoSanity(mAppContext)) {
                                //it has both start and end station
                                log.setStartToEndStation(mAppContext.getResources()
                                        .getString(R.string.card_travel_info, travelInfo.getStartSiteName(),
                                                travelInfo.getEndSiteName()));
                            } else {
                                log.setStartToEndStation(mAppContext.getString(R.string.card_travel_tips_station_end));
                            }
                        }
                        // Overwrites any earlier log of this type, so the slot always holds the
                        // most recent match.
                        subwayTradeLogs[typePositionForLog] = log;
                        infoIterator.remove();
                        matchSubway = true;
                        break;
                    }
                }
            }
            // Logs with no travel info within two seconds get the default type and an empty
            // station text.
            if (!matchSubway) {
                //set default traffic type:
                log.setTrafficType(mAppContext.getString(R.string.card_record_default_traffic_type));
                log.setStartToEndStation("");
            }
        }
        //remove the duplicates
        if (!CollectionUtils.isListEmpty(duplicateLogs)) mCardInfo.mTradeLogs.removeAll(duplicateLogs);
    }

    protected boolean shouldShowFooter() {
        return false;
    }

    protected void updateTitle() {
        ActionBar actionBar = mActivity.getAppCompatActionBar();
        if (actionBar != null) actionBar.setTitle(getString(R.string.nfc_read_card_record_title));
    }

    /**
     * The weak reference lets the fragment be collected while messages are still queued.
     */
    private static class RecordHandler extends Handler {
        private WeakReference<CardPurchaseRecordFragment> fragment;

        public RecordHandler(CardPurchaseRecordFragment set) {
            fragment = new WeakReference<>(set);
        }
        @Override
        public void handleMessage(Message msg) {
            CardPurchaseRecordFragment tradeRecordFragment = fragment.get();
            // Fragment already collected or no longer added; the step is dropped.
            if (tradeRecordFragment == null || !tradeRecordFragment.isAdded()) {
                return;
            }

            // Code 2 follows loading of the trade logs and starts travel matching; code 1 follows
            // matching and updates the list on the handler's thread.
            switch (msg.what) {
                case 2:
                    //trade logs loaded
                    tradeRecordFragment.queryTravelInfo();
                    break;
                case 1:
                    //travel info applied
                    tradeRecordFragment.filterTradeLogs();
                    break;
                default:
                    break;
            }
        }
    }

}
