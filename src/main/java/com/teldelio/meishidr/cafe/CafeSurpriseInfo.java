/*
 * Fetches a cafe's surprises with one GET and pull-parses the XML into CafeSurpriseBean objects,
 * returning them in a map under a single key. A bean is started at each cafeSurprise start tag,
 * filled from the id, descriptionTitle, description and assignedFoods tags inside it, and added at
 * the matching end tag.
 */
package com.teldelio.meishidr.cafe;

import android.content.Context;

import common.http.Http;
import common.staticvalue.HttpUrl;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 餐厅惊喜信息的获取与解析
 */
public class CafeSurpriseInfo {

	/**
	 * 键"cafeSupriseInfo"下总是一个List&lt;CafeSurpriseBean&gt;，请求或解析失败时为空
	 */
	public static Map<String, Object> getCafeSurprises(Context context, String cafeId) {
		Map<String, Object> map = new HashMap<String, Object>();
		List<CafeSurpriseBean> list = new ArrayList<CafeSurpriseBean>();
		try {
			// The cafe id is appended to the URL as is, without encoding.
			String str = Http.Get(HttpUrl.CAFE_SURPRISE + cafeId, true, context).getResult();
			XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
			xpp.setInput(new StringReader(str));
			CafeSurpriseBean csb = null;
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					String tagName = xpp.getName();
					if ("cafeSurprise".equals(tagName)) {
						csb = new CafeSurpriseBean();
					} else if (csb != null && "id".equals(tagName)) {
						csb.setId(xpp.nextText());
					} else if (csb != null && "descriptionTitle".equals(tagName)) {
						csb.setDescriptionTitle(xpp.nextText());
					} else if (csb != null && "description".equals(tagName)) {
						csb.setDescription(xpp.nextText());
					} else if (csb != null && "assignedFoods".equals(tagName)) {
						csb.setAssignedFoods(xpp.nextText());
					}
				} else if (eventType == XmlPullParser.END_TAG && "cafeSurprise".equals(xpp.getName())) {
					list.add(csb);
					csb = null;
				}
				eventType = xpp.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Dropping the surprises already read makes the result all or nothing.
			list.clear();
		}
		map.put("cafeSupriseInfo", list);
		return map;
	}
}
