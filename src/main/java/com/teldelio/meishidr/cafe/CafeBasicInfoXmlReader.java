/*
 * Parses a paged XML response into a map holding the root's pageNo, pageSize, totalCount and
 * totalPages attributes. It also holds, under ItemsList, a list of CafeBasicInfo built from every
 * cafeBasicInfo element. Null input gives an empty map; otherwise all five keys are present,
 * holding whatever was read before any failure.
 */
package com.teldelio.meishidr.cafe;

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

public class CafeBasicInfoXmlReader {

	public static Map<String, Object> xmlReader(String inString) {

		Map<String, Object> params = new HashMap<String, Object>();
		List<CafeBasicInfo> cafes = new ArrayList<CafeBasicInfo>();
		String pageNo = null;
		String pageSize = null;
		String totalCount = null;
		String totalPages = null;

		// A null string skips parsing entirely, so callers get a map with no keys rather than keys
		// with null values.
		if (null != inString) {

			// getBytes uses the platform default charset, so the parser reads the bytes in that
			// encoding.
			InputStream inStream = new ByteArrayInputStream(
					inString.getBytes());

			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			disableExternalEntities(factory);
			try {
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document dom = builder.parse(inStream);

				Element root = dom.getDocumentElement();

				// A missing attribute makes getNamedItem return null and throws here; the outer
				// catch then leaves the remaining attributes null and the cafe list empty.
				pageNo = root.getAttributes().getNamedItem("pageNo")
						.getNodeValue();
				pageSize = root.getAttributes().getNamedItem("pageSize")
						.getNodeValue();
				totalCount = root.getAttributes().getNamedItem("totalCount")
						.getNodeValue();
				totalPages = root.getAttributes().getNamedItem("totalPages")
						.getNodeValue();

				// getElementsByTagName matches cafeBasicInfo at any depth under the root, in
				// document order.
				NodeList nodeList = root.getElementsByTagName("cafeBasicInfo");
				for (int i = 0; i < nodeList.getLength(); i++) {
					CafeBasicInfo checkinDetailCafeNameBean = new CafeBasicInfo();
					Element personNode = (Element) nodeList.item(i);
					NodeList childsNodes = personNode.getChildNodes();
					// Only element children are read, so text and whitespace nodes are skipped.
					// Tags not listed below are ignored, and a repeated tag overwrites the earlier
					// value.
					for (int j = 0; j < childsNodes.getLength(); j++) {
						Node node = childsNodes.item(j);
						if (node.getNodeType() == Node.ELEMENT_NODE) {
							Element childNode = (Element) node;

							if ("id".equals(childNode.getNodeName())) {

								try {
									// If reading the text throws, the field becomes an empty
									// string, and the rest of the cafe is still read.
									checkinDetailCafeNameBean
											.setId(NodeText.GetNodeText(childNode
													.getChildNodes()));
								} catch (Exception e) {
									checkinDetailCafeNameBean.setId("");
								}
							} else if ("name".equals(childNode.getNodeName())) {

								try {
									checkinDetailCafeNameBean
											.setName(NodeText.GetNodeText(childNode
													.getChildNodes()));
								} catch (Exception e) {
									checkinDetailCafeNameBean.setName("");
								}
							} else if ("province".equals(childNode
									.getNodeName())) {

								try {
									checkinDetailCafeNameBean
											.setProvince(NodeText
													.GetNodeText(childNode
															.getChildNodes()));
								} catch (Exception e) {
									checkinDetailCafeNameBean.setProvince("");
								}
							} else if ("city".equals(childNode.getNodeName())) {

								try {
									checkinDetailCafeNameBean
											.setCity(NodeText
													.GetNodeText(childNode
															.getChildNodes()));
								} catch (Exception e) {
									checkinDetailCafeNameBean.setCity("");
								}
							} else if ("address"
									.equals(childNode.getNodeName())) {

								try {
									checkinDetailCafeNameBean.setAddress(NodeText
											.GetNodeText(childNode
													.getChildNodes()));
								} catch (Exception e) {
									checkinDetailCafeNameBean.setAddress("");
								}
							}
						}
					}
					cafes.add(checkinDetailCafeNameBean);
				}
				inStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

			// These puts also run after a caught exception, so a failed parse still returns all
			// keys, possibly with null page values and an empty or partial list.
			params.put("pageNo", pageNo);
			params.put("pageSize", pageSize);
			params.put("totalCount", totalCount);
			params.put("totalPages", totalPages);
			params.put("ItemsList", cafes);
		}
		return params;
	}

	/**
	 * Turns off external general entities, external parameter entities and external DTD loading. A
	 * parser that rejects a feature throws, and the empty catch lets the loop try the rest.
	 */
	private static void disableExternalEntities(DocumentBuilderFactory factory) {
		String[] features = {
				"http://xml.org/sax/features/external-general-entities",
				"http://xml.org/sax/features/external-parameter-entities",
				"http://apache.org/xml/features/nonvalidating/load-external-dtd" };
		for (String feature : features) {
			try {
				factory.setFeature(feature, false);
			} catch (ParserConfigurationException e) {
			}
		}
	}

}
