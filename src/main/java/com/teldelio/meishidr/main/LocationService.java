/*
 * Background service that keeps a stored default location current using the system
 * LocationManager. onStart asks for network updates at most every 10 s or 100 m, and falls back to
 * GPS if that request throws. Every fix is written through LocationFactory, and the first fix also
 * adds GPS updates. When a provider is disabled, the service switches to the other one and shows
 * toasts. Three flags record whether GPS updates are active, whether the GPS suggestion was shown,
 * and whether the network fallback was already tried. onDestroy removes all updates for this
 * listener.
 */
package com.teldelio.meishidr.main;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import com.selvarix.meishitai.R;

import common.framework.ToastFactory;
import common.location.LocationFactory;
import common.util.StringFactory;

public class LocationService extends Service implements LocationListener {
	
	private LocationManager locationManager;
	
	/**
	 * Ensures the GPS suggestion toast appears at most once per service instance.
	 */
	private boolean gpsSuggestedFlag = false;
	
	/**
	 * Set once GPS updates have been requested after a fix, and cleared when GPS is disabled, so
	 * the next fix requests them again.
	 */
	private boolean gpsFlag = false;
	
	private boolean netFlag = false;
	
	@Override
	public IBinder onBind(Intent intent) {
		 return null;
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// onStart runs on every startService call, and MainActivity calls that from each of its
		// onStart calls. The null check limits registration to once per service instance.
		if(null==locationManager) {
			locationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);
			try {
				// The arguments are a minimum of 10000 ms between updates and a minimum of 100 m
				// of movement.
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000L, 100.0F, this);
			} catch(Exception e) {
				try {
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000L, 100.0F, this);
				} catch(Exception e1) {
					ToastFactory.Toast(R.string.location_noauto, this);
				}
			}
		}
	}
	
	@Override
	public void onDestroy() {
		if (locationManager != null) {
			// A single call removes this listener from both providers, because the same listener
			// is used for each.
			locationManager.removeUpdates(this);
		}
		super.onDestroy();
	}

	@Override
	public void onLocationChanged(Location location) {
		// The double is turned into its decimal text by string concatenation, for example 31.2304
		// becomes "31.2304".
		String latitude = location.getLatitude() + "";
		String longitude = location.getLongitude() + "";
		if (!StringFactory.isBlank(latitude) && !StringFactory.isBlank(longitude)) {
            LocationFactory.setDefaultLocation(this, latitude, longitude);
            // Fixes from both providers arrive here, so the first fix from either one triggers the
            // GPS request.
            if(!gpsFlag) {
            	gpsFlag = true;
            	try {
            		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000L, 100.0F, this);
                } catch(Exception e1) {
                }
            }
        }
	}

	@Override
	public void onProviderDisabled(String provider) {
		if (LocationManager.GPS_PROVIDER.equalsIgnoreCase(provider)) {
			if(!gpsSuggestedFlag) {
				ToastFactory.Toast(R.string.location_gps_suggestion, this);
				gpsSuggestedFlag = true;
			}
			// GPS is now off, so the GPS flag is cleared and the network provider is requested
			// again as the source.
			gpsFlag = false;
			try {
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000L, 100.0F, this);
			} catch(Exception e1) {
				ToastFactory.Toast(R.string.location_noauto, this);
			}
		} else if (LocationManager.NETWORK_PROVIDER
				.equalsIgnoreCase(provider)) {
			// The first time the network provider is disabled, GPS takes over, or the
			// no-auto-location toast shows when there is no GPS to take over. After that, only
			// the toast is shown.
			if(!netFlag) {
				netFlag = true;
				try {
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000L, 100.0F, this);
				} catch(Exception e1) {
					ToastFactory.Toast(R.string.location_noauto, this);
				}
			} else {
				ToastFactory.Toast(R.string.location_noauto, this);
			}
		}
	}

	@Override
	public void onProviderEnabled(String provider) {
		// The last known location can be null when the provider has no stored fix, and then
		// nothing is saved.
		Location lastLocation = locationManager.getLastKnownLocation(provider);
		if (lastLocation == null) {
			return;
		}
		String latitude = ""
				+ lastLocation.getLatitude();
		String longitude = ""
				+ lastLocation.getLongitude();
		if (!StringFactory.isBlank(latitude) && !StringFactory.isBlank(longitude)) {
            LocationFactory.setDefaultLocation(this, latitude, longitude);
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

}
