/*
 * Parses XML server replies held in strings. Two readers return the text of the first result or
 * url element, and a third builds a list of Medal objects. Each creates a fresh
 * DocumentBuilderFactory, passes it through hardenFactory and parses the string's bytes in the
 * platform default charset. Exceptions during parsing are caught and printed, and the caller gets
 * null or an incomplete list.
 */
package com.teldelio.meishidr.medal;

import common.util.NodeText;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ReturnXmlReader {
	// Turns off DTDs and external entities where the parser supports it
	private static void hardenFactory(DocumentBuilderFactory factory) {
		try {
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (Exception e) {
			// feature not supported by this parser
		}
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
			// feature not supported by this parser
		}
		factory.setExpandEntityReferences(false);
	}

	public static String sucXmlReader(String returnString) {
		String sucResult = null;
		if (returnString != null) {
			InputStream inputStream = new ByteArrayInputStream(
					returnString.getBytes());
			// 第一步：创建工厂
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			hardenFactory(factory);
			try {
				// 第二步：创建DocumentBuider
				DocumentBuilder builder = factory.newDocumentBuilder();
				// 第三步：通过DocumentBuilder解析xml文档
				Document dom = builder.parse(inputStream);
				// 第四步：取得根元素
				Element root = dom.getDocumentElement();
				// getElementsByTagName searches all descendants, so the first result element
				// anywhere under the root is used. If there is none, item(0) is null and the catch
				// leaves the result null.
				sucResult = NodeText.GetNodeText(root.getElementsByTagName(
						"result").item(0).getChildNodes());
				// 释放资源
				inputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return sucResult;
	}

	public static String urlXmlReader(String returnString) {
		String sucResult = null;
		if (returnString != null) {
			InputStream inputStream = new ByteArrayInputStream(
					returnString.getBytes());
			// 第一步：创建工厂
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			hardenFactory(factory);
			try {
				// 第二步：创建DocumentBuider
				DocumentBuilder builder = factory.newDocumentBuilder();
				// 第三步：通过DocumentBuilder解析xml文档
				Document dom = builder.parse(inputStream);
				// 第四步：取得根元素
				Element root = dom.getDocumentElement();
				// Works the same way as sucXmlReader, but reads the first url element.
				sucResult = NodeText.GetNodeText(root.getElementsByTagName(
						"url").item(0).getChildNodes());
				// 释放资源
				inputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return sucResult;
	}

	/**
	 * For example, <r><medal><id>7</id><name>A</name></medal></r> yields one Medal with id 7 and
	 * name A, while description and img are never set.
	 */
	public static List<Medal> medalXmlReader(String inString) {

		List<Medal> medals = new ArrayList<Medal>();

		if (inString != null) {
			InputStream inStream = new ByteArrayInputStream(inString.getBytes());

			// 第一步：创建工厂
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			hardenFactory(factory);

			Medal medal = null;
			try {
				// 第二步：创建DocumentBuider
				DocumentBuilder db = factory.newDocumentBuilder();
				// 第三步：通过DocumentBuilder解析xml文档
				Document dom = db.parse(inStream);
				// 第四步：取得根元素
				Element root = dom.getDocumentElement();
				// 第五步：取得根元素下所有medal元素
				NodeList personNodes = root.getElementsByTagName("medal");
				// Each medal element, in document order and at any depth, produces one Medal, even
				// if it has no recognised children.
				for (int i = 0; i < personNodes.getLength(); i++) {
					medal = new Medal();
					Element personNode = (Element) personNodes.item(i);
					NodeList childsNodes = personNode.getChildNodes();
					for (int j = 0; j < childsNodes.getLength(); j++) {
						Node node = childsNodes.item(j);
						// Only direct element children are read. Text, comments and unrecognised
						// tags are skipped, and a repeated tag overwrites the earlier value.
						if (node.getNodeType() == Node.ELEMENT_NODE) {
							Element childNode = (Element) node;
							if ("id".equals(childNode.getNodeName())) {
								try {
									medal.setId(NodeText
											.GetNodeText(childNode
													.getChildNodes()));
								} catch (Exception e) {
									// A failure reading one field stores an empty string instead
									// of abandoning the medal.
									medal.setId("");
								}
							} else if ("description".equals(childNode
									.getNodeName())) {
								try {
									medal.setDescription(NodeText
											.GetNodeText(childNode
													.getChildNodes()));
								} catch (Exception e) {
									medal.setDescription("");
								}
							} else if ("img".equals(childNode.getNodeName())) {
								try {
									medal.setImg(NodeText.GetNodeText(childNode
											.getChildNodes()));
								} catch (Exception e) {
									medal.setImg("");
								}
							} else if ("name".equals(childNode.getNodeName())) {
								try {
									medal.setName(NodeText.GetNodeText(childNode
											.getChildNodes()));
								} catch (Exception e) {
									medal.setName("");
								}
							}
						}
					}
					medals.add(medal);
				}
				inStream.close();

			} catch (Exception e) {
				// Medals added before the exception stay in the returned list. A failure in
				// parsing itself returns the list empty.
				e.printStackTrace();
			}
		}
		return medals;
	}

}
