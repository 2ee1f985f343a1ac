/*
 * Shows a Point of Interest's hourly occupancy as one chart image per weekday, in a swipeable
 * pager with tabs. onCreate reads the POI ids, name and address from the launching Intent, builds
 * the views and adapter, then jumps to today's page. The inner adapter inflates each page, labels
 * it with a localized day name and loads its chart from a per-adapter cache or from the REST
 * service. Results arrive on the main thread, where they are decoded from Base64 into a Bitmap; a
 * failed or empty response swaps the spinner for an error message.
 */
package com.torvatec.chargenow.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torvatec.chargenow.R;
import com.torvatec.chargenow.datalayer.rest.client.RestClient;
import com.torvatec.chargenow.datalayer.rest.model.CAFChart;
import com.torvatec.chargenow.datalayer.rest.response.CAFChartResponse;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.threeten.bp.DayOfWeek;
import org.threeten.bp.format.TextStyle;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * This activity is responsible for showing the current occupancy of a Point of Interest.
 * For each week day, a chart with charging station status, per hour is requested and fetched
 * from the server.
 */
public class AvailabilityActivity extends AppCompatActivity {

    /**
     * Seconds a chart request may run before timing out, which goes to the error path like any
     * other failure.
     */
    private static final int REQUEST_TIMEOUT = 3;
    private static final int DAYS_IN_WEEK = 7;
    /**
     * Turns Calendar.DAY_OF_WEEK, which runs from 1 for Sunday to 7 for Saturday, into a page
     * index from 0 to 6.
     */
    private static final int CALENDAR_WEEK_OFFSET = -1;

    private ViewPager mViewPager;
    /**
     * Filled from the "POIs" extra and sent unchanged with every chart request; it stays empty
     * when the extra is absent.
     */
    private final List<Integer> poiIds = new ArrayList<>();
    private String poiName;
    private String poiAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_availability);

        Intent intent = getIntent();
        // Each id string must be numeric, because Integer.valueOf throws NumberFormatException
        // otherwise.
        if (intent.getStringArrayListExtra("POIs") != null) {
            List<String> stringIds = intent.getStringArrayListExtra("POIs");
            for (String id : stringIds) {
                poiIds.add(Integer.valueOf(id));
            }
        }
        poiName = intent.getStringExtra("PoiName");
        poiAddress = intent.getStringExtra("PoiAddress");

        initializeViews();

        // Must come after initializeViews, since it needs mViewPager and its adapter to be in
        // place.
        moveToCurrentDay();
    }

    private void initializeViews() {
        TextView stationName = (TextView) findViewById(R.id.station_name);
        stationName.setText(poiName);

        TextView stationAddress = (TextView) findViewById(R.id.station_address);
        stationAddress.setText(poiAddress);

        View closeButton = findViewById(R.id.close_button);
        closeButton.setOnClickListener(view -> onBackPressed());

        mViewPager = (ViewPager) findViewById(R.id.availability_viewpager);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.availability_tablayout);

        mViewPager.setAdapter(new AvailabilityPagerAdapter());
        tabLayout.setupWithViewPager(mViewPager);
    }

    private void moveToCurrentDay() {
        Date now = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(now);
        // Example: on a Wednesday DAY_OF_WEEK is 4, so the pager opens at page 3.
        int currentDayIndex = calendar.get(Calendar.DAY_OF_WEEK) + CALENDAR_WEEK_OFFSET;

        mViewPager.setCurrentItem(currentDayIndex);
    }

    /**
     * Provides seven pages, with Sunday at position 0. A chart that loads is kept in mCharts under
     * its position, so a page rebuilt after being destroyed shows it again without a new request.
     */
    class AvailabilityPagerAdapter extends PagerAdapter {

        private CAFChart[] mCharts = new CAFChart[DAYS_IN_WEEK];

        private AvailabilityPagerAdapter() {
        }

        @Override
        public int getCount() {
            return DAYS_IN_WEEK;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the inflated layout itself as the page key, so the key
            // matches only its own view.
            return view.equals(object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ConstraintLayout chartLayout = (ConstraintLayout)
                    LayoutInflater.from(container.getContext()).inflate(R.layout.availability_chart_viewholder, container, false);

            ViewHolder viewHolder = new ViewHolder(chartLayout);

            Locale locale = Locale.getDefault();
            // Position 0 maps to ISO day 7, which is Sunday, and 1 to 6 map straight to Monday
            // through Saturday, matching the index from moveToCurrentDay.
            int dayNumber = position == 0 ? DAYS_IN_WEEK : position;
            String day = DayOfWeek.of(dayNumber).getDisplayName(TextStyle.FULL, locale).toLowerCase(locale);
            // Lowercases the name and then capitalizes only its first letter, so every locale gets
            // the same style, for example "lundi" becomes "Lundi".
            day = day.substring(0, 1).toUpperCase(locale) + day.substring(1);
            viewHolder.dayOfWeek.setText(day);

            loadChartImage(position, viewHolder);

            container.addView(chartLayout);
            return chartLayout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        private void loadChartImage(int position, ViewHolder viewHolder) {
            // A null slot means no chart has loaded for this day yet. Failed requests are never
            // cached, so they are retried when the page is rebuilt.
            CAFChart chart = mCharts[position];
            if (chart != null) {
                viewHolder.progressBar.setVisibility(View.GONE);
                viewHolder.chartImage.setImageBitmap(decodeImageBase64(chart.getImage()));
            } else {
                fetchCAFChart(position, viewHolder);
            }
        }

        private void fetchCAFChart(int position, ViewHolder viewHolder) {
            int width = (int) getResources().getDimension(R.dimen.caf_chart_width);
            int height = (int) getResources().getDimension(R.dimen.caf_chart_height);
            // The page position doubles as the day index in the request. Width and height come
            // from dimension resources in pixels, and the callbacks run on the main thread so they
            // can touch views.
            RestClient.getApiService()
                    .getCAFChart(poiIds, position, width, height)
                    .timeout(REQUEST_TIMEOUT, TimeUnit.SECONDS)
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((CAFChartResponse cafChartResponse) -> {
                                // A response without data or chart counts as an error, just like a
                                // thrown error or a timeout.
                                if (cafChartResponse.getData() != null && cafChartResponse.getData().getChart() != null) {
                                    CAFChart chart = cafChartResponse.getData().getChart();
                                    if (chart != null) {
                                        mCharts[position] = chart;
                                        viewHolder.progressBar.setVisibility(View.GONE);
                                        viewHolder.chartImage.setImageBitmap(decodeImageBase64(chart.getImage()));
                                    }
                                } else {
                                    showError(viewHolder);
                                }
                            }
                            , throwable -> showError(viewHolder)
                    );
        }

        private void showError(ViewHolder viewHolder) {
            viewHolder.progressBar.setVisibility(View.GONE);
            viewHolder.errorMessage.setVisibility(View.VISIBLE);
        }

        /**
         * Decodes the Base64 image text to bytes and then to a Bitmap. BitmapFactory returns null
         * when the bytes are not an image.
         */
        private Bitmap decodeImageBase64(String encodedImage) {
            byte[] decodedString = Base64.decode(encodedImage, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        }

        class ViewHolder {
            ImageView chartImage;
            ProgressBar progressBar;
            TextView dayOfWeek;
            TextView errorMessage;

            ViewHolder(ViewGroup layout) {
                chartImage = (ImageView) layout.findViewById(R.id.chart_holder);
                progressBar = (ProgressBar) layout.findViewById(R.id.chart_progressBar);
                dayOfWeek = (TextView) layout.findViewById(R.id.chart_day);
                errorMessage = (TextView) layout.findViewById(R.id.chart_error);
            }
        }
    }
}
