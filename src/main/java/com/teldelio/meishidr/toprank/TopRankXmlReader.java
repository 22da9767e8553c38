/*
 * Parses a paged leaderboard response into a map: the root's pageNo, pageSize, totalCount and
 * totalPages attributes are stored as strings under those keys, and each topRank element becomes a
 * TopRank in a list under "ItemsList". Each TopRank gets the text of its count, genericId,
 * genericImg, genericName, type, week and year children, matched ignoring case, with unknown
 * children skipped. Null input returns an empty map; a parse failure still returns the map holding
 * whatever was read before the error.
 */
package com.teldelio.meishidr.toprank;

import common.util.NodeText;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TopRankXmlReader {
	/**
	 * 解析排行榜返回的xml
	 * 
	 * @param inString
	 * @return
	 */
	public static Map<String, Object> xmlReader(String inString) {
		// Null input leaves this map with no keys at all, while any non-null input gets all five
		// keys.
		Map<String, Object> params = new HashMap<String, Object>();
		List<TopRank> items = new ArrayList<TopRank>();
		String pageNo = null;
		String pageSize = null;
		String totalCount = null;
		String totalPages = null;
		if (inString != null) {
			InputStream inStream = new ByteArrayInputStream(inString.getBytes());
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			// 禁止DOCTYPE和实体展开，防止外部实体注入
			try {
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// 解析器不支持该特性时继续
			}
			factory.setExpandEntityReferences(false);
			try {
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document dom = builder.parse(inStream);
				Element root = dom.getDocumentElement();
				// A missing attribute makes getNamedItem return null and getNodeValue throw,
				// ending the parse with no items; attributes read before it keep their values.
				pageNo = root.getAttributes().getNamedItem("pageNo")
						.getNodeValue();
				pageSize = root.getAttributes().getNamedItem("pageSize")
						.getNodeValue();
				totalCount = root.getAttributes().getNamedItem("totalCount")
						.getNodeValue();
				totalPages = root.getAttributes().getNamedItem("totalPages")
						.getNodeValue();
				// Matches topRank descendants at any depth, case-sensitively, in document order.
				NodeList nodeList = root.getElementsByTagName("topRank");

				for (int i = 0; i < nodeList.getLength(); i++) {
					// A fresh TopRank per element; fields with no matching child stay null.
					TopRank itemBean = new TopRank();
					Element personNode = (Element) nodeList.item(i);
					NodeList childsNodes = personNode.getChildNodes();
					for (int j = 0; j < childsNodes.getLength(); j++) {
						Node node = childsNodes.item(j);
						if (node.getNodeType() == Node.ELEMENT_NODE) {
							Element childNode = (Element) node;
							if ("count".equalsIgnoreCase(childNode
									.getNodeName())) {
								try {
									itemBean.setCount(NodeText.GetNodeText(childNode.getChildNodes()));
								} catch (Exception e) {
									itemBean.setCount("");
								}

							} else if ("genericId".equalsIgnoreCase(childNode
									.getNodeName())) {
								try {
									itemBean.setGenericId(NodeText.GetNodeText(childNode.getChildNodes()));
								} catch (Exception e) {
									itemBean.setGenericId("");
								}
							} else if ("genericImg".equalsIgnoreCase(childNode
									.getNodeName())) {
								try {
									itemBean.setGenericImg(NodeText.GetNodeText(childNode.getChildNodes()));
								} catch (Exception e) {
									itemBean.setGenericImg("");
								}
							} else if ("genericName".equalsIgnoreCase(childNode
									.getNodeName())) {
								try {
									itemBean.setGenericName(NodeText.GetNodeText(childNode.getChildNodes()));
								} catch (Exception e) {
									itemBean.setGenericName("");
								}
							} else if ("type".equalsIgnoreCase(childNode
									.getNodeName())) {
								try {
									itemBean.setType(NodeText.GetNodeText(childNode.getChildNodes()));
								} catch (Exception e) {
									itemBean.setType("");
								}
							} else if ("week".equalsIgnoreCase(childNode
									.getNodeName())) {
								try {
									itemBean.setWeek(NodeText.GetNodeText(childNode.getChildNodes()));
								} catch (Exception e) {
									itemBean.setWeek("");
								}
							} else if ("year".equalsIgnoreCase(childNode
									.getNodeName())) {
								try {
									itemBean.setYear(NodeText.GetNodeText(childNode.getChildNodes()));
								} catch (Exception e) {
									itemBean.setYear("");
								}
							}

						}
					}
					// Items keep document order, so index 0 is the first topRank element, and an
					// element with no recognized children still adds an all-null TopRank.
					items.add(itemBean);
				}
				inStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// These puts sit after the try, so on a parse error the keys still exist, with null
			// for unread values and the items gathered so far.
			params.put("pageNo", pageNo);
			params.put("pageSize", pageSize);
			params.put("totalCount", totalCount);
			params.put("totalPages", totalPages);
			params.put("ItemsList", items);
		}
		return params;
	}
}
