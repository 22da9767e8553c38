/*
 * Parses an XML response into a list of CafeInfo, one per cafeInfo element anywhere under the
 * root, copying the text of each known child element into the matching string field. Null input or
 * a document that fails to parse gives an empty list, not null. A child whose text cannot be read
 * sets its field to an empty string, and the cafe is still kept. Parser setup first disables
 * external entities and DTD loading through disableExternalEntities.
 */
package com.teldelio.meishidr.cafe;

import common.util.NodeText;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CafeInfoXmlReader {

	public static List<CafeInfo> xmlReader(String inString) {
		List<CafeInfo> cafes = new ArrayList<CafeInfo>();

		// Null skips parsing, so the empty list created above is returned.
		if (null != inString) {

			// The string is turned into bytes with the platform default charset before parsing.
			InputStream inStream = new ByteArrayInputStream(
					inString.getBytes());

			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			disableExternalEntities(factory);
			try {
				DocumentBuilder builder = factory.newDocumentBuilder();
				// A malformed document throws here, before any cafe is added, so the catch below
				// leaves the list empty.
				Document dom = builder.parse(inStream);

				Element root = dom.getDocumentElement();
				NodeList nodeList = root.getElementsByTagName("cafeInfo");
				for (int i = 0; i < nodeList.getLength(); i++) {
					CafeInfo checkinDetailCafeNameBean = new CafeInfo();
					Element personNode = (Element) nodeList.item(i);
					NodeList childsNodes = personNode.getChildNodes();
					// Only element children count, so text and whitespace nodes are skipped. Tags
					// not listed below are ignored, and a tag that appears twice keeps the later
					// value.
					for (int j = 0; j < childsNodes.getLength(); j++) {
						Node node = childsNodes.item(j);
						if (node.getNodeType() == Node.ELEMENT_NODE) {
							Element childNode = (Element) node;
							if ("id".equals(childNode.getNodeName())) {

								try {
									// Each branch below follows this pattern: read the element's
									// text through NodeText and fall back to an empty string if
									// that throws.
									checkinDetailCafeNameBean
											.setId(NodeText.GetNodeText(childNode
													.getChildNodes()));
								} catch (Exception e) {
									checkinDetailCafeNameBean.setId("");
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
							} else if ("city".equals(childNode.getNodeName())) {

								try {
									checkinDetailCafeNameBean
											.setCity(NodeText
													.GetNodeText(childNode
															.getChildNodes()));
								} catch (Exception e) {
									checkinDetailCafeNameBean.setCity("");
								}
							} else if ("lat".equals(childNode.getNodeName())) {

								// Coordinates are stored as the raw text and not parsed as
								// numbers, so lat and lon keep whatever format the response
								// carries.
								try {
									checkinDetailCafeNameBean.setLat(NodeText
											.GetNodeText(childNode
													.getChildNodes()));
								} catch (Exception e) {
									checkinDetailCafeNameBean.setLat("");
								}
							} else if ("lon".equals(childNode.getNodeName())) {

								try {
									checkinDetailCafeNameBean.setLon(NodeText
											.GetNodeText(childNode
													.getChildNodes()));
								} catch (Exception e) {
									checkinDetailCafeNameBean.setLon("");
								}
							} else if ("name".equals(childNode.getNodeName())) {

								try {
									checkinDetailCafeNameBean
											.setName(NodeText
													.GetNodeText(childNode
															.getChildNodes()));
								} catch (Exception e) {
									checkinDetailCafeNameBean.setName("");
								}
							} else if ("phone1".equals(childNode.getNodeName())) {

								// The two phone tags fill separate fields; a cafe that has only
								// phone1 leaves phone2 untouched on the bean.
								try {
									checkinDetailCafeNameBean
											.setPhone1(NodeText
													.GetNodeText(childNode
															.getChildNodes()));
								} catch (Exception e) {
									checkinDetailCafeNameBean.setPhone1("");
								}
							} else if ("phone2".equals(childNode.getNodeName())) {

								try {
									checkinDetailCafeNameBean
											.setPhone2(NodeText
													.GetNodeText(childNode
															.getChildNodes()));
								} catch (Exception e) {
									checkinDetailCafeNameBean.setPhone2("");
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
							} else if ("tip".equals(childNode.getNodeName())) {

								try {
									checkinDetailCafeNameBean.setTip(NodeText
											.GetNodeText(childNode
													.getChildNodes()));
								} catch (Exception e) {
									checkinDetailCafeNameBean.setTip("");
								}
							} else if ("checkinCount".equals(childNode
									.getNodeName())) {

								// The count tags from checkinCount to foodCount are also kept as
								// strings; callers parse them if they need numbers.
								try {
									checkinDetailCafeNameBean
											.setCheckinCount(NodeText
													.GetNodeText(childNode
															.getChildNodes()));
								} catch (Exception e) {
									checkinDetailCafeNameBean
											.setCheckinCount("");
								}
							} else if ("commentCount".equals(childNode
									.getNodeName())) {

								try {
									checkinDetailCafeNameBean
											.setCommentCount(NodeText
													.GetNodeText(childNode
															.getChildNodes()));
								} catch (Exception e) {
									checkinDetailCafeNameBean
											.setCommentCount("");
								}
							} else if ("favoriteCount".equals(childNode
									.getNodeName())) {

								try {
									checkinDetailCafeNameBean
											.setFavoriteCount(NodeText
													.GetNodeText(childNode
															.getChildNodes()));
								} catch (Exception e) {
									checkinDetailCafeNameBean
											.setFavoriteCount("");
								}
							} else if ("followedCount".equals(childNode
									.getNodeName())) {

								try {
									checkinDetailCafeNameBean
											.setFollowedCount(NodeText
													.GetNodeText(childNode
															.getChildNodes()));
								} catch (Exception e) {
									checkinDetailCafeNameBean
											.setFollowedCount("");
								}
							} else if ("foodCount".equals(childNode
									.getNodeName())) {

								try {
									checkinDetailCafeNameBean
											.setFoodCount(NodeText
													.GetNodeText(childNode
															.getChildNodes()));
								} catch (Exception e) {
									checkinDetailCafeNameBean.setFoodCount("");
								}
							}
						}
					}
					// The bean is added even when none of its children matched, so each cafeInfo
					// element the loop reaches yields one entry.
					cafes.add(checkinDetailCafeNameBean);
				}
				inStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return cafes;
	}

	/**
	 * Each of the three features is set to false on its own. A parser that does not support one
	 * throws ParserConfigurationException, which is ignored so the others are still applied.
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
