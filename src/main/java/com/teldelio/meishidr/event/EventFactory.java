/*
 * Fetches the logged-in user's event XML, counts its eventInfo entries and caches the count as a
 * string under key EventNumber in the private EVENT SharedPreferences file, which getEvent,
 * setEvent and clearEvent share. The network calls run only when the account reports it has logged
 * in; otherwise they yield an empty string.
 */
package com.teldelio.meishidr.event;

import android.content.Context;
import android.content.SharedPreferences;

import com.teldelio.meishidr.account.storage.Account;
import com.teldelio.meishidr.account.storage.AccountFactory;

import common.http.Http;
import common.staticvalue.HttpUrl;

/**
 * event事件工厂
 *
 */
public class EventFactory
{
	/*
	 * 从服务器获取event
	 */
	public static String getEventCount(Context context)
	{
		// The result is always a number in string form. When not logged in, urlEvent returns "",
		// which countXmlReader cannot parse, so "0" overwrites the cached count.
		int inteventcount = 0;
		String eventCount = null;
		String eventinfo = urlEvent(context);
		
		inteventcount = EventInfoXmlReader.countXmlReader(eventinfo);
		eventCount = inteventcount + "";

		setEvent(context, eventCount);
		return eventCount;
	}

	public static String urlEvent(Context context)
	{
		String result = "";
		Account ab = AccountFactory.getAccountBean(context);
		if (ab.hasLogged())
		{
			result = Http.Get(HttpUrl.GET_EVENT, ab, true, context).getResult();
		}
		return result;
	}

	public static String urlEvent(Context context, int page)
	{
		String result = "";
		Account ab = AccountFactory.getAccountBean(context);
		if (ab.hasLogged())
		{
			result = Http.Get(
					HttpUrl.GET_EVENT + "?" + page, ab, true, context).getResult();
		}
		return result;
	}

	/*
	 * 获取本地事件
	 */
	public static String getEvent(Context context)
	{
		SharedPreferences eventSetting = context.getSharedPreferences(
				"EVENT", Context.MODE_PRIVATE);
		String eventNum = eventSetting.getString("EventNumber", null);
		return eventNum;
	}

	/*
	 * 设置本地event
	 */
	public static void setEvent(Context context, String eventNum)
	{
		SharedPreferences eventSetting = context.getSharedPreferences(
				"EVENT", Context.MODE_PRIVATE);
		eventSetting.edit().putString("EventNumber", eventNum).commit();
	}

	public static void clearEvent(Context context)
	{
		SharedPreferences eventSetting = context.getSharedPreferences(
				"EVENT", Context.MODE_PRIVATE);
		// Putting null removes the key, so getEvent then returns null, as it does before any
		// setEvent. commit writes synchronously.
		eventSetting.edit().putString("EventNumber", null).commit();
	}
}
