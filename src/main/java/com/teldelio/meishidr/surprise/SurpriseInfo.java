/*
 * Fetches surprise data from the server through Http.Get and parses the XML replies with an
 * XmlPullParser into MySurpriseBean or SurpriseBean objects. The instance methods use the stored
 * context for account lookup and HTTP, and they return a SurpriseMapSer holding "list",
 * "totalCount" and, when present, paging values. The nearby-surprise query also gives each bean
 * its distance from a map centre and sorts the list by it. A static method parses an
 * already-fetched string into a single bean. Parser errors are caught and printed, and whatever
 * was built up to that point is returned.
 */
package com.teldelio.meishidr.surprise;

import android.content.Context;
import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.teldelio.meishidr.account.storage.Account;
import com.teldelio.meishidr.account.storage.AccountFactory;

import common.http.Http;
import common.staticvalue.HttpUrl;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 惊喜信息的获取与解析
 *
 */
public class SurpriseInfo {

    /**
     * Used for the account lookup and for every Http.Get call.
     */
    private Context context;

    public SurpriseInfo(Context context) {
        super();
        this.context = context;
    }

    /**
     * 将返回的String做解析，提取用户的惊喜信息
     *
     * @param xml
     *            一个XML，其里面包括了用户的惊喜信息
     */
    public static MySurpriseBean praseMySurpriseXML(String xml) {
        // Stays null if the XML has no "surprise" start tag or parsing fails before one.
        MySurpriseBean msb = null;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(xml));

            // 这个变量管理当前的标签类型，比如DOCUMENT, START_TAG, TEXT, END_TAG, END_DOCUMENT
            int eventType = xpp.getEventType();
            // 开始处理XML中的标签
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String tmp = xpp.getName();
                    if ("surprises".equals(tmp)) {
                        // 根标签无需处理
                    } else if ("surprise".equals(tmp)) {
                        // Each "surprise" start tag replaces msb, so only the last surprise's
                        // fields are returned. A field tag seen before any "surprise" tag throws
                        // NullPointerException.
                        msb = new MySurpriseBean();
                    } else if ("cafeName".equals(tmp)) {
                        // next() moves to the element's text; for an empty element it reaches the
                        // END_TAG instead, and getText then returns null.
                        xpp.next();
                        msb.setCafeName(xpp.getText());
                    } else if ("completeCount".equals(tmp)) {
                        xpp.next();
                        msb.setCompleteCount(xpp.getText());
                    } else if ("completeFoods".equals(tmp)) {
                        xpp.next();
                        msb.setCompleteFoods(xpp.getText());
                    } else if ("description".equals(tmp)) {
                        xpp.next();
                        msb.setDescription(xpp.getText());
                    } else if ("id".equals(tmp)) {
                        xpp.next();
                        msb.setId(xpp.getText());
                    } else if ("groupId".equals(tmp)) {
                        xpp.next();
                        msb.setGroupId(xpp.getText());
                    } else if ("beginDate".equals(tmp)) {
                        xpp.next();
                        msb.setBeginDate(xpp.getText());
                    } else if ("endDate".equals(tmp)) {
                        xpp.next();
                        msb.setEndDate(xpp.getText());
                    } else if ("status".equals(tmp)) {
                        xpp.next();
                        msb.setStatus(xpp.getText());
                    } else if ("address".equals(tmp)) {
                        xpp.next();
                        msb.setAddress(xpp.getText());
                    } else if ("obtainTime".equals(tmp)) {
                        xpp.next();
                        String tmpText = xpp.getText();
                        System.out.println(tmpText);
                        // Keeps characters 0 to 9 and 11 to 15, turning "yyyy-MM-ddTHH:mm:ss" into
                        // "yyyy-MM-dd HH:mm". Text shorter than 16 characters throws
                        // StringIndexOutOfBoundsException, which neither catch clause handles.
                        tmpText = tmpText.substring(0, 10) + " "
                                + tmpText.substring(11, 16);
                        msb.setObtainTime(tmpText);
                    } else if ("single".equals(tmp)) {
                        xpp.next();
                        msb.setSingle(xpp.getText());
                    } else if ("multiple".equals(tmp)) {
                        xpp.next();
                        msb.setMultiple(xpp.getText());
                    } else if ("multipleProgress".equals(tmp)) {
                        xpp.next();
                        msb.setMultipleProgress(xpp.getText());
                    } else if ("auth".equals(tmp)) {
                        xpp.next();
                        msb.setAuth(xpp.getText());
                        System.out.println(msb.getAuth());
                    }
                }
                eventType = xpp.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Partial or null after a caught parser error.
        return msb;
    }

    /**
     * 获取用户的惊喜列表。
     *
     * @return 包含惊喜列表及分页信息的Map
     */
    public SurpriseMapSer getMySuprises() {
        SurpriseMapSer map = new SurpriseMapSer();
        List<MySurpriseBean> list = new ArrayList<MySurpriseBean>();
        // 将当前用户的惊喜信息全部加载出来并放到一个List中去
        String str = "";
        // Without a logged-in account str stays empty, like a failed request, and the list is
        // empty.
        Account ab = AccountFactory.getAccountBean(context);
        if (ab.hasLogged()) {
            // The account is passed along so the request is made on behalf of the logged-in user.
            str = Http.Get(HttpUrl.MY_SURPRISE, ab, true, context).getResult();
        }
        MySurpriseBean msb = null;
        System.out.println(str + "");
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(str));

            // 这个变量管理当前的标签类型，比如DOCUMENT, START_TAG, TEXT,
            // END_TAG,END_DOCUMENT
            int eventType = xpp.getEventType();
            // 开始处理XML中的标签
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String tmp = xpp.getName();
                    if ("surprises".equals(tmp)) {
                        // The page number is taken by attribute position, not by name, so it
                        // depends on the order the server writes attributes in.
                        String pageNo = xpp.getAttributeValue(0);
                        xpp.getAttributeValue(1);
                        xpp.getAttributeValue(3);
                        map.put("pageNo", pageNo);
                    } else if ("surprise".equals(tmp)) {
                        // Same per-surprise handling as praseMySurpriseXML, but here each finished
                        // bean is also collected at its end tag.
                        msb = new MySurpriseBean();
                    } else if ("cafeName".equals(tmp)) {
                        xpp.next();
                        msb.setCafeName(xpp.getText());
                    } else if ("completeCount".equals(tmp)) {
                        xpp.next();
                        msb.setCompleteCount(xpp.getText());
                    } else if ("completeFoods".equals(tmp)) {
                        xpp.next();
                        msb.setCompleteFoods(xpp.getText());
                    } else if ("description".equals(tmp)) {
                        xpp.next();
                        msb.setDescription(xpp.getText());
                    } else if ("id".equals(tmp)) {
                        xpp.next();
                        msb.setId(xpp.getText());
                    } else if ("groupId".equals(tmp)) {
                        xpp.next();
                        msb.setGroupId(xpp.getText());
                    } else if ("beginDate".equals(tmp)) {
                        xpp.next();
                        msb.setBeginDate(xpp.getText());
                    } else if ("endDate".equals(tmp)) {
                        xpp.next();
                        msb.setEndDate(xpp.getText());
                    } else if ("status".equals(tmp)) {
                        xpp.next();
                        msb.setStatus(xpp.getText());
                    } else if ("address".equals(tmp)) {
                        xpp.next();
                        msb.setAddress(xpp.getText());
                    } else if ("obtainTime".equals(tmp)) {
                        xpp.next();
                        String tmpText = xpp.getText();
                        System.out.println(tmpText);
                        tmpText = tmpText.substring(0, 10) + " "
                                + tmpText.substring(11, 16);
                        msb.setObtainTime(tmpText);
                    } else if ("single".equals(tmp)) {
                        xpp.next();
                        msb.setSingle(xpp.getText());
                    } else if ("multiple".equals(tmp)) {
                        xpp.next();
                        msb.setMultiple(xpp.getText());
                    } else if ("multipleProgress".equals(tmp)) {
                        xpp.next();
                        msb.setMultipleProgress(xpp.getText());
                    } else if ("auth".equals(tmp)) {
                        xpp.next();
                        msb.setAuth(xpp.getText());
                        System.out.println(msb.getAuth());
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    // Added whatever fields it got, so beans with missing fields still reach the
                    // list.
                    if ("surprise".equals(xpp.getName())) {
                        // 将这个Surprise放到List中去
                        list.add(msb);
                    }
                }
                eventType = xpp.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The count of beans parsed from this reply, not a total reported by the server.
        map.put("totalCount", "" + list.size());
        map.put("list", list);
        return map;
    }

    /**
     * 获得惊喜列表
     *
     * @return 返回一个添加的Map
     */
    public SurpriseMapSer getSuprises(String latBegin, String latEnd,
                                      String lonBegin, String lonEnd, GeoPoint centerGeoPoint) {
        SurpriseMapSer map = new SurpriseMapSer();
        List<SurpriseBean> list = new ArrayList<SurpriseBean>();
        // 从服务器上面抓取取的惊喜信息，放到一个字符串里面。
        String url=HttpUrl.SURPRISE + "latBegin=" + latBegin + "&latEnd=" + latEnd + "&lonBegin=" + lonBegin + "&lonEnd=" + lonEnd + "&pageSize=100";
        // The bounding box values are appended without encoding, and pageSize is fixed at 100,
        // which caps how many groups one reply can hold.
        Log.i("SupriseInfo",url);
        // No account is passed, unlike getMySuprises.
        String str = Http.Get(url, true, context).getResult();

        SurpriseBean sb = null;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // With namespaces on, getName returns the local name without any prefix, so the
            // SurpriseTags constants match prefixed tags too.
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(str));
            // 这个变量管理当前的标签类型，比如DOCUMENT, START_TAG, TEXT, END_TAG, END_DOCUMENT
            int eventType = xpp.getEventType();
            // 开始处理XML中的标签
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String tagName = xpp.getName();
                    if (tagName.equals(SurpriseTags.SURPRISE_GROUPS)) {
                        // Attributes 0, 1 and 3 are read by position as pageNo, pageSize and
                        // totalPage; attribute 2 is skipped.
                        String pageNo = xpp.getAttributeValue(0);
                        String pageSize = xpp.getAttributeValue(1);
                        String totalPage = xpp.getAttributeValue(3);
                        map.put("pageNo", pageNo);
                        map.put("pageSize", pageSize);
                        map.put("totalPage", totalPage);
                    } else if (tagName.equals(SurpriseTags.SURPRISE_GROUP)) {
                        sb = new SurpriseBean();
                    } else if (tagName.equals(SurpriseTags.BEGIN_DATE)) {
                        xpp.next();
                        // Keeps the text before the first "T", so "yyyy-MM-ddTHH:mm:ss" becomes
                        // "yyyy-MM-dd". With no "T", indexOf gives -1 and substring throws an
                        // uncaught StringIndexOutOfBoundsException.
                        String tmp = xpp.getText().substring(0,
                                xpp.getText().indexOf("T"));
                        sb.setBeginDate(tmp);
                    } else if (tagName.equals(SurpriseTags.ADDRESS)) {
                        xpp.next();
                        sb.setAddress(xpp.getText());
                    } else if (tagName.equals(SurpriseTags.CAFE_ID)) {
                        xpp.next();
                        sb.setCafeId(xpp.getText());
                    } else if (tagName.equals(SurpriseTags.CAFE_NAME)) {
                        xpp.next();
                        sb.setCafeName(xpp.getText());
                    } else if (tagName.equals(SurpriseTags.DESCRIPTION)) {
                        xpp.next();
                        sb.setDescription(xpp.getText());
                    } else if (tagName.equals(SurpriseTags.END_DATE)) {
                        xpp.next();
                        String tmp = xpp.getText().substring(0,
                                xpp.getText().indexOf("T"));
                        sb.setEndDate(tmp);
                    } else if (tagName.equals(SurpriseTags.ID)) {
                        xpp.next();
                        sb.setId(xpp.getText());
                    } else if (tagName.equals(SurpriseTags.LAT)) {
                        xpp.next();
                        sb.setLat(xpp.getText());
                    } else if (tagName.equals(SurpriseTags.LON)) {
                        xpp.next();
                        sb.setLon(xpp.getText());
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    // The distance is computed when a group closes, so its lat and lon must
                    // already be set. The centre is in microdegrees and divided by 1000 twice to
                    // get degrees, for example 39904200 becomes 39.9042. The int cast drops the
                    // fraction, and the distance is stored as text.
                    if (xpp.getName().equals(SurpriseTags.SURPRISE_GROUP)) {
                        // 把惊喜信息添加到一个List里面去
                        // 在此计算其和中心点之间的距离
                        // 此处调整从微度为单位到度为单位
                        sb.setDistance(""
                                + (int) getDistance(
                                sb,
                                centerGeoPoint.getLatitudeE6() / 1000.0
                                        / 1000.0,
                                centerGeoPoint.getLongitudeE6()
                                        / 1000.0
                                        / 1000.0)
                                .doubleValue());
                        // The bean is added only after its distance is set, which the sort relies
                        // on.
                        list.add(sb);
                    }
                }
                eventType = xpp.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Counts the parsed groups, while totalPage comes from the server.
        map.put("totalCount", "" + list.size());
        // 设置当前位置并排序
        double lat = centerGeoPoint.getLatitudeE6() / 1000.0;
        double lon = centerGeoPoint.getLongitudeE6() / 1000.0;
        // These values return to microdegrees, but the comparator reads only each bean's stored
        // distance, so they do not affect the order.
        sortByDistance(list, lat * 1000.0, lon
                * 1000.0);
        map.put("list", list);
        return map;
    }

    /**
     * 计算两点之间的距离
     *
     * @param sb
     *            第二个点所在的惊喜信息，提供纬度和经度
     * @param lat1
     *            第一个点的纬度
     * @param lon1
     *            第一个点的经度
     * @return 两点之间的距离
     */
    private Double getDistance(SurpriseBean sb, double lat1, double lon1) {
        // The bean's lat and lon are text; null throws NullPointerException and non-numeric text
        // throws NumberFormatException, and neither is caught by the caller.
        double lat2 = Double.valueOf(sb.getLat());
        double lon2 = Double.valueOf(sb.getLon());

        // The Earth is treated as a sphere of this radius, and the result comes out in the same
        // unit.
        double er = 6378137;
        double PI = 3.1415926;
        // A shortened π is used for every conversion here.
        double radlat1 = (PI * lat1 / 180);
        double radlat2 = (PI * lat2 / 180);
        // 第一点和第二点的直角坐标
        double x1, y1, z1;
        double x2, y2, z2;
        // 根据经纬度计算圆球坐标
        double radlong1 = (PI * lon1 / 180);
        double radlong2 = (PI * lon2 / 180);

        // Latitude becomes the angle from the north pole: 30°N becomes π/2 − π/6 = π/3, and 30°S
        // becomes π/2 + π/6 = 2π/3.
        if (radlat1 < 0)
            radlat1 = PI / 2 + Math.abs(radlat1);// south
        else
            radlat1 = PI / 2 - Math.abs(radlat1);// north or equator
        // Negative longitudes move into 0 to 2π, the same direction on the circle.
        if (radlong1 < 0)
            radlong1 = 2 * PI - Math.abs(radlong1);// west
        if (radlat2 < 0)
            radlat2 = PI / 2 + Math.abs(radlat2);// south
        else
            radlat2 = PI / 2 - Math.abs(radlat2);// north or equator
        if (radlong2 < 0)
            radlong2 = 2 * PI - Math.abs(radlong2);// west

        // 计算直角坐标
        x1 = er * Math.cos(radlong1) * Math.sin(radlat1);
        y1 = er * Math.sin(radlong1) * Math.sin(radlat1);
        z1 = er * Math.cos(radlat1);
        x2 = er * Math.cos(radlong2) * Math.sin(radlat2);
        y2 = er * Math.sin(radlong2) * Math.sin(radlat2);
        z2 = er * Math.cos(radlat2);

        // d is the straight chord between the two points. For example, two points on the equator
        // at 0° and 90° give about (er,0,0) and (0,er,0), so d ≈ er·√2.
        double d = Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2)
                + (z1 - z2) * (z1 - z2));
        // 余弦定理求夹角
        double theta = Math.acos((er * er + er * er - d * d) / (2 * er * er));
        // Arc length equals the central angle times the radius. In the example above, cos θ =
        // (2er² − 2er²)/(2er²) = 0, so θ = π/2 and dist ≈ 6378137 × 1.5707963 ≈ 10,018,754.
        double dist = theta * er;
        return dist;
    }

    /**
     * 对传入的惊喜信息按照与中心点之间的距离排序，距离都存放在SurpriseBean中的distance变量中
     * 序依靠distance比较器
     *
     * @param list
     *            需要排序的惊喜信息列表。
     */
    private void sortByDistance(List<SurpriseBean> list, double lat, double lon) {
        Comparator<SurpriseBean> comparator = new Comparator<SurpriseBean>() {
            @Override
            public int compare(SurpriseBean object1, SurpriseBean object2) {
                // Returns only the sign of the difference, so 120 against 85 gives 1. Equal
                // distances give 0.
                double distance = Double.valueOf(object1.getDistance())
                        - Double.valueOf(object2.getDistance());
                return distance < 0 ? -1 : distance > 0 ? 1 : 0;
            }
        };
        // Collections.sort is stable, so groups at the same whole distance keep their order from
        // the reply.
        Collections.sort(list, comparator);
    }

}
