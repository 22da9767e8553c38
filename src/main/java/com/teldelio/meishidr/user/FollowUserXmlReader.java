/*
 * Parses a follow-user XML reply into a map that the list screen reads. The root element's pageNo,
 * pageSize, totalCount and totalPages attributes become string entries, and each parsed followUser
 * element becomes a FollowUser in a list stored under "ItemsList". Parsing errors are caught and
 * printed, so the map still holds whatever was gathered before the failure.
 */
package com.teldelio.meishidr.user;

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

public class FollowUserXmlReader {
	/**
	 * Returns an empty map for null input; otherwise all five keys are present, with null for any
	 * attribute that was not read. Example: when the root lacks pageSize, getNamedItem returns
	 * null and the resulting NullPointerException jumps to the catch after pageNo was read, so the
	 * map holds pageNo, null pageSize, totalCount and totalPages, and an empty list.
	 */
	public static  Map<String, Object> xmlReader(String inString) {
		
		InputStream inStream = null;
		Map<String, Object> params = new HashMap<String, Object>(); // data
		
		String pageNo = null, pageSize = null, totalCount = null, totalPages = null;
		List<FollowUser> followUsers = new ArrayList<FollowUser>();
		
		if (inString != null) {
			// getBytes uses the platform default charset; the parser then detects the encoding
			// from the bytes and any XML declaration.
			inStream = new ByteArrayInputStream(inString.getBytes());
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setExpandEntityReferences(false);
			// 禁止DOCTYPE声明，防止外部实体注入；解析器不支持该特性时忽略
			try {
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
			}
			try {
				DocumentBuilder builder = factory.newDocumentBuilder();
				// 通过parse方法加载xml内容进入内存,获得代表文档的document类对象
				Document dom = builder.parse(inStream);
				// 获取xml文件根元素节点,接着我可以遍历元素的子节点
				Element root = dom.getDocumentElement();
				// 取得root的属性节点列表和属性值
				pageNo = root.getAttributes().getNamedItem("pageNo").getNodeValue();
				pageSize = root.getAttributes().getNamedItem("pageSize").getNodeValue();
				totalCount = root.getAttributes().getNamedItem("totalCount").getNodeValue();
				totalPages = root.getAttributes().getNamedItem("totalPages").getNodeValue();
				
				// 获取所有followUser节点
				NodeList nodeList = root.getElementsByTagName(FollowUser.TABLE_NAME);
				
				for (int i = 0; i < nodeList.getLength(); i++) {
					FollowUser followUser = new FollowUser();
					Element personNode = (Element) nodeList.item(i);
					NodeList childsNodes = personNode.getChildNodes();
					// Only element children are examined, so whitespace text between tags is
					// skipped. Unknown element names are ignored, and a repeated element
					// overwrites the earlier value.
					for (int j = 0; j < childsNodes.getLength(); j++) {
						Node node = childsNodes.item(j);
						if (node.getNodeType() == Node.ELEMENT_NODE) {
							Element childNode = (Element) node;
							if ("id".equals(childNode.getNodeName())) {							
								// A failure while reading a child's text sets that field to an
								// empty string instead of dropping the user.
								try {
									followUser.setId(NodeText
											.GetNodeText(childNode
													.getChildNodes()));
								} catch (Exception error) {
									followUser.setId("");
								}
							} else if ("name".equals(childNode.getNodeName())) {
								try {
									followUser.setName(NodeText
											.GetNodeText(childNode
													.getChildNodes()));
								} catch (Exception error) {
									followUser.setName("");
								}
							
							}else if ("logo".equals(childNode.getNodeName())) {
								try {
									followUser.setLogo(NodeText
											.GetNodeText(childNode
													.getChildNodes()));
								} catch (Exception error) {
									followUser.setLogo("");
								}
							
							}else if ("province".equals(childNode.getNodeName())) {
								try {
									followUser.setProvince(NodeText
											.GetNodeText(childNode
													.getChildNodes()));
								} catch (Exception error) {
									followUser.setProvince("");
								}
							
							}else if ("city".equals(childNode.getNodeName())) {
								try {
									followUser.setCity(NodeText
											.GetNodeText(childNode
													.getChildNodes()));
								} catch (Exception error) {
									followUser.setCity("");
								}
							
							}else if ("sex".equals(childNode.getNodeName())) {
								try {
									followUser.setSex(NodeText
											.GetNodeText(childNode
													.getChildNodes()));
								} catch (Exception error) {
									followUser.setSex("");
								}
							
							}else if ("cafeCount".equals(childNode.getNodeName())) {
								try {
									followUser.setCafeCount(NodeText
											.GetNodeText(childNode
													.getChildNodes()));
								} catch (Exception error) {
									followUser.setCafeCount("");
								}
							
							}else if ("checkinCount".equals(childNode.getNodeName())) {
								try {
									followUser.setCheckinCount(NodeText
											.GetNodeText(childNode
													.getChildNodes()));
								} catch (Exception error) {
									followUser.setCheckinCount("");
								}
							
							}else if ("commentCount".equals(childNode.getNodeName())) {
								try {
									followUser.setCommentCount(NodeText
											.GetNodeText(childNode
													.getChildNodes()));
								} catch (Exception error) {
									followUser.setCommentCount("");
								}
							
							}else if ("followCafeCount".equals(childNode.getNodeName())) {
								try {
									followUser.setFollowCafeCount(NodeText
											.GetNodeText(childNode
													.getChildNodes()));
								} catch (Exception error) {
									followUser.setFollowCafeCount("");
								}
							
							}else if ("followUserCount".equals(childNode.getNodeName())) {
								try {
									followUser.setFollowUserCount(NodeText
											.GetNodeText(childNode
													.getChildNodes()));
								} catch (Exception error) {
									followUser.setFollowUserCount("");
								}
							
							}else if ("followedCount".equals(childNode.getNodeName())) {
								try {
									followUser.setFollowedCount(NodeText
											.GetNodeText(childNode
													.getChildNodes()));
								} catch (Exception error) {
									followUser.setFollowedCount("");
								}
							
							}else if ("foodCount".equals(childNode.getNodeName())) {
								try {
									followUser.setFoodCount(NodeText
											.GetNodeText(childNode
													.getChildNodes()));
								} catch (Exception error) {
									followUser.setFoodCount("");
								}
							
							}else if ("medalCount".equals(childNode.getNodeName())) {
								try {
									followUser.setMedalCount(NodeText
											.GetNodeText(childNode
													.getChildNodes()));
								} catch (Exception error) {
									followUser.setMedalCount("");
								}
							
							}
						}
					}
					// A user is added even when none of its children matched, which leaves all of
					// its fields null.
					followUsers.add(followUser);
				}
				inStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// 准备传递页面所需要的属性数据
			params.put("pageNo", pageNo);
			params.put("pageSize", pageSize);
			params.put("totalCount", totalCount);
			params.put("totalPages", totalPages);
			params.put("ItemsList", followUsers);
		}
		return params;
	}

}
