/*
 * Turns a check-in XML reply into CheckinInfo objects with the DOM parser. Each checkinInfo
 * element becomes one item, its direct child elements fill the fields, and a tags child is handed
 * to readTags to pick the huodong name. text() wraps NodeText, so a child whose text cannot be
 * read becomes an empty string instead of aborting the item.
 */
package com.teldelio.meishidr.checkin;

import common.util.NodeText;
import common.util.StringFactory;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 解析签到详细信息的XML
 */
public class CheckinInfoXmlReader {

	/**
	 * 任意层级的checkinInfo各成一项，子节点名不区分大小写；null或解析出错时返回空的或已读到的部分列表
	 */
	public static List<CheckinInfo> xmlReaderOne(String inString) {
		List<CheckinInfo> items = new ArrayList<CheckinInfo>();
		if (inString != null) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try {
				// Any document with a DOCTYPE is rejected, so such input ends in the catch below
				// with an empty list.
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException ignored) {
				// 解析器不支持该特性
			}
			try {
				// getBytes uses the platform default charset to encode the text before parsing.
				Document dom = factory.newDocumentBuilder().parse(new ByteArrayInputStream(inString.getBytes()));
				// Matches checkinInfo at any depth, in document order and with exact case, unlike
				// the child names below.
				NodeList nodeList = dom.getElementsByTagName("checkinInfo");
				for (int i = 0; i < nodeList.getLength(); i++) {
					CheckinInfo item = new CheckinInfo();
					NodeList childsNodes = nodeList.item(i).getChildNodes();
					// Only direct children are read; deeper elements are ignored, apart from those
					// under tags.
					for (int j = 0; j < childsNodes.getLength(); j++) {
						Node node = childsNodes.item(j);
						if (node.getNodeType() != Node.ELEMENT_NODE) {
							continue;
						}
						Element child = (Element) node;
						String name = child.getNodeName();
						if ("tags".equalsIgnoreCase(name)) {
							readTags(child, item);
							// tags is handled apart and skips text(), since its value is nested
							// tag elements rather than text.
							continue;
						}
						String text = text(child);
						if ("checkinId".equalsIgnoreCase(name)) {
							item.setCheckinId(text);
						} else if ("foodImg".equalsIgnoreCase(name)) {
							item.setFoodImg(text);
						} else if ("type".equalsIgnoreCase(name)) {
							item.setType(text);
						} else if ("checkinTime".equalsIgnoreCase(name)) {
							item.setCheckinTime(text);
						} else if ("foodId".equalsIgnoreCase(name)) {
							item.setFoodId(text);
						} else if ("foodName".equalsIgnoreCase(name)) {
							item.setFoodName(text);
						} else if ("userId".equalsIgnoreCase(name)) {
							item.setUserId(text);
						} else if ("userName".equalsIgnoreCase(name)) {
							item.setUserName(text);
						} else if ("cafeId".equalsIgnoreCase(name)) {
							item.setCafeId(text);
						} else if ("cafeName".equalsIgnoreCase(name)) {
							item.setCafeName(text);
						} else if ("rate".equalsIgnoreCase(name)) {
							item.setRate(text);
						} else if ("clientName".equalsIgnoreCase(name)) {
							item.setClientName(text);
						} else if ("description".equalsIgnoreCase(name)) {
							item.setDescription(text);
						} else if ("userLogo".equalsIgnoreCase(name)) {
							item.setUserLogo(text);
						} else if ("lat".equalsIgnoreCase(name)) {
							item.setLat(text);
						} else if ("lon".equalsIgnoreCase(name)) {
							item.setLon(text);
						} else if ("commentCount".equalsIgnoreCase(name)) {
							item.setCommentCount(text);
						} else if ("favoriteCount".equalsIgnoreCase(name)) {
							item.setFavoriteCount(text);
						}
					}
					// Added even when no child matched, so an empty checkinInfo yields an item
					// with all fields null.
					items.add(item);
				}
			} catch (Exception e) {
				// An error partway leaves the items already added in the list.
				e.printStackTrace();
			}
		}
		return items;
	}

	// rank大于10000的标签作为活动名称，多个时取最后一个；rank不是整数的标签跳过
	private static void readTags(Element tags, CheckinInfo item) {
		NodeList tagNodes = tags.getChildNodes();
		for (int k = 0; k < tagNodes.getLength(); k++) {
			Node tagNode = tagNodes.item(k);
			if (tagNode.getNodeType() != Node.ELEMENT_NODE || !"tag".equalsIgnoreCase(tagNode.getNodeName())) {
				continue;
			}
			String name = "";
			String rank = "";
			NodeList subNodes = tagNode.getChildNodes();
			for (int m = 0; m < subNodes.getLength(); m++) {
				Node sub = subNodes.item(m);
				if (sub.getNodeType() == Node.ELEMENT_NODE) {
					if ("tagName".equalsIgnoreCase(sub.getNodeName())) {
						name = text((Element) sub);
					} else if ("rank".equalsIgnoreCase(sub.getNodeName())) {
						rank = text((Element) sub);
					}
				}
			}
			try {
				// Example: rank 20000 with name Tasting sets huodong, rank 500 is skipped, and an
				// empty or non-numeric rank throws NumberFormatException and is skipped too.
				if (Integer.valueOf(rank) > 10000 && !StringFactory.isBlank(name)) {
					item.setHuodong(name);
				}
			} catch (NumberFormatException e) {
			}
		}
	}

	// 读不出文本时为空字符串
	private static String text(Element element) {
		try {
			return NodeText.GetNodeText(element.getChildNodes());
		} catch (Exception e) {
			return "";
		}
	}
}
