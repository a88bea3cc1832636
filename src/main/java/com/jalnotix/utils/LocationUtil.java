/*
 * Looks up a ScopeAddress either for coordinates (reverse lookup) or for a free-text address
 * (forward lookup). The reverse path runs GetCountryCodeTask, which queries the geocode web
 * endpoint on a background thread and reads the country and locality from the JSON. If that gives
 * nothing but the host was reachable, it falls back to the platform Geocoder on the last known
 * network location, then to the telephony country ISO. The forward path runs
 * GetScopeAddressFromGoogleWebApiTask and parses the full set of address components. Both tasks
 * write their result into mScopeAddress and pass the parsed result to GetAddressListener on the
 * main thread. A static running flag, shared by all instances, stops the constructors from
 * starting a lookup while any task is between onPreExecute and onPostExecute.
 */
package com.jalnotix.utils;

import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.jalnotix.android.object.ScopeAddress;
import com.jalnotix.android.object.ScopeLanguageType;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationUtil {

	public static final String TAG = LocationUtil.class.getSimpleName();
	/**
	 * Both web lookups append their query to this base: latlng or address, then sensor, then
	 * language.
	 */
	private static final String GOOGLE_MAP_REST_API_URL = "http://maps.google.cn/maps/api/geocode/json";
	private Geocoder geocoder;
	/**
	 * May be null, in which case results are only stored in mScopeAddress; it can be replaced at
	 * any time with setGetAddressListener.
	 */
	private GetAddressListener mGetAddressListener;
	private Context mContext;
	/**
	 * Set only by the first constructor and stays null for the coordinate constructor, so the
	 * one-argument getCountryCodeFromGoogleWebApi does nothing on such instances.
	 */
	private GPSTracker mGpsTracker;
	/**
	 * Chooses the Geocoder locale and the language query parameter; the address task substitutes
	 * SIMPLIFIED_CHINESE when this is null.
	 */
	private ScopeLanguageType mScopeLanguageType;
	// util
	private static boolean running = false;

	// object
	private ScopeAddress mScopeAddress;

	/**
	 * Called on the main thread from onPostExecute; the argument is null when the lookup failed or
	 * found no usable address.
	 */
	public interface GetAddressListener {
		public void onGetAddress(ScopeAddress address);
	}

	/**
	 * Reads the tracker's current coordinates and, unless a task of any instance is running,
	 * starts the reverse lookup at once; otherwise nothing starts, and
	 * getCountryCodeFromGoogleWebApi can be called later.
	 */
	public LocationUtil(Context context, GetAddressListener getAddressListener,
			ScopeLanguageType languageType) {
		mContext = context;
		mGetAddressListener = getAddressListener;
		mScopeLanguageType = languageType;
		mGpsTracker = new GPSTracker(context);
		if (!running) {
			this.getCountryCodeFromGoogleWebApi(mGpsTracker.getLatitude(),
					mGpsTracker.getLongitude(), languageType);
		}
	}

	/**
	 * Same as above for coordinates given by the caller; no GPSTracker is created.
	 */
	public LocationUtil(Context context, GetAddressListener getAddressListener,
			double latitude, double longitude, ScopeLanguageType languageType) {
		mContext = context;
		mGetAddressListener = getAddressListener;
		mScopeLanguageType = languageType;
		if (!running) {
			this.getCountryCodeFromGoogleWebApi(latitude, longitude,
					languageType);
		}
	}
	
	public void setGetAddressListener(GetAddressListener getAddressListener){
		mGetAddressListener = getAddressListener;
	}

	/**
	 * Turns the network provider's cached fix into an address through the platform Geocoder in the
	 * chosen language; it returns null when there is no cached fix or the geocoder finds nothing.
	 */
	public ScopeAddress getScopeAddressBylocation(Context context) {
		ScopeAddress locationAddress = null;
		Locale locale = Locale.getDefault();
		// AUTOMATIC has no case here, so it keeps the device default locale.
		switch (mScopeLanguageType) {
		case SIMPLIFIED_CHINESE:
			locale = Locale.SIMPLIFIED_CHINESE;
			break;
		case ENGLISH:
			locale = Locale.ENGLISH;
			break;
		case TRADITIONAL_CHINESE:
			locale = Locale.TRADITIONAL_CHINESE;
			break;
		}
		geocoder = new Geocoder(context, locale);
		String service = Context.LOCATION_SERVICE;
		LocationManager locationManager = (LocationManager) context
				.getSystemService(service);
		String provider = LocationManager.NETWORK_PROVIDER;

		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(false);
		criteria.setPowerRequirement(Criteria.POWER_LOW);

		// The returned address comes from this cached fix alone; it is null when the provider has
		// never produced one.
		Location lastLocation = locationManager.getLastKnownLocation(provider);
		locationAddress = updateScopeAddressWithNewLocation(lastLocation);

		if (locationManager.getAllProviders().contains(provider)
				&& locationManager.isProviderEnabled(provider)) {
			locationManager.requestLocationUpdates(provider, 30000, 50,
					locationListener, Looper.getMainLooper());
		}

		locationManager.removeUpdates(locationListener);

		return locationAddress;
	}

	/**
	 * Makes one blocking Geocoder request and builds locality, admin area and country code into a
	 * comma-separated string; it returns null on an I/O failure, on out-of-range coordinates, or
	 * when there is no match.
	 */
	private ScopeAddress getLocationScopeAddress(double latitude,
			double longitude) {
		Locale locale = Locale.getDefault();

		switch (mScopeLanguageType) {
		case AUTOMATIC:
			locale = Locale.getDefault();
			break;
		case SIMPLIFIED_CHINESE:
			locale = Locale.SIMPLIFIED_CHINESE;
			break;
		case ENGLISH:
			locale = Locale.ENGLISH;
			break;
		case TRADITIONAL_CHINESE:
			locale = Locale.TRADITIONAL_CHINESE;
			break;
		}
		Geocoder localeGeocoder = new Geocoder(mContext, locale);
		String errorMessage = "";
		List<Address> addresses = null;
		try {
			// request a single address for the coordinates
			addresses = localeGeocoder.getFromLocation(latitude, longitude, 1);
		} catch (IOException ioException) {
			// Catch network or other I/O problems.
			errorMessage = "IO Exception in getFromLocation()";
			Log.e("LocationSampleActivity", errorMessage);
			ioException.printStackTrace();
			return null;
		} catch (IllegalArgumentException illegalArgumentException) {
			errorMessage = "Illegal arguments "
					+ Double.toString(latitude) + " , "
					+ Double.toString(longitude)
					+ " passed to address service";
			Log.e("LocationSampleActivity", errorMessage);
			illegalArgumentException.printStackTrace();
			return null;
		}

		ScopeAddress locationAddress = null;
		// Only the first match is used.
		if (addresses != null && addresses.size() > 0) {
			Address address = addresses.get(0);

			locationAddress = new ScopeAddress();
			String formatedAddress = String.format("%s, %s, %s",
					// Locality is usually a city
					(address.getLocality() == null) ? "" : address
							.getLocality(),
					// The administrative area
					(address.getAdminArea() == null) ? "" : address
							.getAdminArea(),
					// The country of the address
					(address.getCountryCode() == null) ? "" : address
							.getCountryCode());
			try {
				// Missing parts become empty strings. For example, a null locality, admin area
				// Guangdong and code CN give ", Guangdong, CN", which the second branch cuts to "
				// Guangdong, CN".
				if (formatedAddress.startsWith(",,")) {
					formatedAddress = formatedAddress.substring(2);
				} else if (formatedAddress.startsWith(",")) {
					formatedAddress = formatedAddress.substring(1);
				}
			} catch (IndexOutOfBoundsException e) {

			}

			// The country code is stored as the Geocoder gave it and may be null.
			locationAddress.setCountryCode(address.getCountryCode());
			locationAddress.setFormattedAddress(formatedAddress);
		}

		return locationAddress;
	}

	/**
	 * A null location gives null without calling the Geocoder.
	 */
	private ScopeAddress updateScopeAddressWithNewLocation(Location location) {
		ScopeAddress locationScopeAddress = null;
		if (location != null) {
			double lat = location.getLatitude();
			double lng = location.getLongitude();

			locationScopeAddress = getLocationScopeAddress(lat, lng);
		}
		return locationScopeAddress;
	}

	/**
	 * Each fix delivered while it is registered replaces mScopeAddress with its geocoded address;
	 * the other callbacks do nothing.
	 */
	private final LocationListener locationListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			mScopeAddress = updateScopeAddressWithNewLocation(location);
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	/**
	 * Repeats the reverse lookup at the tracker's current coordinates; unlike the constructors, it
	 * does not check running.
	 */
	public void getCountryCodeFromGoogleWebApi(ScopeLanguageType languageType) {
		if(mGpsTracker != null){
		this.getCountryCodeFromGoogleWebApi(mGpsTracker.getLatitude(),
				mGpsTracker.getLongitude(), languageType);
		}
	}

	/**
	 * From API 11, execute() runs tasks one after another, so the thread pool executor lets this
	 * lookup run alongside other tasks.
	 */
	public void getCountryCodeFromGoogleWebApi(double latitude,
			double longitude, ScopeLanguageType languageType) {
		if (Build.VERSION.SDK_INT >= 11) {
			new GetCountryCodeTask(latitude, longitude, languageType)
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new GetCountryCodeTask(latitude, longitude, languageType)
					.execute();
		}
	}

	/**
	 * Each instance runs once; a new task is built for every lookup.
	 */
	private class GetCountryCodeTask extends
			AsyncTask<Void, Void, ScopeAddress> {

		double lat, lng;
		/**
		 * Cleared only when the host cannot be resolved; then neither the device fallback nor a
		 * change to mScopeAddress happens.
		 */
		boolean hasNetwork = true;
		/**
		 * Fallback result computed in doInBackground and applied in onPostExecute.
		 */
		ScopeAddress deviceAddress;
		ScopeLanguageType scopeLanguageType;
		GetCountryCodeTask(double latitude, double longitude,
				ScopeLanguageType languageType) {
			super();
			this.lat = latitude;
			this.lng = longitude;
			this.scopeLanguageType = languageType;
		}

		@Override
		protected void onPreExecute() {
			// Runs on the main thread before doInBackground; together with onPostExecute it marks
			// the window in which the constructors skip new lookups.
			running = true;
		}

		@Override
		protected ScopeAddress doInBackground(Void... params) {
			String language = "";
			// AUTOMATIC maps to Chinese here, while the address task maps it to English.
			switch (scopeLanguageType) {
			case AUTOMATIC:
			case SIMPLIFIED_CHINESE:
				language = "&language=zh-CN";
				break;
			case ENGLISH:
				language = "&language=en";
				break;
			case TRADITIONAL_CHINESE:
				language = "&language=zh-TW";
				break;
			}
			ScopeAddress address = null;
			// For example, lat 39.9, lng 116.4 with ENGLISH gives
			// ...json?latlng=39.9,116.4&sensor=true&language=en.
			String url = GOOGLE_MAP_REST_API_URL + "?" + "latlng=" + lat + ","
					+ lng + "&sensor=true" + language;

			HttpGet httpGet = new HttpGet(url);
			HttpClient client = new DefaultHttpClient();

			// Any failure other than an unknown host, including unparsable JSON, leaves address
			// null with hasNetwork still true, so the device fallback runs below.
			try {
				HttpResponse response = client.execute(httpGet);
				String addressJsonStr = EntityUtils.toString(
						response.getEntity(), "UTF-8");

				try {
					JSONObject jsonObject = new JSONObject(addressJsonStr);
					address = getCountryCodeFromJSONOBJ(jsonObject);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} catch (UnknownHostException ex) {
				hasNetwork = false;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Runs whether or not the request succeeded and releases the connections of this
				// task's own client.
				client.getConnectionManager().shutdown();
			}
			// The device fallback asks the Geocoder, which goes over the network, so it is made
			// here and not on the main thread.
			if (address == null && hasNetwork) {
				deviceAddress = getUserScopeAddressByTelephoyManager(mContext);
			}
			return address;
		}

		@Override
		protected void onPostExecute(ScopeAddress address) {
			// A null result with network takes the fallback; a null result without network keeps
			// the previous mScopeAddress.
			if(address == null){
				if(hasNetwork){
					mScopeAddress = deviceAddress;
				}
			}else{
				mScopeAddress = address;
			}
			if (mGetAddressListener != null) {
				// The listener gets the web result itself, so it receives null even when the
				// fallback filled mScopeAddress.
				mGetAddressListener.onGetAddress(address);
			}
			
			// Cleared only after the listener has run.
			running = false;
		}
	}

	/**
	 * Walks the results in order. The first country component's short_name becomes the code, and a
	 * locality short_name becomes the locality and the formatted address. Once a code is set,
	 * later results are not scanned, so the locality must come from the same result or an earlier
	 * one. It returns null when no result yields both, when results is missing, or when the JSON
	 * is malformed.
	 */
	private static ScopeAddress getCountryCodeFromJSONOBJ(JSONObject jsonObject) {
		ScopeAddress address = null;

		try {
			JSONArray addreesstArray = (JSONArray) jsonObject.get("results");
			address = new ScopeAddress();
			for (int i = 0; i < addreesstArray.length(); i++) {

				JSONObject obj = addreesstArray.getJSONObject(i);
				if (obj.has("address_components")
						&& address.getCountryCode() == null) {
					JSONArray addressComponentsArray = obj
							.getJSONArray("address_components");

					for (int k = 0; k < addressComponentsArray.length(); k++) {
						JSONObject componenSetjsonObject = addressComponentsArray
								.getJSONObject(k);
						if (obj.has("types")) {
							JSONArray typeSet = componenSetjsonObject
									.getJSONArray("types");
							String country = null;
							for (int a = 0; a < typeSet.length(); a++) {
								if ("country".equals(typeSet.getString(a))) {
									if (country == null
											&& componenSetjsonObject
													.has("short_name")) {
										country = componenSetjsonObject
												.getString("short_name");
										if (country != null) {
											address.setCountryCode(country);
										}
									}
								} else if ("locality".equals(typeSet
										.getString(a))) {
									if (componenSetjsonObject.has("short_name")) {
										String locality = componenSetjsonObject
												.getString("short_name");
										if (locality != null) {
											// The single short name fills the short locality, the
											// long locality and the formatted address alike.
											address.setLocalityShortName(locality);
											address.setLocalityLongName(locality);
											address.setFormattedAddress(locality);
										}
									}
								}
							}
						}
						// Stops scanning this result's components once both the code and the
						// locality are present.
						if (address.getCountryCode() != null
								&& address.getFormattedAddress() != null) {
							break;
						}
					}
				}
				// only a complete address (country and locality) is returned
				if (address.getCountryCode() != null
						&& address.getFormattedAddress() != null) {
					return address;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Starts a forward lookup for free text; it does not check running and uses the thread pool
	 * from API 11, as the reverse lookup does.
	 */
	public void getScopeAddressFromGoogleWebApi(String address) {
		if (Build.VERSION.SDK_INT >= 11) {
			new GetScopeAddressFromGoogleWebApiTask(address).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new GetScopeAddressFromGoogleWebApiTask(address).execute();
		}
	}

	private class GetScopeAddressFromGoogleWebApiTask extends
			AsyncTask<Void, Void, ScopeAddress> {
		String address;
		boolean hasNetwork = true;
		ScopeLanguageType scopeLanguageType;

		GetScopeAddressFromGoogleWebApiTask(String address) {
			super();
			// Null becomes empty, and runs of spaces become a single plus. For example, "  New
			// York " is trimmed to "New   York" and then becomes "New+York".
			this.address = (address == null) ? "" : address.trim()
					.replaceAll("( )+", "+");
			// The language is fixed when the task is built, so later changes to mScopeLanguageType
			// do not affect a pending task.
			this.scopeLanguageType = (mScopeLanguageType == null) ? ScopeLanguageType.SIMPLIFIED_CHINESE
					: mScopeLanguageType;
		}

		@Override
		protected void onPreExecute() {
			running = true;
		}

		@Override
		protected ScopeAddress doInBackground(Void... params) {
			ScopeAddress address = null;
			String language = "";
			switch (scopeLanguageType) {
			case AUTOMATIC:
				language = "&language=en";
				break;
			case SIMPLIFIED_CHINESE:
				language = "&language=zh-CN";
				break;
			case ENGLISH:
				language = "&language=en";
				break;
			case TRADITIONAL_CHINESE:
				language = "&language=zh-TW";
				break;
			}

			// Uri.encode leaves the plus signs as they are, so they reach the service as word
			// separators; other characters, such as non-ASCII text, are percent-encoded as UTF-8.
			String url = GOOGLE_MAP_REST_API_URL + "?" + "address=" + Uri.encode(this.address, "+")
					+ "&sensor=true" + language;
			HttpGet httpGet = new HttpGet(url);
			HttpClient client = new DefaultHttpClient();

			try {
				HttpResponse response = client.execute(httpGet);
				String addressJsonStr = EntityUtils.toString(
						response.getEntity(), "UTF-8");

				try {
					JSONObject jsonObject = new JSONObject(addressJsonStr);
					address = getScopeAddressFromJSONOBJ(jsonObject);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} catch (UnknownHostException ex) {
				hasNetwork = false;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				client.getConnectionManager().shutdown();
			}

			return address;
		}

		@Override
		protected void onPostExecute(ScopeAddress address) {
			// A null result leaves the previous mScopeAddress in place; this path has no device
			// fallback.
			if (address != null) {
				mScopeAddress = address;
			}

			if (mGetAddressListener != null) {
				mGetAddressListener.onGetAddress(address);
			}

			running = false;
		}
	}

	/**
	 * Fills short and long names for the country, first-level admin area, locality and first-level
	 * sublocality, plus the coordinates and the formatted address. It returns null for empty or
	 * missing results or malformed JSON; a result that has none of these keys still gives an empty
	 * ScopeAddress.
	 */
	private static ScopeAddress getScopeAddressFromJSONOBJ(
			JSONObject jsonObject) {
		ScopeAddress address = null;

		try {
			JSONArray addreesstArray = (JSONArray) jsonObject.get("results");
			address = new ScopeAddress();

			// only the first result is used
			for (int i = 0; i < addreesstArray.length(); i++) {
				JSONObject obj = addreesstArray.getJSONObject(i);

				if (obj.has("address_components")) {
					JSONArray addressComponentsArray = obj
							.getJSONArray("address_components");

					for (int k = 0; k < addressComponentsArray.length(); k++) {
						JSONObject componenSetjsonObject = addressComponentsArray
								.getJSONObject(k);
						if (componenSetjsonObject.has("types")) {
							JSONArray typeSet = componenSetjsonObject
									.getJSONArray("types");

							// A component with several types, such as locality and political,
							// matches on its locality entry; a later component of the same type
							// overwrites the earlier one.
							for (int a = 0; a < typeSet.length(); a++) {
								if (("country").equals(typeSet.getString(a))) {
									if (componenSetjsonObject
											.has("short_name")) {
										String shortName = componenSetjsonObject
												.getString("short_name");
										address.setCountryCode(shortName);
									}
									if (componenSetjsonObject.has("long_name")) {
										String longName = componenSetjsonObject
												.getString("long_name");
										address.setCountryName(longName);
									}
								} else if ("administrative_area_level_1"
										.equals(typeSet.getString(a))) {
									if (componenSetjsonObject
											.has("short_name")) {
										String shortName = componenSetjsonObject
												.getString("short_name");
										address.setAdministrativeAreaShortName(shortName);
									}
									if (componenSetjsonObject.has("long_name")) {
										String longName = componenSetjsonObject
												.getString("long_name");
										address.setAdministrativeAreaLongName(longName);
									}
								} else if ("locality".equals(typeSet
										.getString(a))) {
									if (componenSetjsonObject
											.has("short_name")) {
										String shortName = componenSetjsonObject
												.getString("short_name");
										address.setLocalityShortName(shortName);
									}
									if (componenSetjsonObject.has("long_name")) {
										String longName = componenSetjsonObject
												.getString("long_name");
										address.setLocalityLongName(longName);
									}
								} else if ("sublocality_level_1"
										.equals(typeSet.getString(a))) {
									if (componenSetjsonObject
											.has("short_name")) {
										String shortName = componenSetjsonObject
												.getString("short_name");
										address.setSublocalityShortName(shortName);
									}
									if (componenSetjsonObject.has("long_name")) {
										String longName = componenSetjsonObject
												.getString("long_name");
										address.setSublocalityLongName(longName);
									}
								}
							}
						}
					}
				}

				if (obj.has("geometry")) {
					JSONObject geometryComponents = obj
							.getJSONObject("geometry");
					if (geometryComponents.has("location")) {
						JSONObject locationComponent = geometryComponents
								.getJSONObject("location");
						// If lat or lng is missing, getDouble throws and the whole parse returns
						// null, which discards the fields already filled.
						double lat = locationComponent.getDouble("lat");
						double lng = locationComponent.getDouble("lng");

						address.setLat(lat);
						address.setLng(lng);
					}
				}

				if (obj.has("formatted_address")) {
					String formatedAddress = obj
							.getString("formatted_address");
					address.setFormattedAddress(formatedAddress);
				}
				return address;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Runs on the task's background thread. It tries the Geocoder on the last known location
	 * first, and only when that gives null builds an address holding just a country code from the
	 * telephony service. Any exception there leaves an empty ScopeAddress, so this branch returns
	 * a non-null object that may have no code.
	 */
	private ScopeAddress getUserScopeAddressByTelephoyManager(Context context) {
		ScopeAddress address = getScopeAddressBylocation(context);
		if(address == null){
			try {
				address = new ScopeAddress();
				TelephonyManager telephonyManager = ((TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE));
				String countryCode = null;
				// getNetworkCountryIso
				if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
					// the network country is not used on CDMA phones
				} else {
					countryCode = telephonyManager.getNetworkCountryIso();
				}
	
				// Only two-character codes are kept, lowercased, so "CN" becomes "cn". On CDMA
				// phones countryCode is still null here, which leads to the SIM country branch.
				if (countryCode != null && countryCode.length() == 2) {
					countryCode = countryCode.toLowerCase(Locale.US);
					address.setCountryCode(countryCode);
				} else {
					// getSimCountryIso
					countryCode = telephonyManager.getSimCountryIso();
					if (countryCode != null && countryCode.length() == 2) {
						countryCode = countryCode.toLowerCase(Locale.US);
						address.setCountryCode(countryCode);
					}
				}
			} catch (Exception ex) {
	
			}
		}
		return address;
	}
}
