/*
 * Parses a paged food list. The root element's pageNo, pageSize, totalCount and totalPages
 * attributes are read as strings, then every food element below the root becomes a Food filled
 * from its foodId and foodName children. All values go into one map, with the foods under
 * ItemsList.
 */
package com.teldelio.meishidr.food;

import common.util.NodeText;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 解析餐厅美食名称分页列表的XML
 */
public class FoodXmlReader {

	/**
	 * null返回空Map；否则总有pageNo、pageSize、totalCount、totalPages和ItemsList。
	 * 根节点缺少任一分页属性时不读美食，出错时只保留已读到的部分。
	 */
	public static Map<String, Object> xmlReader(String inString) {
		Map<String, Object> params = new HashMap<String, Object>();
		List<Food> foods = new ArrayList<Food>();
		String pageNo = null;
		String pageSize = null;
		String totalCount = null;
		String totalPages = null;
		if (inString != null) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try {
				// Any document with a DOCTYPE is rejected and falls into the catch, leaving the
				// page values null and the list empty.
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException ignored) {
				// 解析器不支持该特性
			}
			try {
				Element root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(inString.getBytes())).getDocumentElement();
				NamedNodeMap attributes = root.getAttributes();
				// getNamedItem returns null for a missing attribute, and the resulting
				// NullPointerException lands in the catch. For example, with pageSize missing,
				// pageNo is set, the other three stay null and no food is read.
				pageNo = attributes.getNamedItem("pageNo").getNodeValue();
				pageSize = attributes.getNamedItem("pageSize").getNodeValue();
				totalCount = attributes.getNamedItem("totalCount").getNodeValue();
				totalPages = attributes.getNamedItem("totalPages").getNodeValue();
				// Finds food at any depth under the root, in document order.
				NodeList nodeList = root.getElementsByTagName("food");
				for (int i = 0; i < nodeList.getLength(); i++) {
					Food food = new Food();
					NodeList childsNodes = nodeList.item(i).getChildNodes();
					for (int j = 0; j < childsNodes.getLength(); j++) {
						Node node = childsNodes.item(j);
						if (node.getNodeType() == Node.ELEMENT_NODE) {
							if ("foodId".equals(node.getNodeName())) {
								food.setFoodId(text(node));
							} else if ("foodName".equals(node.getNodeName())) {
								food.setFoodName(text(node));
							}
						}
					}
					// Added even without foodId or foodName children, leaving those fields null.
					foods.add(food);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Runs after the catch, so the keys are present even when parsing failed, possibly
			// with null values.
			params.put("pageNo", pageNo);
			params.put("pageSize", pageSize);
			params.put("totalCount", totalCount);
			params.put("totalPages", totalPages);
			params.put("ItemsList", foods);
		}
		return params;
	}

	// 读不出文本时为空字符串
	private static String text(Node node) {
		try {
			return NodeText.GetNodeText(node.getChildNodes());
		} catch (Exception e) {
			return "";
		}
	}
}
