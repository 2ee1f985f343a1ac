/*
 * A ViewPager adapter with one PoiDetailView page per station in the DataManager's temporary
 * station list, each shown against a reference location. The constructor registers with the
 * EventBus so that user-location events can replace that location; unregister() must be called to
 * stop receiving them. When a page is built, a cached copy of its station is used if one exists.
 * Otherwise the temporary station is shown and a RetrieveDynamicDataEvent is posted for its ID and
 * any aggregated IDs. setPrimaryItem sets the arrow states for the page now on screen.
 */
package com.torvatec.chargenow.adapter;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torvatec.chargenow.ChargeNowApp;
import com.torvatec.chargenow.R;
import com.torvatec.chargenow.datalayer.eventbus.EventBus;
import com.torvatec.chargenow.datalayer.events.RetrieveDynamicDataEvent;
import com.torvatec.chargenow.datalayer.events.UserLocationAcquiredEvent;
import com.torvatec.chargenow.datalayer.rest.model.chargingstation.ChargingStation;
import com.torvatec.chargenow.datalayer.rest.model.poi.PoiDetails;
import com.torvatec.chargenow.ui.custom.PoiDetailView;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class ChargingDetailsAdapter extends PagerAdapter {

    private PoiDetails mLocation;
    private final List<ChargingStation> mPoiList;

    public ChargingDetailsAdapter(PoiDetails location) {
        this.mPoiList = ChargeNowApp.getDataManager().getChargingStationsTmp();
        this.mLocation = location;
        EventBus.getInstance().register(this);
    }

    @Override
    public int getCount() {
        return this.mPoiList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // instantiateItem returns the page view itself as its key, so a view belongs to a key only
        // when the two are equal.
        return view.equals(o);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final PoiDetailView poiDetailView = (PoiDetailView) LayoutInflater.from(container.getContext()).inflate(R.layout
                .view_charging_station_details, container, false);
        ChargingStation tmpStation = this.mPoiList.get(position);

        if (tmpStation != null) {
            ChargingStation verifiedStation;
            // A cached station replaces the temporary entry, and no request is sent for it.
            verifiedStation = ChargeNowApp.getDataManager().verifyStationInCache(tmpStation.getId());
            if (verifiedStation != null) {
                tmpStation = verifiedStation;
            } else {
                final List<String> masterId = new ArrayList<>();
                masterId.add(tmpStation.getId());
                final List<String> aggregatedIds = new ArrayList<>();
                // A station with no aggregated IDs still posts the event, with an empty list.
                if (tmpStation.getAggregatedPoiIds() != null) {
                    aggregatedIds.addAll(tmpStation.getAggregatedPoiIds());
                }
                EventBus.getInstance().post(new RetrieveDynamicDataEvent(masterId, aggregatedIds));
            }

            // A null station leaves the inflated view without data, but the view is still added to
            // the pager.
            poiDetailView.setData(tmpStation, this.mLocation);
        }

        container.addView(poiDetailView);
        return poiDetailView;
    }

    @Subscribe
    public void userLocationAcquired(UserLocationAcquiredEvent event) {
        // Only pages instantiated after this event use the new location; views already built keep
        // the old one.
        this.mLocation = event.getUserLocation();
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);

        // The pager can call this for pages other than the current one, so only the page at the
        // current item is animated and has its arrows set.
        if (object != null && position == ((ViewPager) container).getCurrentItem()) {
            final PoiDetailView poiDetailView = (PoiDetailView) object;
            poiDetailView.animateCircle();

            // With 3 pages, position 0 has only the right arrow, position 1 has both, and position
            // 2 has only the left; a single page has neither.
            if (getCount() == 1) {
                poiDetailView.enableLeftArrow(false);
                poiDetailView.enableRightArrow(false);
            } else {
                if (position == 0) {
                    poiDetailView.enableLeftArrow(false);
                } else {
                    poiDetailView.enableLeftArrow(true);
                }
                if (position == (getCount() - 1)) {
                    poiDetailView.enableRightArrow(false);
                } else {
                    poiDetailView.enableRightArrow(true);
                }
            }
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    public void unregister() {
        EventBus.getInstance().unregister(this);
    }
}
