/*
 * Lets the user pick a location and radius for a Scope on a Gaode (AMap) map, then hands the
 * edited Scope back to the calling activity as its result. The Scope comes from the launching
 * intent. The map opens on the scope's stored location, or on a one-shot device fix when the scope
 * has none. Place searches run as Gaode POI searches, and each user's search history is loaded
 * from SQLite and written back there. On save, the map center and half the visible width become
 * the location and radius; an address is then looked up by Gaode reverse geocoding, falling back
 * to the platform Geocoder, and returnWithAddress writes everything into the Scope and finishes.
 * mSearchLatLng and mSearchRadius carry the chosen point from the geocode request to its
 * asynchronous callback.
 */
package com.jalnotix.android.activity.scope;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.overlay.PoiOverlay;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeAddress;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.AsyncAppCompatWithTransitionActivity;
import com.jalnotix.android.activity.main.MainSearchHistoryCursorAdapter;
import com.jalnotix.android.activity.mapSearch.PlaceProvider;
import com.jalnotix.android.gaode.util.ToastUtil;
import com.jalnotix.android.object.SearchHistoryItem;
import com.jalnotix.android.sqlite.helper.DatabaseHelper;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.shared.dto.Scope;
import com.jalnotix.shared.dto.User;
import com.jalnotix.utils.ScopeUtils;
import com.jalnotix.utils.ScreenSize;
import com.jalnotix.utils.SphericalUtil;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

public class ScopeMineAdjustGaodeMapLocationActivity extends AsyncAppCompatWithTransitionActivity implements GeocodeSearch.OnGeocodeSearchListener, LocationSource, AMap.OnMapLoadedListener, AMapLocationListener, AMap.OnMarkerClickListener,
		AMap.InfoWindowAdapter, PoiSearch.OnPoiSearchListener
{
	private static final String TAG = ScopeMineAdjustGaodeMapLocationActivity.class.getSimpleName();
	/**
	 * Radius in meters used to frame the map on the scope's location when the scope carries no
	 * radius of its own.
	 */
	private static final double SCOPE_RADIUS = 1000.0;
	/**
	 * Largest radius in meters that saving accepts; a wider view shows a toast and zooms the map
	 * back inside this limit instead of saving.
	 */
	private static final double MAX_RADIUS = 10000.0;
	private SharedPreferences mPrefs;
	private SharedPreferences.Editor mEditor;
	private SearchView mSearchView;
	private String mSearchString;
	private String mSearchStringOld;
	private Toolbar mToolbar;
	private ImageView mEventMyLocation;
	private ImageView mEventZoomOut;
	private TextView mEventClearLocation;
	private MenuItem mEventSearchMenuItem;
	private TextView mSave;


	/**
	 * The save button ignores taps while this is true.
	 */
	private boolean mIsGettingLocation = false;
	private Scope mScope;
	/**
	 * Only a default; onCreate overwrites it from the "ScopeLocationOperationType" extra, which
	 * leaves null if the extra is absent.
	 */
	private ScopeLocationOperationType mLocationOperationType = ScopeLocationOperationType.CREATE;

	// gaode map
	private PoiSearch.Query mPoiQuery;// form input 
	private ProgressDialog progDialog = null;// progress
	private GeocodeSearch mGeoCoder = null;
	private AMapLocationClient mLocationClient;
	private AMapLocationClientOption mLocationOption;
	private AMap mAMap;
	private MapView mAMapView = null;

	private PantoOperations pantoOperations;

	/**
	 * Listener handed in by the map through activate. It is non-null only between activate and
	 * deactivate, and onLocationChanged ignores fixes while it is null.
	 */
	private OnLocationChangedListener mLocationListener;
	/**
	 * Last successful device fix. The my-location and zoom-out buttons do nothing until this is
	 * set.
	 */
	private Location mCurrentLocation;

	private UiSettings mUiSettings;
	private DisplayImageOptions options;
	private ImageLoader imageLoader;

	private AMap.OnMarkerClickListener mMarkerListener;
	private Hashtable<String, String> markers;
	/**
	 * Point of the pending reverse geocode, stored by getGaodeLocationAddress so that
	 * onRegeocodeSearched and the GetAddressTask fallback can pass it on to returnWithAddress.
	 */
	private LatLng mSearchLatLng;
	/**
	 * Radius paired with mSearchLatLng; 5000 is only the starting value, replaced on each save
	 * attempt.
	 */
	private double mSearchRadius = 5000;

	private PoiSearch mPoiSearch = null;

	private ScreenSize mScreenSize;

	private MainSearchHistoryCursorAdapter mSearchHistoryCursorAdapter;
	/**
	 * Search history strings of the current user. They feed the suggestion cursor and are indexed
	 * by suggestion position, and onPause writes them back. This stays null when no user or
	 * history is loaded.
	 */
	private List<String> items;

	/**
	 * Builds the screen: reads the Scope extras, loads history before the search view so its
	 * adapter can be attached, wires the search view and buttons, and initializes the map after
	 * the MapView has received onCreate.
	 */
	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mScreenSize = new ScreenSize(this);

		setContentView(R.layout.scope_mine_adjust_gaode_map_location_activity_layout);

		Intent intent = getIntent();
		// saveLocation, onLocationChanged and other methods read mScope, so the caller is expected
		// to supply the "Scope" extra.
		mScope 						= (Scope) intent.getSerializableExtra("Scope");
		mLocationOperationType 		= (ScopeLocationOperationType) intent.getSerializableExtra("ScopeLocationOperationType");

		try
		{
			// Any failure leaves pantoOperations null; in the shown code it is read only inside
			// FetchCurrentUserTask, which catches exceptions.
			pantoOperations = getApplicationContext().getConnectionRepository().findPrimaryConnection(PantoOperations.class).getApi();
		} catch (Exception e)
		{

		}

		// Must run before the search view is configured, because the suggestions adapter it
		// creates is attached further down.
		loadHistory();

		mToolbar = (Toolbar)findViewById(R.id.toolbar);

		mAMapView 					= (MapView) findViewById(R.id.amapview);
		mEventMyLocation 			= (ImageView)findViewById(R.id.event_my_location);
		mEventZoomOut				= (ImageView)findViewById(R.id.event_zoom_out);
		mEventClearLocation			= (TextView)findViewById(R.id.event_clear_location);
		mSave						= (TextView)findViewById(R.id.event_save_location);

		setSupportActionBar(mToolbar);

		// The navigation icon is removed and replaced by a custom toolbar layout that contains the
		// search view.
		mToolbar.setNavigationIcon(null);
		View toolbarCustomView = getLayoutInflater().inflate(R.layout.main_toolbar_custom_layout, null);
		mToolbar.addView(toolbarCustomView);

		mPrefs = getSharedPreferences("com.jalnotix.android.location.SHARED_PREFERENCES", Context.MODE_PRIVATE);
		mEditor = mPrefs.edit();

		mSearchView = (SearchView) toolbarCustomView.findViewById(R.id.main_searchView);

		// Iconified by default but expanded right away, without focus, so the field shows while
		// the keyboard stays closed.
		mSearchView.setIconifiedByDefault(true);
		mSearchView.setIconified(false);
		mSearchView.clearFocus();
		mSearchView.setQueryHint(getString(R.string.map_search_activity_search_hint));

		EditText editTextView = (EditText) mSearchView.findViewById(R.id.search_src_text);
		try {
			// Reflection sets TextView's private cursor drawable so the search field uses
			// cursor_red; if the field is missing or inaccessible, the exception is only printed
			// and the default cursor stays.
			Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
			mCursorDrawableRes.setAccessible(true);
			mCursorDrawableRes.set(editTextView, R.drawable.cursor_red);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The text field is looked up by resource name, and threshold 0 makes suggestions appear
		// before any character is typed.
		int autoCompletetextViewID = getResources().getIdentifier("search_src_text", "id", getPackageName());
		AutoCompleteTextView searchAutoCompleteTextView = (AutoCompleteTextView) mSearchView.findViewById(autoCompletetextViewID);
		if(searchAutoCompleteTextView != null)
		{
			searchAutoCompleteTextView.setThreshold(0);
		}

		// The adapter is null when no user is known or the API level is below 11, and then no
		// suggestions are shown.
		if(mSearchHistoryCursorAdapter != null)
			mSearchView.setSuggestionsAdapter(mSearchHistoryCursorAdapter);
		mSearchView.setOnSuggestionListener(new android.support.v7.widget.SearchView.OnSuggestionListener() {
			@Override
			public boolean onSuggestionSelect(int position) {
				// The position indexes items, whose order matches the cursor rows built by
				// getSearchCursor.
				doSearchFromSuggestion(items.get(position));
				return true;
			}

			@Override
			public boolean onSuggestionClick(int position) {
				doSearchFromSuggestion(items.get(position));
				return true;
			}
		});

		mSearchView.setOnCloseListener(new SearchView.OnCloseListener()
		{
			@Override
			public boolean onClose()
			{
				// Closing is consumed only when the query is empty: focus is cleared and true is
				// returned so the view stays open; otherwise the SearchView's default close
				// handling runs.
				boolean returnResult = false;
				String queryString = mSearchView.getQuery().toString();
				if(queryString.isEmpty())
				{
					mSearchView.clearFocus();
					returnResult = true;
				}
				return returnResult;
			}
		});
		mSearchView.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				// Losing focus also hides the soft keyboard, whatever caused the focus change.
				if ( !hasFocus)
				{
					v.clearFocus();
					ScopeUtils.hideKeyboard(ScopeMineAdjustGaodeMapLocationActivity.this);
				}
			}
		});
		mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
		{
			@Override
			public boolean onQueryTextChange(String newText)
			{
				// Emptying the field resets mSearchString; returning false leaves suggestion
				// handling to the SearchView.
				if(newText.isEmpty())
				{
					mSearchString = "";
				}
				return false;
			}

			@Override
			public boolean onQueryTextSubmit(final String query)
			{
				mSearchView.clearFocus();
				ScopeUtils.hideKeyboard(ScopeMineAdjustGaodeMapLocationActivity.this);
				// The previous query is kept in mSearchStringOld before the trimmed new one
				// replaces it.
				mSearchStringOld = mSearchString;
				mSearchString = query.trim();
				// The search runs 200 ms later, after focus is cleared and the keyboard is hidden.
				// The runnable reads mSearchString when it runs, so a newer submit within the
				// delay makes both runs use the newer text.
				mSearchView.postDelayed(new Runnable()
				{
					@Override public void run()
					{
						doSearch(mSearchString);
						// Only queries typed and submitted go into history; searches started from
						// a suggestion are not added again.
						addSearchHistory(mSearchString);
					}
				}, 200);
				return false;
			}
		});

		mEventMyLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getLocation(null);
			}
		});

		mEventZoomOut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getLocationZoomOut();
			}
		});

		mEventClearLocation.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view)
			{
				clearLocation();
			}
		});

		mSave.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view)
			{
				if( ! mIsGettingLocation)
				{
					saveLocation();
				}
			}
		});

		// The MapView must receive onCreate before initGaodeMap calls getMap.
		mAMapView.onCreate(savedInstanceState);// map
		initGaodeMap();

		// showDialog uses this dialog without a null check, while dismissDialog checks for null.
		progDialog = new ProgressDialog(this);
	}

	/**
	 * Replaces the stored intent so processExtraData reads the new one. If the search menu item
	 * exists, it is expanded, or collapsed when expanding returns false.
	 */
	@Override protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		setIntent(intent);
		if(mEventSearchMenuItem != null)
		{
			if(MenuItemCompat.expandActionView(mEventSearchMenuItem))
			{
				// Do nothing
			}
			else
			{
				if(MenuItemCompat.collapseActionView(mEventSearchMenuItem))
				{
					// Do nothing
				}
			}
		}
		processExtraData();
	}

	private void processExtraData()
	{
		Intent intent = getIntent();
		handleIntent(intent);
	}

	/**
	 * A SEARCH action runs doSearch with the "query" extra, and a VIEW action passes
	 * "intent_extra_data_key" to getPlace. Other actions and a null action are ignored.
	 */
	private void handleIntent(Intent intent)
	{
		if (intent.getAction() != null && "android.intent.action.SEARCH".equals(intent.getAction()))
		{
			String query = intent.getStringExtra("query");
			doSearch(query);
		}
		else if(intent.getAction() != null && intent.getAction().equals("android.intent.action.VIEW"))
		{
			getPlace(intent.getStringExtra("intent_extra_data_key"));
		}
	}

	@Override public void onBackPressed()
	{
		super.onBackPressed();
	}

	//region nav and options menu
	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean returnResult = false;
		switch(item.getItemId())
		{
			case android.R.id.home:
				onBackPressed();
				returnResult = true;
				break;
			default:
				returnResult = super.onOptionsItemSelected(item);
		}
		return returnResult;
	}

	/**
	 * Saves only when the view differs from the stored scope; otherwise it just goes back without
	 * a result. For example, a visible width of 4000 m gives a radius of 2000 m and starts a
	 * reverse geocode, which ends in returnWithAddress. A width of 24000 m gives a radius of 12000
	 * m, which is over MAX_RADIUS, so a toast shows and the map zooms to a 9900 m radius so that
	 * the next save passes.
	 */
	private void saveLocation()
	{
		boolean isUpdateLocation = false;
		try
		{
			if(mAMap != null
					&& mAMap.getCameraPosition() != null)
			{
				LatLng currentMapLocation = mAMap.getCameraPosition().target;
				float currentMapRadius = (float)getGaodeMapVisiableDistance(mAMap) / 2;
				if(mScope.getLocation() == null)
				{
					isUpdateLocation = true;
				}
				else
				{
					LatLng currentScopeLocation = new LatLng(mScope.getLocation().getLatitude(), mScope.getLocation().getLongitude());
					// The stored radius is compared exactly with the float map radius, so any zoom
					// change, however small, counts as a change.
					if(mScope.getRadius() == null
							|| (mScope.getRadius() != null && mScope.getRadius() != currentMapRadius)
							|| hasLocationChanged(currentScopeLocation, currentMapLocation))
					{
						isUpdateLocation = true;
					}
				}

				if(isUpdateLocation)
				{
					Location currentLocation = new Location("new location");
					currentLocation.setLatitude(currentMapLocation.latitude);
					currentLocation.setLongitude(currentMapLocation.longitude);
					currentLocation.setTime(new Date().getTime());
					if(currentMapRadius > MAX_RADIUS)
					{
						ScopeUtils.toast(getResources().getString(R.string.event_create_activity_maximum_radius_msg), getBaseContext());
						animateToMeters(currentMapLocation, MAX_RADIUS - 100);
					}
					else
					{
						getGaodeLocationAddress(currentMapLocation, currentMapRadius);
					}
				}
				else
				{
					// Nothing changed, so the activity goes back without setting a result.
					super.onBackPressed();
				}
			}
			else
			{
				super.onBackPressed();
			}
		}
		catch(Exception ex)
		{
			// Any exception during the check also just goes back, with no result set.
			super.onBackPressed();
		}
	}
	//endregion

	//region maps
	private void initGaodeMap()
	{
		// The map is fetched once, and setup runs only on that first fetch.
		if (mAMap == null)
		{
			mAMap = mAMapView.getMap();
			setupGaodeMap();
		}
	}

	private void setupGaodeMap()
	{
		if (mAMap != null)
		{
			// The activity is the map's location source; setMyLocationEnabled(true) below makes
			// the map call activate, which starts a one-shot fix.
			mAMap.setLocationSource(this);// 设置定位监听
			mAMap.setOnMapLoadedListener(this);
			mAMap.setOnMarkerClickListener(this);
			mUiSettings = mAMap.getUiSettings();
			mUiSettings.setRotateGesturesEnabled(false);
			mUiSettings.setTiltGesturesEnabled(false);
			mUiSettings.setZoomControlsEnabled(false);
			mUiSettings.setCompassEnabled(false);

			mAMap.getUiSettings().setMyLocationButtonEnabled(false);// 设置默认定位按钮是否显示
			mAMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
			// 设置定位的类型为定位模式 ，可以由定位、跟随或地图根据面向方向旋转几种
			mAMap.setMyLocationType(1);

			// Info windows are drawn by getInfoWindow and render.
			mAMap.setInfoWindowAdapter(this);

			// Reverse-geocode results arrive in onRegeocodeSearched.
			mGeoCoder = new GeocodeSearch(this);
			mGeoCoder.setOnGeocodeSearchListener(this);


		}
	}

	/**
	 * Runs a Gaode POI keyword search for the query; results arrive in onPoiSearched.
	 */
	private void doSearch(String query)
	{
		Bundle appData = new Bundle();
		appData.putString("query", query);
		getGaodeAddressLatLng(query);
	}

	private void getPlace(String reference)
	{
		Bundle appData = new Bundle();
		appData.putString("query", reference);
	}

	/**
	 * Id 0 queries PlaceProvider's search URI and id 1 its details URI, each with the "query"
	 * argument as the only selection argument; any other id returns null.
	 */
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		CursorLoader cLoader = null;
		if(id == 0)
			cLoader = new CursorLoader(getBaseContext(), PlaceProvider.SEARCH_URI, null, null, new String[]{ args.getString("query") }, null);
		else if(id == 1)
			cLoader = new CursorLoader(getBaseContext(), PlaceProvider.DETAILS_URI, null, null, new String[]{ args.getString("query") }, null);
		return cLoader;
	}

	public void onLoadFinished(Loader<Cursor> arg0, Cursor c)
	{

	}

	public void onLoaderReset(Loader<Cursor> arg0)
	{

	}

	/**
	 * The dialog is dismissed first. A formatted address returns at once with the stored point and
	 * radius. A missing address or an error code falls back to the platform Geocoder with the same
	 * values, and that path also ends in returnWithAddress, so every outcome finishes the
	 * activity.
	 */
	@Override public void onRegeocodeSearched(RegeocodeResult result, int rCode)
	{
		dismissDialog();// 隐藏对话框
		if (rCode == AMapException.CODE_AMAP_SUCCESS)
		{
			if (result != null && result.getRegeocodeAddress() != null
					&& result.getRegeocodeAddress().getFormatAddress() != null)
			{
				String addressName = result.getRegeocodeAddress().getFormatAddress();
				returnWithAddress(addressName, mSearchLatLng, mSearchRadius);
			}
			else
			{
				getLocationAddress(mSearchLatLng, mSearchRadius, getBaseContext());
			}
		}
		else
		{
			getLocationAddress(mSearchLatLng, mSearchRadius, getBaseContext());
		}
	}

	/**
	 * Uses only the first address of a successful geocode and moves the map there. An empty list
	 * shows a no-result toast, and an error code shows the error toast.
	 */
	@Override public void onGeocodeSearched(GeocodeResult result, int rCode)
	{
		dismissDialog();// 隐藏对话框
		if (rCode == AMapException.CODE_AMAP_SUCCESS)
		{
			if (result != null && result.getGeocodeAddressList() != null
					&& result.getGeocodeAddressList().size() > 0)
			{
				GeocodeAddress address = result.getGeocodeAddressList().get(0);
				if(address != null && address.getLatLonPoint() != null)
				{
					LatLng searchLatLng = new LatLng(address.getLatLonPoint().getLatitude(),
							address.getLatLonPoint().getLongitude());
					showSearchLocationOnMap(searchLatLng);
				}
			}
			else
			{
				ToastUtil.show(ScopeMineAdjustGaodeMapLocationActivity.this, R.string.gaode_lbs_map_no_result);
			}
		}
		else
		{
			ToastUtil.showerror(ScopeMineAdjustGaodeMapLocationActivity.this, rCode);
		}
	}

	/**
	 * A fix is handled only while the map's listener is set. On success it is stored in the user's
	 * shared preference and in mCurrentLocation, a marker is added, and the map centers on the
	 * device if the scope has no location, or on the scope otherwise. A failure shows the error
	 * code and text. deactivate always runs at the end, so each activation yields at most one fix.
	 */
	@Override public void onLocationChanged(AMapLocation aLocation)
	{

		if (mLocationListener != null && aLocation != null)
		{

			if (aLocation != null
					&& aLocation.getErrorCode() == AMapLocation.LOCATION_SUCCESS)
			{

				Location currentLocation = ScopeUtils.gaodeLocationToAndroidLocation(aLocation);
				if(currentLocation != null)
				{
					if(mScopeUserSharedPreference != null)
					{
						mScopeUserSharedPreference.setLocation(currentLocation, new Date());
					}
					mCurrentLocation = currentLocation;
					addMyLocationMarker(mCurrentLocation);
					if(mScope.getLocation() == null)
					{
						centerMapOnMyLocation(currentLocation);
					}
					else
					{
						centerMapOnScopeLocation();
					}
				}

			}
			else
			{
				String errText = "定位失败," + aLocation.getErrorCode() + ": " + aLocation.getErrorInfo();
				ScopeUtils.toast(errText, getBaseContext());
			}
		}
		this.deactivate();
	}

	@Override public void onMapLoaded()
	{

	}

	/**
	 * Tapping any marker finishes the activity without setting a result; returning false still
	 * lets the map run its default marker handling.
	 */
	@Override public boolean onMarkerClick(final Marker marker)
	{
		finish();
		ScopeUtils.backwardTransitionRightToLeft(this);
		return false;
	}

	/**
	 * A new custom window is inflated on every call, and render fills in its title.
	 */
	@Override public View getInfoWindow(final Marker marker)
	{


		View view = getLayoutInflater().inflate(R.layout.custom_info_window,
				null);

		render(marker, view);
		return view;
	}

	@Override public View getInfoContents(Marker marker)
	{
		return null;
	}

	/**
	 * Shows the marker title in black at 15sp; a null title leaves the field blank.
	 */
	public void render(Marker marker, View view)
	{
		String title = marker.getTitle();
		TextView titleUi = ((TextView) view.findViewById(R.id.title));
		if (title != null)
		{
			SpannableString titleText = new SpannableString(title);
			titleText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getBaseContext(), R.color.panto_text_black)), 0, titleText.length(), 0);
			titleUi.setTextSize(15);
			titleUi.setText(titleText);
		}
		else
		{
			titleUi.setText("");
		}
	}

	/**
	 * Results are used only when their query equals mPoiQuery; a mismatch is ignored with no
	 * toast. On a non-empty first page, the map is cleared, and because clearing also removes the
	 * my-location marker, that marker is added again before the POI overlay is drawn and the
	 * camera is framed around the items.
	 */
	@Override public void onPoiSearched(PoiResult result, int rCode)
	{
		dismissDialog();
		if (rCode == AMapException.CODE_AMAP_SUCCESS)
		{
			if (result != null && result.getQuery() != null)
			{
				if (result.getQuery().equals(mPoiQuery))
				{// 是否是同一条
					PoiResult poiResult = result;
					List<PoiItem> poiItems = poiResult.getPois();// 取得第一页的poiitem数据，页数从数字0开始
					if (poiItems != null && poiItems.size() > 0)
					{
						mAMap.clear();// 清理之前的图标
						addMyLocationMarker(mCurrentLocation);
						PoiOverlay poiOverlay = new PoiOverlay(mAMap, poiItems);
						poiOverlay.removeFromMap();
						poiOverlay.addToMap();
						poiOverlay.zoomToSpan();
					}
					else
					{
						ToastUtil.show( ScopeMineAdjustGaodeMapLocationActivity.this, R.string.gaode_lbs_map_no_result);
					}
				}
			}
			else
			{
				ToastUtil.show( ScopeMineAdjustGaodeMapLocationActivity.this, R.string.gaode_lbs_map_no_result);
			}
		}
		else
		{
			ToastUtil.showerror( ScopeMineAdjustGaodeMapLocationActivity.this, rCode);
		}
	}


	/**
	 * Single-POI lookups are never started here, so this callback has no work.
	 */
	@Override public void onPoiItemSearched(PoiItem poiItem, int rCode)
	{

	}


	/**
	 * On API 11 and above the task runs on the shared thread pool, so it does not wait behind
	 * other AsyncTasks; older versions use plain execute.
	 */
	void getCurrentUser(long currentUserId)
	{
		FetchCurrentUserTask task = new FetchCurrentUserTask();
		if (Build.VERSION.SDK_INT >= 11)
		{
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentUserId);
		}
		else
		{
			task.execute(currentUserId);
		}
	}

	private class FetchCurrentUserTask extends AsyncTask<Long, Void, User>
	{

		@Override protected void onPreExecute()
		{

		}

		/**
		 * Any failure is logged and yields null, so onPostExecute skips showInfo.
		 */
		@Override protected User doInBackground(Long... params)
		{
			try
			{
				return pantoOperations.user(params[0]);
			} catch (Exception e)
			{
				Log.e(TAG, e.getLocalizedMessage(), e);
				return null;
			}
		}

		@Override protected void onPostExecute(User user)
		{
			if (user != null)
			{
				showInfo(user);
			}
		}
	}

	private void showInfo(User user)
	{

	}

	/**
	 * Centers at zoom level 13, or shows a toast when the location or the map is missing.
	 */
	private void centerMapOnMyLocation(Location location)
	{
		if (location != null && mAMap != null)
		{
			LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
			gaodeMapAnimateCamera(mAMap, latLng, 13);
		}
		else
		{
			Toast.makeText(ScopeMineAdjustGaodeMapLocationActivity.this, "No location information", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Same as the Android Location overload, but for the shared DTO Location type.
	 */
	private void centerMapOnMyLocation(com.jalnotix.shared.dto.Location location)
	{
		if (location != null && mAMap != null)
		{
			LatLng newLocation = new LatLng(location.getLatitude(), location.getLongitude());
			gaodeMapAnimateCamera(mAMap, newLocation, 13);
		}
		else
		{
			Toast.makeText(ScopeMineAdjustGaodeMapLocationActivity.this, "No location information", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Frames a circle of the scope's radius, or SCOPE_RADIUS when it has none, around the scope's
	 * location; nothing happens without a location or map.
	 */
	private void centerMapOnScopeLocation()
	{
		if (mScope != null
				&& mScope.getLocation() != null
				&& mAMap != null)
		{
			LatLng newLocation = new LatLng(mScope.getLocation().getLatitude(), mScope.getLocation().getLongitude());
			animateToMeters(newLocation, mScope.getRadius() != null ? mScope.getRadius() : SCOPE_RADIUS);
		}
	}

	/**
	 * @param amap  地图对象
	 * @param loc   地图中心点的Latlng实例
	 * @param level 地图显示的缩放级别
	 * @Description: 以动画方式将地图移动到指定位置和缩放级别
	 */
	public void gaodeMapAnimateCamera(AMap amap, LatLng loc, float level)
	{
		if (amap != null && loc != null)
		{
			CameraUpdate update = CameraUpdateFactory
					.newCameraPosition(new CameraPosition(loc, level, 0, 0));
			changeCamera(update, null);
		}
	}

	/**
	 * Every camera move through this method animates over 1000 ms.
	 */
	private void changeCamera(CameraUpdate update, AMap.CancelableCallback callback)
	{
		if (mAMap != null)
		{
			mAMap.animateCamera(update, 1000, callback);
		}
	}

	/**
	 * SphericalUtil.calculateBounds gives bounds around the center for the radius, and padding 0
	 * lets those bounds fill the view, so the visible width roughly matches the diameter that
	 * saveLocation later halves.
	 */
	private void animateToMeters(LatLng centerPoint, double radiusMeters)
	{
		if (mAMap != null && centerPoint != null && mScreenSize != null)
		{
			CameraUpdate mapStatusUpdate = CameraUpdateFactory.newLatLngBounds(SphericalUtil.calculateBounds(centerPoint, radiusMeters), 0);
			mAMap.animateCamera(mapStatusUpdate);
		}
	}

	/**
	 * A move counts as a change when either coordinate differs by more than 0.00001 degrees, about
	 * a meter of latitude; for example, 31.23000 and 31.23002 differ by 0.00002, so the result is
	 * true.
	 */
	private boolean hasLocationChanged(LatLng location1, LatLng location2)
	{
		boolean hasLocationChanged = false;
		if(Math.abs(location1.latitude - location2.latitude) > 0.00001
				|| Math.abs(location1.longitude - location2.longitude) > 0.00001)
		{
			hasLocationChanged = true;
		}
		return hasLocationChanged;
	}

	/**
	 * Scales so the longer side becomes 100 px, using an integer ratio. For 400x200 the ratio is
	 * 4, giving 100x50. For 150x100 the ratio is 1, so the height stays 100 and the result is
	 * 100x100. Square images become 100x100.
	 */
	private Bitmap scaleBitmap(Bitmap bitmap)
	{
		int origWidth = bitmap.getWidth();
		int origHeight = bitmap.getHeight();
		int displayWidth = 100;
		int displayHeight = 100;

		Log.v("Pictures", "Width and height are " + origWidth + "--" + origHeight);

		if (origWidth > origHeight) {
			int ratio = origWidth / displayWidth;
			origWidth = displayWidth;
			origHeight = origHeight / ratio;
		} else if (origHeight > origWidth) {
			int ratio = origHeight / displayHeight;
			origHeight = displayHeight;
			origWidth = origWidth / ratio;
		} else {
			origHeight = displayHeight;
			origWidth = displayWidth;
		}

		Log.v("Pictures", "after scaling Width and height are " + origWidth + "--" + origHeight);

		return Bitmap.createScaledBitmap(bitmap, origWidth, origHeight, true);
	}

	/**
	 * Zoom level 3 shows a wide area around the device.
	 */
	private void zoomOutMapOnMyLocation(Location location)
	{
		if (mAMap != null && location != null)
		{
			LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
			gaodeMapAnimateCamera(mAMap, latLng, 3);
		}
		else
		{
			Toast.makeText(ScopeMineAdjustGaodeMapLocationActivity.this, "No location information", Toast.LENGTH_LONG).show();
		}
	}

	private void centerMapOnSearchLocation(LatLng newLocation)
	{
		if (newLocation != null && mAMap != null)
		{
			gaodeMapAnimateCamera(mAMap, newLocation, 13);
		}
		else
		{
			Toast.makeText(ScopeMineAdjustGaodeMapLocationActivity.this, "No location information", Toast.LENGTH_LONG).show();
		}
	}
	//endregion

	//region app state
	@Override public void onStart()
	{
		super.onStart();
		// Each analytics session spans onStart to onStop.
		FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
	}

	@Override public void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	/**
	 * Stops location, and turning off the my-location layer keeps the map from activating again
	 * while paused. The history is written back only when a user is known.
	 */
	@Override public void onPause()
	{
		super.onPause();

		if(mAMapView != null)
		{
			mAMapView.onPause();
		}
		deactivate();
		if(mAMap != null)
			mAMap.setMyLocationEnabled(false);
		if(mCurrentUser != null)
		{
			saveSearchHistoryToSqlite(items, mCurrentUser.getId());
		}
	}

	@Override public void onResume()
	{
		super.onResume();

		if(mAMapView != null)
		{
			mAMapView.onResume();
		}
		// Turning the layer back on makes the map call activate, which starts a fresh single fix.
		if(mAMap != null)
			mAMap.setMyLocationEnabled(true);
	}

	@Override protected void onDestroy()
	{
		super.onDestroy();
		if(mAMapView != null)
		{
			mAMapView.onDestroy();
		}
		if(mLocationClient != null)
		{
			mLocationClient.onDestroy();
		}
	}

	/**
	 * Results are only logged; request code 9000 logs whether it was resolved, and every code logs
	 * the unknown-code message.
	 */
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		switch(requestCode)
		{
			case 9000:
				switch(resultCode)
				{
					case Activity.RESULT_OK:
						Log.d("com.jalnotix.android", getString(R.string.resolved));
						Log.d("com.jalnotix.android", getString(R.string.unknown_activity_request_code, requestCode));
						break;
					default:
						Log.d("com.jalnotix.android", getString(R.string.no_resolution));
						Log.d("com.jalnotix.android", getString(R.string.unknown_activity_request_code, requestCode));
						break;
				}
				break;
			default:
				Log.d("com.jalnotix.android", getString(R.string.unknown_activity_request_code, requestCode));
				break;
		}
	}
	//endregion

	//region location source
	@Override public void activate(OnLocationChangedListener listener)
	{
		mLocationListener = listener;
		if (mLocationClient == null)
		{
			mLocationClient = new AMapLocationClient(this);
			mLocationOption = new AMapLocationClientOption();
			// 设置定位监听
			mLocationClient.setLocationListener(this);
			// 设置为高精度定位模式
			mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);

			mLocationOption.setOnceLocation(true);// 只定位一次

			mLocationClient.setLocationOption(mLocationOption);
			mLocationClient.startLocation();
		}
	}

	/**
	 * Stops and destroys the client and clears both references, so later fixes are ignored until
	 * activate runs again.
	 */
	@Override public void deactivate()
	{
		mLocationListener = null;
		if (mLocationClient != null)
		{
			mLocationClient.stopLocation();
			mLocationClient.onDestroy();
		}
		mLocationClient = null;
	}
	//endregion

	//region button click handlers
	public void getLocation(View v)
	{
		if(mCurrentLocation != null)
		{
			centerMapOnMyLocation(mCurrentLocation);
		}
	}

	public void getLocationZoomOut()
	{
		if(mCurrentLocation != null)
		{
			zoomOutMapOnMyLocation(mCurrentLocation);
		}
	}

	public void getMediaLocation()
	{
		centerMapOnScopeLocation();
	}

	/**
	 * Clears the search text without submitting it, then centers on the result at zoom 13.
	 */
	private void showSearchLocationOnMap(LatLng searchLatLng)
	{
		mSearchView.setQuery("", false);
		centerMapOnSearchLocation(searchLatLng);
	}
	//endregion

	//region LBS API calls
	private void gotoSearchLocation(String location)
	{
		if (Build.VERSION.SDK_INT >= 11)
		{
			GetLocationTask task = new GetLocationTask(this, location);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, location);
		}
		else
		{
			new GetLocationTask(this, location).execute(location);
		}
	}

	/**
	 * Starts the platform-Geocoder fallback, which always ends in returnWithAddress.
	 */
	private void getLocationAddress(LatLng location, Double radius, Context context)
	{
		GetAddressTask task = new GetAddressTask(location, radius, context);
		if (Build.VERSION.SDK_INT >= 11)
		{
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else
		{
			task.execute();
		}

	}

	/**
	 * Stores the point and radius for the callback before sending the request. The radius is also
	 * the query's search range in meters, and "autonavi" selects the coordinate type.
	 */
	private void getGaodeLocationAddress(LatLng location, float radius)
	{
		showDialog(getString(R.string.scope_adjust_location_activity_get_address));
		mSearchLatLng = location;
		mSearchRadius = radius;
		LatLonPoint address = new LatLonPoint(location.latitude,
				location.longitude);
		RegeocodeQuery query = new RegeocodeQuery(address, radius, "autonavi");// 第一个参数表示一个Latlng，第二参数表示范围多少米，第三个参数表示是火系坐标系还是GPS原生坐标系
		mGeoCoder.getFromLocationAsyn(query);// 设置异步逆编码地址
	}

	/**
	 * Asks for the first page of up to 10 items. Replacing mPoiQuery makes any still-pending older
	 * search be ignored when its result arrives.
	 */
	private void getGaodeAddressLatLng(String locatoinName)
	{
		showDialog(getString(R.string.scope_adjust_location_activity_get_location));
		mPoiQuery = new PoiSearch.Query(locatoinName, "", "");
		mPoiQuery.setPageSize(10);// 设置每页最多返回多少条poiitem
		mPoiQuery.setPageNum(0);// 设置查第一页,
		mPoiSearch = new PoiSearch(this, mPoiQuery);
		mPoiSearch.setOnPoiSearchListener(this);
		mPoiSearch.searchPOIAsyn();// 异步poi查询
	}

	/**
	 * @param aMap 地图对象
	 * @return double 地图可视距离，地图为空时返回-1
	 * @Title: getGaodeMapVisiableDistance
	 * @Description: 获取地图可视距离
	 */
	public double getGaodeMapVisiableDistance(AMap aMap)
	{
		double distance = -1;
		if (aMap != null)
		{
			int mapWidth, mapHeight;
			LatLng mTarget = aMap.getCameraPosition().target;
			Point screenPosition = aMap.getProjection()
					.toScreenLocation(mTarget);
			int tempX = 0;
			// mapWidth takes the smaller and mapHeight the larger screen coordinate of the center
			if (screenPosition.x > screenPosition.y)
			{
				mapWidth = screenPosition.y;
				mapHeight = screenPosition.x;
			}
			else
			{
				mapWidth = screenPosition.x;
				mapHeight = screenPosition.y;
			}
			LatLng left = aMap.getProjection().fromScreenLocation(
					new Point(tempX, mapHeight));
			LatLng right = aMap.getProjection().fromScreenLocation(
					new Point(mapWidth * 2, mapHeight));
			distance = AMapUtils.calculateLineDistance(left, right);// 获取左边和右边的距离
		}
		return distance;
	}

	/**
	 * Fallback address lookup run in the background when Gaode reverse geocoding fails; the point
	 * and radius travel unchanged to returnWithAddress.
	 */
	private class GetAddressTask extends AsyncTask<Void, Void, String>
	{
		Context mContext;
		LatLng location;
		final Double radius;


		public GetAddressTask(LatLng latLng, Double radius, Context context)
		{
			location = latLng;
			mContext = context;
			this.radius = radius;
		}

		@Override protected void onPreExecute()
		{

		}

		/**
		 * Get a Geocoder instance, look up the address of the task's
		 * location, and return it
		 *
		 * @return A string containing the address of the location,
		 * or an empty string if the found address has no parts,
		 * or an error message
		 */
		@Override protected String doInBackground(Void... params)
		{
			// Create a Geocoder object
			Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
			LatLng loc = location;
			// Create a list to contain the result address
			List<Address> addresses = null;
			try
			{
				/*
				 * Return 1 address.
				 */
				addresses = geocoder.getFromLocation(loc.latitude, loc.longitude, 1);
			}
			catch (IOException e1)
			{
				Log.e("LocationSampleActivity", "IO Exception in getFromLocation()");
				e1.printStackTrace();
				// The picked location is still returned, with an empty address.
				return "";
			}
			catch (IllegalArgumentException e2)
			{
				// Error message to post in the log
				String errorString = "Illegal arguments " + Double.toString(loc.latitude) + " , " + Double.toString(loc.longitude) + " passed to address service";
				Log.e("LocationSampleActivity", errorString);
				e2.printStackTrace();
				return errorString;
			}
			// If the reverse geocode returned an address
			if (addresses != null && addresses.size() > 0)
			{
				Address address = addresses.get(0);
				String locationName = (address.getLocality() == null) ? "" : address.getLocality();
				String adminAreaName = (address.getAdminArea() == null) ? "" : address.getAdminArea();
				String countryCode = (address.getCountryCode() == null) ? "" : address.getCountryCode();
				// Joins the non-empty parts as locality, admin area and country code; for example,
				// an empty locality, "Ontario" and "CA" give "Ontario, CA", and all empty parts
				// give "".
				String returnString = "";
				if(locationName != null && !locationName.isEmpty())
				{
					returnString = locationName;
				}
				if(adminAreaName != null && !adminAreaName.isEmpty())
				{
					returnString = returnString + (returnString.isEmpty() ? "" : ", ") + adminAreaName;
				}
				if(countryCode != null && !countryCode.isEmpty())
				{
					returnString = returnString + (returnString.isEmpty() ? "" : ", ") + countryCode;
				}
				return returnString;
			}
			else
			{
				// This text becomes the saved address, as do the error strings above.
				return "No address found";
			}
		}

		/**
		 * Called once doInBackground() completes; returns the address
		 * to the caller of this activity. Runs on the UI thread.
		 */
		@Override protected void onPostExecute(String address)
		{
			returnWithAddress(address, location, radius);
		}
	}

	/**
	 * Returns the first of up to 5 matches for the name; any failure or no match gives null, and
	 * then onPostExecute does nothing.
	 */
	protected class GetLocationTask extends AsyncTask<String, Integer, LatLng>
	{
		private Context mContext;

		public GetLocationTask(Context context, String location)
		{
			mContext = context;
		}

		@Override protected LatLng doInBackground(String... params)
		{
			Geocoder geoCoder = new Geocoder(mContext, Locale.getDefault());
			try
			{
				List<Address> addresses = geoCoder.getFromLocationName(params[0], 5);
				if (addresses.size() > 0)
					return new LatLng(addresses.get(0).getLatitude(), addresses.get(0).getLongitude());
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			catch (IndexOutOfBoundsException e)
			{
				e.printStackTrace();
			}
			return null;
		}

		@Override protected void onPostExecute(LatLng latLng)
		{
			if (latLng != null)
			{
				showSearchLocationOnMap(latLng);
			}
		}
	}

	/**
	 * Reuses the scope's location object or creates one, then writes the coordinates, address and
	 * radius. It returns RESULT_OK with "AdjustLocationResult" 0 and the Scope. If the address,
	 * scope or point is null, no result is set, so the caller gets Android's default cancel. The
	 * activity finishes in every case.
	 */
	private void returnWithAddress(String address, LatLng location, Double radius)
	{
		if(address != null
				&& mScope != null
				&& location != null)
		{
			com.jalnotix.shared.dto.Location targetLocation = mScope.getLocation();
			if(targetLocation == null)
			{
				targetLocation = new com.jalnotix.shared.dto.Location();
			}
			targetLocation.setLatitude(location.latitude);
			targetLocation.setLongitude(location.longitude);
			targetLocation.setAddress(address);
			mScope.setLocation(targetLocation);
			mScope.setRadius(radius);


			Intent _result = new Intent();
			_result.putExtra("AdjustLocationResult", 0);
			_result.putExtra("Scope", mScope);
			setResult(Activity.RESULT_OK, _result);
		}

		ScopeMineAdjustGaodeMapLocationActivity.this.finish();
		ScopeUtils.backwardTransitionRightToLeft(ScopeMineAdjustGaodeMapLocationActivity.this);
	}
	//endregion

	private void showMyLocation(AMapLocation location)
	{
		if (location != null && mAMap != null)
		{
		}
	}

	/**
	 * Removes the location but keeps the radius, and still returns RESULT_OK with the Scope so the
	 * caller sees the cleared state.
	 */
	private void clearLocation()
	{
		if(mScope != null)
		{
			if(mScope.getLocation() != null)
			{
				mScope.setLocation(null);
			}
			Intent _result = new Intent();
			_result.putExtra("AdjustLocationResult", 0);
			_result.putExtra("Scope", mScope);
			setResult(Activity.RESULT_OK, _result);
		}
		ScopeMineAdjustGaodeMapLocationActivity.this.finish();
		ScopeUtils.backwardTransitionRightToLeft(ScopeMineAdjustGaodeMapLocationActivity.this);
	}

	/**
	 * Loads only on API 11 and above with a known user; otherwise items and the adapter stay null.
	 */
	@TargetApi(11)
	private void loadHistory()
	{
		if(Build.VERSION.SDK_INT >=11)
		{
			if (mCurrentUser != null)
			{
				items = getSearchHistory(mCurrentUser.getId(), "map_search");
				mSearchHistoryCursorAdapter = new MainSearchHistoryCursorAdapter(getBaseContext(), getSearchCursor(items), items);
			}
		}
	}

	/**
	 * CursorAdapter needs the "_id" column, so each row pairs its list index with the text; for
	 * example, ["a","b"] gives (0,"a") and (1,"b"). A null list gives an empty cursor.
	 */
	private MatrixCursor getSearchCursor(List<String> historyList)
	{
		if (historyList == null) {
			historyList = new ArrayList<String>();
		}
		String[] columns = new String[] {
				"_id",
				"text"
		};

		Object[] temp = new Object[] { 0, "scope" };

		MatrixCursor cursor = new MatrixCursor(columns);

		for (int i = 0; i < historyList.size(); i++) {

			temp[0] = i;
			temp[1] = historyList.get(i);

			cursor.addRow(temp);
		}

		return cursor;
	}

	/**
	 * Puts the text in the field without submitting it, then searches after the same 200 ms delay
	 * as a typed submit; unlike a submit, it adds nothing to history.
	 */
	private void doSearchFromSuggestion(final String query)
	{
		mSearchView.clearFocus();
		ScopeUtils.hideKeyboard(this);
		mSearchView.setQuery(query, false);
		mSearchStringOld = mSearchString;
		mSearchString = query.trim();
		mSearchView.postDelayed(new Runnable()
		{
			@Override public void run()
			{
				doSearch(mSearchString);
			}
		}, 200);
	}

	/**
	 * After the adapter's insertItem, the suggestion cursor is rebuilt from items, so the rows
	 * always follow that list.
	 */
	private void addSearchHistory(String query)
	{
		if(mSearchHistoryCursorAdapter != null)
		{
			mSearchHistoryCursorAdapter.insertItem(query);
			mSearchHistoryCursorAdapter.changeCursor(getSearchCursor(items));
		}
	}

	/**
	 * The database is closed in finally even if the query throws.
	 */
	private ArrayList<String> getSearchHistory(long userId, String searchType)
	{
		ArrayList<String> searchHistories = new ArrayList<String>();
		DatabaseHelper db = new DatabaseHelper(getApplicationContext());
		try
		{
			searchHistories = db.getSearchHistory(userId, searchType);
		}
		finally
		{
			if(db != null)
			{
				db.closeDB();
			}
		}
		return searchHistories;
	}

	/**
	 * All of the user's rows in "search_history" are deleted first, then the list is inserted from
	 * last to first; for example, ["a","b","c"] is inserted as c, b, a.
	 */
	private void saveSearchHistoryToSqlite(List<String> searchHistories, long userId)
	{
		DatabaseHelper db = new DatabaseHelper(getApplicationContext());
		db.deleteData("search_history", userId);
		try
		{
			for(int i = searchHistories.size(); i > 0 ; i--){
				String searchStirng = searchHistories.get(i-1);
				db.insertSearchHistory(new SearchHistoryItem(userId, "map_search", searchStirng));
			}
		}
		finally
		{
			if(db != null)
			{
				db.closeDB();
			}
		}
	}

	/**
	 * The dialog is cancelable and has no cancel listener, so Back hides only the spinner while
	 * the request's callback still runs and dismisses it again.
	 */
	public void showDialog(String message)
	{
		progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progDialog.setIndeterminate(false);
		progDialog.setCancelable(true);
		progDialog.setMessage(message);
		progDialog.show();
	}

	public void dismissDialog()
	{
		if (progDialog != null)
		{
			progDialog.dismiss();
		}
	}

	/**
	 * Adds a fixed marker with the current-location title and opens its info window, which
	 * getInfoWindow draws. Tapping it finishes the activity through onMarkerClick.
	 */
	private void addMyLocationMarker(Location location)
	{
		if(mAMap != null
				&& location != null)
		{
			Marker marker = mAMap.addMarker(new MarkerOptions()
					.title(getString(R.string.gaode_lbs_map_current_location))
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.point_location))
					.position(new LatLng(location.getLatitude(), location.getLongitude()))
					.draggable(false));
			marker.showInfoWindow();
		}
	}
}
