/*
 * Hosts the charging map behind a launch overlay that stays up until the local database state is
 * known. onStart asks the data manager for the remote last-modified date, onResume registers on
 * the event bus and stamps mStartTime, and checkDBCreation handles the first DBInstallationEvent
 * by unregistering, setting mDBInstalled, creating or reusing the map fragment and fading the
 * overlay out. A fresh install keeps the overlay up for at least SPLASH_TIME_OUT. Back presses,
 * some activity results and permission results go to mCurrentFragment, which is cast to
 * ChargeNowMapFragment throughout. mDBInstalled survives recreation through the saved instance
 * state.
 */
package com.torvatec.chargenow.ui.activity;

import android.Manifest;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.torvatec.chargenow.ChargeNowApp;
import com.torvatec.chargenow.R;
import com.torvatec.chargenow.datalayer.eventbus.EventBus;
import com.torvatec.chargenow.datalayer.events.DBInstallationEvent;
import com.torvatec.chargenow.datalayer.utils.NetworkUtils;
import com.torvatec.chargenow.ui.fragment.ChargeNowMapFragment;
import com.torvatec.chargenow.util.Constants;
import com.torvatec.chargenow.validators.PermissionValidator;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.maps.GoogleMap;
import com.squareup.otto.Subscribe;

import net.hockeyapp.android.UpdateManager;

public class HomeActivity extends AppCompatActivity {

    private static final float TOOLBAR_OPACITY = 0.7f;
    /**
     * Minimum time in milliseconds, counted from the latest onResume, that the overlay stays up
     * after a fresh database install.
     */
    private static final int SPLASH_TIME_OUT = 3000;
    /**
     * Bundle key for the saved mDBInstalled flag.
     */
    private static final String CURRENT_DB_INSTALLED_KEY = "current-fragment-key";
    private static final String CURRENT_FRAGMENT_KEY = "current-db-installed-key";
    /**
     * Can be null, in which case checkForUpdates registers nothing.
     */
    private final String mAppId = NetworkUtils.getHockeyAppId();
    /**
     * Tracks bus registration so onResume does not register twice and onDestroy only unregisters
     * when registered.
     */
    private boolean isRegistered;
    private Fragment mCurrentFragment;
    private boolean mDBInstalled;
    /**
     * Reset on every resume; afterDBCreation measures the splash time from it.
     */
    private long mStartTime;
    private RelativeLayout launchView;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setStatusBarColor exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.icon_border_inactive));
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        getWindow().setBackgroundDrawable(null);
        init();
        // On recreation, super.onCreate has already restored the fragment back stack, so the
        // existing map fragment can be found again instead of added twice.
        if (savedInstanceState != null) {
            initMapFragmentFromBackStack();
            mDBInstalled = savedInstanceState.getBoolean(CURRENT_DB_INSTALLED_KEY);
        }
        // The overlay is shown on every creation, recreation included, and is removed only through
        // hideLaunchScreen.
        findViewById(R.id.launch).setVisibility(View.VISIBLE);
    }

    /**
     * Gives the toolbar and floating buttons their launch look: translucent toolbar, inactive tint
     * and no click listeners on the location button or the menu button.
     */
    private void init() {
        launchView = (RelativeLayout) findViewById(R.id.launch);
        LinearLayout bottomToolbar = (LinearLayout) findViewById(R.id.bottom_toolbar);
        bottomToolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.launch_toolbar));
        bottomToolbar.findViewById(R.id.search).setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent));
        bottomToolbar.findViewById(R.id.list_poi).setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent));
        bottomToolbar.findViewById(R.id.map_filter).setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent));
        bottomToolbar.findViewById(R.id.more).setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent));
        bottomToolbar.setAlpha(TOOLBAR_OPACITY);

        Drawable locationImage = ContextCompat.getDrawable(this, R.drawable.location);
        DrawableCompat.setTint(DrawableCompat.wrap(locationImage), ContextCompat.getColor(this, R.color.icon_border_inactive));
        FloatingActionButton fabLocation = (FloatingActionButton) findViewById(R.id.location_fab);
        fabLocation.setImageDrawable(locationImage);
        fabLocation.setOnClickListener(null);

        Drawable expandImage = ContextCompat.getDrawable(this, R.drawable.expand);
        DrawableCompat.setTint(DrawableCompat.wrap(expandImage), ContextCompat.getColor(this, R.color.icon_border_inactive));
        FloatingActionMenu famExpand = (FloatingActionMenu) findViewById(R.id.expand_fab);
        famExpand.getMenuIconView().setImageDrawable(expandImage);
        famExpand.setOnMenuButtonClickListener(null);

        registerUserLoginState();
    }

    private void registerUserLoginState() {
        // A stored token counts as logged in; checkDBCreation repeats this check when the event
        // arrives.
        boolean loggedIn = ChargeNowApp.getDataManager().getTokenManager().getToken() != null;
        ChargeNowApp.getChargingAccountManager().setUserLoggedIn(loggedIn);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        if (mCurrentFragment != null) {
            savedInstanceState.putString(CURRENT_FRAGMENT_KEY, mCurrentFragment.getTag());
        }
        savedInstanceState.putBoolean(CURRENT_DB_INSTALLED_KEY, mDBInstalled);
        super.onSaveInstanceState(savedInstanceState);
    }

    private void loadFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The class name serves as both the fragment tag and the back-stack entry name, which
        // initMapFragmentFromBackStack relies on to find the fragment by its entry name.
        ft.replace(R.id.content, mCurrentFragment, mCurrentFragment.getClass().getName());
        ft.addToBackStack(mCurrentFragment.getClass().getName());
        // Allowing state loss keeps the commit from throwing if it runs after onSaveInstanceState,
        // at the cost of the transaction being dropped in that case.
        ft.commitAllowingStateLoss();
    }

    private void initMapFragmentFromBackStack() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            // Entry 0 is the oldest back-stack entry, and its name is the map fragment's tag set
            // in loadFragment.
            String fragmentTag = fragmentManager.getBackStackEntryAt(0).getName();
            mCurrentFragment = getSupportFragmentManager().findFragmentByTag(fragmentTag);
        } else {
            initMapFragment();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        NetworkUtils.setCurrentUrl("com.chargenow.client");
        SharedPreferences contentPrefs = getSharedPreferences("LastDateDB", MODE_PRIVATE);
        // Uses the same LastDateDB preferences that checkDBCreation later reads the stored date
        // from.
        ChargeNowApp.getDataManager().getRemoteLastModifiedDate(ChargeNowApp.getContext(), contentPrefs);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the UpdateManager.register call in checkForUpdates.
        UpdateManager.unregister();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!isRegistered) {
            EventBus.getInstance().register(this);
            isRegistered = true;
        }
        // Because the stamp is renewed on each resume, the splash minimum is measured from the
        // most recent resume, not from creation.
        mStartTime = System.currentTimeMillis();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Destroyed before the first event arrived: leaves the bus, so the event cannot reach it.
        if (isRegistered) {
            EventBus.getInstance().unregister(this);
            isRegistered = false;
        }
    }

    /**
     * A new fragment is only loaded here, and the overlay is left for the caller to hide. An
     * existing one, such as one restored from the back stack, hides the overlay at once.
     */
    private void initMapFragment() {
        if (mCurrentFragment == null) {
            mCurrentFragment = new ChargeNowMapFragment();
            ((ChargeNowMapFragment) mCurrentFragment).setMapType(GoogleMap.MAP_TYPE_NORMAL);
            loadFragment();
        } else {
            hideLaunchScreen();
        }
    }

    private void checkForUpdates() {
        if (mAppId != null) {
            UpdateManager.register(this, mAppId);
        }
    }

    @Override
    public void onBackPressed() {
        if (mCurrentFragment != null) {
            // A true result means the panel was already hidden, so back closes the activity;
            // otherwise the press only changes the panel. With no fragment, back does nothing.
            boolean panelHidden = ((ChargeNowMapFragment) mCurrentFragment).changePanelState();
            if (panelHidden) {
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Login and location results are passed to the map fragment, request code 1 closes the
        // activity only for the result code checked below, and any other request code hides the
        // launch overlay.
        switch (requestCode) {
            case 1:
                if (resultCode == -522) {
                    finish();
                }
                break;
            case Constants.LOGIN_REQUEST:
            case Constants.LOCATION_REQUEST_CODE:
                if (mCurrentFragment != null) {
                    mCurrentFragment.onActivityResult(requestCode, resultCode, data);
                }
                break;
            default:
                hideLaunchScreen();
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void resetMap() {
        ChargeNowMapFragment mapFragment = ((ChargeNowMapFragment) mCurrentFragment);
        mapFragment.resetFirstLoad();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // An empty grantResults array counts as denied.
        boolean permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

        switch (requestCode) {
            case PermissionValidator.LOCATION_PERMISSION:
                evaluateLocationPermission(permissionGranted);
                break;
            case PermissionValidator.CALL_PERMISSION:
                PermissionValidator.onCallRequestPermissionResult(permissionGranted, this);
                break;
            case PermissionValidator.LOCATION_PERMISSION_AUTOCOMPLETE:
                // Runs whether or not the permission was granted.
                resetMap();
                break;
            default:
                Log.e("HomeActivity", "Permission not recognized");
                break;

        }
    }

    private void evaluateLocationPermission(boolean permissionGranted) {
        if (permissionGranted) {
            PermissionValidator.resetLocationAlreadyRequested(this);
            ((ChargeNowMapFragment) mCurrentFragment).startLocationUpdatesWithPermission(true);
        } else {
            // From API 23, a denial for which no rationale should be shown is treated as a
            // permanent refusal and stored as "never". Below API 23, and on other denials, only
            // "already requested" is stored. In both cases the map drops location and zooms to the
            // account's country.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                PermissionValidator.setLocationPermissionNever(this);
                ((ChargeNowMapFragment) mCurrentFragment).setNoLocationService();
                ((ChargeNowMapFragment) mCurrentFragment).zoomToAccountCountry();
            } else {
                PermissionValidator.setLocationAlreadyRequested(this);
                ((ChargeNowMapFragment) mCurrentFragment).setNoLocationService();
                ((ChargeNowMapFragment) mCurrentFragment).zoomToAccountCountry();
            }
        }
    }

    /**
     * Called when a database installation event is posted on the event bus.
     */
    @Subscribe
    public void checkDBCreation(DBInstallationEvent event) {
        // Unregistering first means only one event is handled per registration; clearing the flag
        // lets the next onResume register again and keeps onDestroy from unregistering twice.
        EventBus.getInstance().unregister(this);
        isRegistered = false;
        if (ChargeNowApp.getDataManager().getTokenManager().getToken() != null) {
            ChargeNowApp.getChargingAccountManager().setUserLoggedIn(true);
        }
        // A fresh install goes through afterDBCreation so the overlay keeps its minimum time;
        // otherwise it is hidden straight away.
        if (event.wasInstalled()) {
            mDBInstalled = true;
            afterDBCreation();
            initMapFragment();
        } else {
            // if the stored date is not null or "" the database is already installed
            SharedPreferences contentPrefs = getSharedPreferences("LastDateDB", MODE_PRIVATE);
            String lastModifiedDateInPreferences = contentPrefs.getString("LastDateDB", null);
            // Both null and an empty string count as "no stored date", which leaves mDBInstalled
            // unchanged.
            if (lastModifiedDateInPreferences != null && !"".equals(lastModifiedDateInPreferences)) {
                mDBInstalled = true;
            }

            initMapFragment();
            hideLaunchScreen();
        }
    }

    /**
     * Hides the launch screen once the database is ready,
     * keeping it visible for at least the splash time.
     */
    public void afterDBCreation() {
        // For example, an event 1200 ms after resume gives elapsed 1200 < 3000, so the overlay is
        // hidden after the remaining 1800 ms; at 3500 ms it is hidden at once.
        long elapsed = System.currentTimeMillis() - mStartTime;
        if (elapsed < SPLASH_TIME_OUT) {
            long remaining = SPLASH_TIME_OUT - elapsed;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideLaunchScreen();
                }
            }, remaining);
        } else {
            hideLaunchScreen();
        }
    }

    public void hideLaunchScreen() {
        // Once onAnimationEnd has set the overlay to GONE, further calls do nothing.
        if (launchView != null && launchView.getVisibility() == View.VISIBLE) {
            Animation fadeOut = AnimationUtils.loadAnimation(HomeActivity.this, android.R.anim.fade_out);
            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    animation.setDuration(900);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Setting GONE after the fade removes the overlay from layout and drawing; the
                    // fade alone only changes how it is drawn.
                    launchView.setVisibility(View.GONE);
                }
            });
            launchView.startAnimation(fadeOut);
            fadeStatusBarColor();
        }
    }

    public void fadeStatusBarColor() {
        // ValueAnimator.ofArgb and setStatusBarColor both need API 21.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        // Animates the status bar from the launch color set in onCreate to the map screen's dark
        // blue over 400 ms.
        ValueAnimator colorAnimation = ValueAnimator.ofArgb(ContextCompat.getColor(this, R.color.icon_border_inactive), ContextCompat.getColor(this, R.color.charge_now_dark_blue));
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            @TargetApi(21)
            public void onAnimationUpdate(ValueAnimator animator) {
                getWindow().setStatusBarColor((Integer) animator.getAnimatedValue());

            }

        });
        colorAnimation.setDuration(400);
        colorAnimation.start();
    }

    /**
     * Returns the flag set in checkDBCreation or restored in onCreate; it stays false until one of
     * them sets it.
     */
    public boolean isDBInstalled() {
        return mDBInstalled;
    }
}
