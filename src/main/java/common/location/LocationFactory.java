/*
 * Resolves the current city name from coordinates stored in the private "LOCATION"
 * SharedPreferences file, which setDefaultLocation writes. getCity reads the stored latitude and
 * longitude and hands them to getCityByLocation. That method tries the Sina lookup first and falls
 * back to the Android Geocoder. A usable name is saved under "City" and returned; otherwise
 * getCity returns the last saved city, or null if none was ever saved.
 */
package common.location;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;

import common.util.StringFactory;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class LocationFactory {
	public static String getCity(Context m) {
		String City = null;
		String myLongitude = getDefaultLon(m);
		String myLatitude = getDefaultLat(m);
		City = LocationFactory.getCityByLocation(m, myLatitude, myLongitude);
		if (StringFactory.isBlank(City)){
			City = getDefaultCity(m);
		}else{
			LocationFactory.setDefaultCity(m, City);
		}

		return City;
	}

	public static String getCityByLocation(Context m, String myLatitude, String myLongitude) {
		String City = null;

		// The test passes when either coordinate is set, but both must parse. For example, lat
		// "31.2" with lon null makes Double.valueOf throw, and the catch returns null.
		if (!StringFactory.isBlank(myLatitude) || !StringFactory.isBlank(myLongitude)) {
			double Latitude = 0;
			double Longitude = 0;
			try {
				Latitude = Double.valueOf(myLatitude);
				Longitude = Double.valueOf(myLongitude);
			} catch (Exception e) {
				return City;
			}
			
			// The Sina lookup receives the original strings; the parsed doubles are used only by
			// the Geocoder fallback.
			City = SinaLocation.getCityFromSina(myLatitude, myLongitude,m);
			if (StringFactory.isBlank(City)){
				Geocoder gc = new Geocoder(m, Locale.getDefault());
				List<Address> lstAddr = null;
				try {
					// At most one match is requested; an IOException, such as no network or no
					// backend, returns null.
					lstAddr = gc.getFromLocation(Latitude, Longitude, 1);
				} catch (IOException e) {
					return City;
				}
	
				if (lstAddr != null && lstAddr.size() > 0) {
					Address adr = lstAddr.get(0);
					if (lstAddr.size() > 0) {
						City = adr.getLocality();
					}
				}
			}

			// The result from either source is normalised the same way. "上海市" becomes "上海", while
			// "Shanghai", a bare "市", blank text or the literal "null" all become null.
			if (City!=null) {
				if (!"null".equalsIgnoreCase(City) && !StringFactory.isBlank(City)) {
					// 只接受以“市”结尾的城市名，并去掉“市”
					if (City.length() > 1 && City.substring(City.length() - 1).equalsIgnoreCase("市")) {
						City = City.substring(0, City.length() - 1);
					} else {
						City = null;
					}
				} else {
					City = null;
				}
			}
		}

		return City;
	}

	public static String getDefaultLon(Context m) {
		return m.getSharedPreferences("LOCATION", Context.MODE_PRIVATE).getString("Lon", null);
	}

	public static String getDefaultLat(Context m) {
		return m.getSharedPreferences("LOCATION", Context.MODE_PRIVATE).getString("Lat", null);
	}

	public static void setDefaultLocation(Context m, String myLatitude, String myLongitude) {
		SharedPreferences locationSetting = m.getSharedPreferences("LOCATION", Context.MODE_PRIVATE);
		locationSetting.edit().putString("Lat", myLatitude).putString("Lon", myLongitude).commit();
	}
	private static void setDefaultCity(Context m, String City) {
		SharedPreferences locationSetting = m.getSharedPreferences("LOCATION", Context.MODE_PRIVATE);
		locationSetting.edit().putString("City", City).commit();
	}
	private static String getDefaultCity(Context m) {
		return m.getSharedPreferences("LOCATION", Context.MODE_PRIVATE).getString("City", null);
	}
}
