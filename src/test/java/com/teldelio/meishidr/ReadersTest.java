/*
 * Feeds small XML strings to the server readers and checks paging, required attributes, which
 * items are dropped, and the huodong tag rule. The last test reads surprise groups from the Host
 * server after resetting it.
 */
package com.teldelio.meishidr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.android.maps.GeoPoint;
import com.teldelio.meishidr.activity.Activity;
import com.teldelio.meishidr.activity.ActivityXmlReader;
import com.teldelio.meishidr.cafe.CafeBasicInfoXmlReader;
import com.teldelio.meishidr.checkin.CheckinInfoXmlReader;
import com.teldelio.meishidr.checkin.comment.CommentForCheckinXmlReader;
import com.teldelio.meishidr.event.EventInfoXmlReader;
import com.teldelio.meishidr.food.FoodXmlReader;
import com.teldelio.meishidr.huodong.HuodongXmlReader;
import com.teldelio.meishidr.surprise.SurpriseInfo;
import com.teldelio.meishidr.surprise.SurpriseMapSer;
import com.teldelio.meishidr.user.FollowUserXmlReader;
import com.teldelio.meishidr.user.UserBasicInfoXmlReader;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.Host;

/** 各页面所依赖的服务器XML解析规则 */
@RunWith(RobolectricTestRunner.class)
public class ReadersTest {

	/**
	 * Two tags rank above 10000 and one ranks 100. The later of the two high-ranked tags is the
	 * expected huodong.
	 */
	private static final String TAGS = "<tags><tag><tagName>春季美食节</tagName><rank>10001</rank></tag>"
			+ "<tag><tagName>中秋月饼大赏</tagName><rank>10002</rank></tag><tag><tagName>精选</tagName><rank>100</rank></tag></tags>";

	// 带齐四个分页属性时读出分页与条目；少了totalPages时一条也不读
	private static void paged(Function<String, Map<String, Object>> reader, String root, String item) {
		// Carries all four paging attributes with one item inside; pageNo 2 and totalPages 2 are
		// expected back as strings.
		String xml = "<" + root + " pageNo=\"2\" pageSize=\"10\" totalCount=\"11\" totalPages=\"2\">" + item + "</" + root + ">";
		Map<String, Object> m = reader.apply(xml);
		assertEquals(root, "2", m.get("pageNo"));
		assertEquals(root, "2", m.get("totalPages"));
		assertEquals(root, 1, ((List<?>) m.get("ItemsList")).size());
		// Removing only totalPages must empty the list, which shows the reader needs every one of
		// the four attributes before it reads any items.
		assertEquals(root, 0, ((List<?>) reader.apply(xml.replace(" totalPages=\"2\"", "")).get("ItemsList")).size());
	}

	@Test
	public void pagedListsReadPagingAndNeedAllFourRootAttributes() {
		// Each line passes a reader, its root element and one item element, so every reader is
		// checked by the same rule.
		paged(CafeBasicInfoXmlReader::xmlReader, "cafeBasicInfos", "<cafeBasicInfo><id>ca0001</id><name>弄堂小馆</name></cafeBasicInfo>");
		paged(FoodXmlReader::xmlReader, "foods", "<food><foodId>f00001</foodId><foodName>生煎包</foodName></food>");
		paged(FollowUserXmlReader::xmlReader, "followUsers", "<followUser><id>4e2a01</id><name>小美</name></followUser>");
		paged(UserBasicInfoXmlReader::xmlReader, "userBasicInfos", "<userBasicInfo><id>4e2a01</id><name>小美</name></userBasicInfo>");
		paged(CommentForCheckinXmlReader::xmlReader, "commentForCheckins", "<commentForCheckin><comment>好吃</comment><id>m1</id></commentForCheckin>");
		paged(EventInfoXmlReader::xmlReader, "eventInfos", "<eventInfo><content>好吃</content><id>e01</id><genericName>生煎包</genericName></eventInfo>");
		paged(HuodongXmlReader::xmlReader, "huodongExts", "<huodongExt><rank>10001</rank><status>1</status><tag>春季美食节</tag></huodongExt>");
	}

	@Test
	public void activityFeedNeedsBeginTimeAndDropsItemsWithoutId() {
		String xml = "<activities beginTime=\"1300000000000\"><activity><id>ac40001</id><foodName>生煎包</foodName></activity>"
				+ "<activity><id></id><foodName>小馄饨</foodName></activity><activity><foodName>红烧肉</foodName></activity></activities>";
		Map<String, Object> m = ActivityXmlReader.xmlReader(xml);
		assertEquals("1300000000000", m.get("BeginTime"));
		List<?> items = (List<?>) m.get("ItemsList");
		// Of the three activities, the one with an empty id and the one without an id are dropped,
		// leaving ac40001.
		assertEquals(1, items.size());
		assertEquals("ac40001", ((Activity) items.get(0)).getId());
		m = ActivityXmlReader.xmlReader(xml.replace(" beginTime=\"1300000000000\"", ""));
		// Without beginTime there is no BeginTime entry and no items at all, even for entries that
		// have ids.
		assertNull(m.get("BeginTime"));
		assertEquals(0, ((List<?>) m.get("ItemsList")).size());
	}

	@Test
	public void huodongIsTheLastTagRankedAbove10000() {
		List<?> items = (List<?>) ActivityXmlReader.xmlReader("<activities beginTime=\"1\"><activity><id>ac40001</id>" + TAGS
				+ "</activity><activity><id>ac40002</id><tags><tag><tagName>精选</tagName><rank>10000</rank></tag></tags></activity></activities>")
				.get("ItemsList");
		assertEquals("中秋月饼大赏", ((Activity) items.get(0)).getHuodong());
		// Rank exactly 10000 gives no huodong, so the bound is strictly above 10000.
		assertNull(((Activity) items.get(1)).getHuodong());
		// The checkin reader must follow the same rule on the same tags.
		assertEquals("中秋月饼大赏", CheckinInfoXmlReader.xmlReaderOne("<checkinInfos><checkinInfo><checkinId>c40001</checkinId>" + TAGS
				+ "</checkinInfo></checkinInfos>").get(0).getHuodong());
	}

	@Test
	public void goingHuodongsKeepADateOnlyEndTimeWithAColonOffset() {
		// The end time is a date followed by a colon-separated offset, with no clock part, and the
		// item must still be kept.
		List<?> items = (List<?>) HuodongXmlReader.xmlGoingReader("<huodongExts pageNo=\"1\" pageSize=\"10\" totalCount=\"1\" totalPages=\"1\">"
				+ "<huodongExt><endTime>2099-12-31+08:00</endTime><status>1</status><tag>春季美食节</tag></huodongExt></huodongExts>").get("ItemsList");
		assertEquals(1, items.size());
	}

	@Test
	public void surpriseGroupsTakePagingFromRootAttributesByPosition() {
		// Resets first so the server answers with its starting data, whatever earlier tests
		// changed.
		Host.server().reset();
		// The four strings bound a box around the center point, which is given in microdegrees
		// (31230400 is 31.2304 degrees).
		SurpriseMapSer m = new SurpriseInfo(RuntimeEnvironment.getApplication()).getSuprises("31", "31.5", "121.2", "121.7",
				new GeoPoint(31230400, 121473700));
		// These values are read by their position among the root's attributes, so attribute order
		// in the response matters.
		assertEquals("1", m.get("pageNo"));
		assertEquals("100", m.get("pageSize"));
		assertEquals("1", m.get("totalPage"));
		// Two groups are expected from the server's reset data.
		assertEquals(2, ((List<?>) m.get("list")).size());
	}
}
