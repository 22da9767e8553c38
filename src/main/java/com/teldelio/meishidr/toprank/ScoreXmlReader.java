/*
 * Parses a score response into one Score by finding every score element under the root and copying
 * the text of its checkinWeekCount, favoriteWeekCount, recommendedWeekCount and scoreWeekCount
 * children into the setters. Names are matched ignoring case and other children are skipped; with
 * several score elements, later ones overwrite earlier values. Null input or any parse failure
 * yields null.
 */
package com.teldelio.meishidr.toprank;

import common.util.NodeText;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ScoreXmlReader {
	/**
	 * 解析积分返回的xml
	 * 
	 * @param inString
	 * @return
	 */
	public static Score xmlReader(String inString) {
		if (inString != null) {
			// The string is turned back into bytes with the platform default charset before
			// parsing.
			InputStream inStream = new ByteArrayInputStream(inString.getBytes());
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			// 禁止DOCTYPE和实体展开，防止外部实体注入
			try {
				// With this feature set, input carrying a DOCTYPE makes parse throw, which lands
				// in the outer catch and returns null.
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// 解析器不支持该特性时继续
			}
			factory.setExpandEntityReferences(false);
			try {
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document dom = builder.parse(inStream);
				Element root = dom.getDocumentElement();
				NodeList nodeList = root.getElementsByTagName("score");
				// One Score is shared by all matched elements, so with zero score elements an
				// empty Score with every field null is returned rather than null.
				Score itemBean = new Score();
				for (int i = 0; i < nodeList.getLength(); i++) {
					Element personNode = (Element) nodeList.item(i);
					NodeList childsNodes = personNode.getChildNodes();
					for (int j = 0; j < childsNodes.getLength(); j++) {
						Node node = childsNodes.item(j);
						if (node.getNodeType() == Node.ELEMENT_NODE) {
							Element childNode = (Element) node;
							
							if ("checkinWeekCount".equalsIgnoreCase(childNode
									.getNodeName())) {
								// A failure reading the text stores an empty string, so a field
								// tells apart a missing element (null) from unreadable text ("").
								try {
									itemBean.setCheckinWeekCount(NodeText.GetNodeText(childNode.getChildNodes()));
								} catch (Exception e) {
									itemBean.setCheckinWeekCount("");
								}

							} else if ("favoriteWeekCount".equalsIgnoreCase(childNode
									.getNodeName())) {
								try {
									itemBean.setFavoriteWeekCount(NodeText.GetNodeText(childNode.getChildNodes()));
								} catch (Exception e) {
									itemBean.setFavoriteWeekCount("");
								}
							} else if ("recommendedWeekCount".equalsIgnoreCase(childNode
									.getNodeName())) {
								try {
									itemBean.setRecommendedWeekCount(NodeText.GetNodeText(childNode.getChildNodes()));
								} catch (Exception e) {
									itemBean.setRecommendedWeekCount("");
								}
							} else if ("scoreWeekCount".equalsIgnoreCase(childNode
									.getNodeName())) {
								try {
									itemBean.setScoreWeekCount(NodeText.GetNodeText(childNode.getChildNodes()));
								} catch (Exception e) {
									itemBean.setScoreWeekCount("");
								}
							}

						}
					}
				}
				inStream.close();
				return itemBean;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}
}
