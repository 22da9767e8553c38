/*
 * Looks up a city name by sending longitude, then latitude, to the Sina geocoding XML endpoint via
 * Http.Get. The reply is parsed with AddressXmlReader and the first record's city_name is
 * returned. A blank reply or an empty list gives null.
 */
package common.location;

import android.content.Context;

import common.http.Http;
import common.util.StringFactory;

import java.util.List;

public class SinaLocation {

	/**
	 * The base host can be overridden with the "sina.map.url" system property, which is read once
	 * when the class loads.
	 */
	private static String SinaAddressUrl = System.getProperty("sina.map.url", "http://api.map.sina.com.cn") + "/geocode/geo_to_address.xml?coordinate=";
	
	public static String getCityFromSina(String myLatitude, String myLongitude,Context ctx) {
		String City = null;
		
		String Response = Http.Get(SinaAddressUrl + myLongitude+","+myLatitude+ "&source=YOUR_SINA_APP_KEY",ctx).getResult();
		if (!StringFactory.isBlank(Response)){
			List<AddressBean> Results = AddressXmlReader.xmlReader(Response);
			if (Results == null || Results.size()<=0){
				return City;
			}
			AddressBean address = Results.get(0);
			if(address==null){
				return City;
			}
			City = address.getCity_name();
			if (!StringFactory.isBlank(City)){
				return City;
			}
		}
		return City;
	}


}
