/*
 * Parses an XML reply into a list of AddressBean records. Every element named "address" anywhere
 * under the root becomes one bean, filled from the text of its status, prov_name, city_name, city,
 * district_name and street children, with tag names matched case-insensitively. Beans whose city
 * name is blank are dropped. Null input gives an empty list, and any exception outside the
 * per-field handlers is printed and ends parsing, returning the records collected up to that
 * point.
 */
package common.location;

import common.util.NodeText;
import common.util.StringFactory;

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

/**
 * 新浪地址服务XML，记录解析器
 */
public class AddressXmlReader {
	public static List<AddressBean> xmlReader(String inString) {
		List<AddressBean> items = new ArrayList<AddressBean>();
		if (inString != null) {
			// The string is turned back into bytes with the platform default charset before the
			// parser reads it.
			InputStream inStream = new ByteArrayInputStream(inString.getBytes());
			// 使用一个工厂方法，通过DocumentBuilderFactory实例的newDocumentBuilder（）方法
			// 该方法返回DocumentBuilder类的一个实例。
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// 禁止DOCTYPE声明，防止外部实体注入；不支持该特性的解析器忽略此设置
			try {
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// feature unsupported by this parser
			}
			// Entity references are kept as nodes rather than replaced by their expansion.
			factory.setExpandEntityReferences(false);

			try {
			// DocumentBuilder对象是一个从XML文档获取DOM Document实例的API。
			// 使用这个类，开发人员可以从XML获得一个Document
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document dom = builder.parse(inStream);
				Element root = dom.getDocumentElement();
				// getElementsByTagName searches all descendants in document order, not just direct
				// children of the root, so nested address elements are collected too.
				NodeList nodeList = root.getElementsByTagName("address");

				for (int i = 0; i < nodeList.getLength(); i++) {
					AddressBean itemBean = new AddressBean();
					Element personNode = (Element) nodeList.item(i);
					NodeList childsNodes = personNode.getChildNodes();

					for (int j = 0; j < childsNodes.getLength(); j++) {
						Node node = childsNodes.item(j);
						// Only element children are examined, so whitespace text between tags is
						// skipped.
						if (node.getNodeType() == Node.ELEMENT_NODE) {
							Element childNode = (Element) node;
							// If a tag appears twice inside one address, the later value
							// overwrites the earlier one.
							if ("status".equalsIgnoreCase(childNode.getNodeName())) {
								try {
									// Each field falls back to an empty string rather than staying
									// null when reading its text throws.
									itemBean.setStatus(NodeText.GetNodeText(childNode.getChildNodes()));
								} catch (Exception e) {
									itemBean.setStatus("");
								}

							} else if ("prov_name".equalsIgnoreCase(childNode.getNodeName())) {
								try {
									itemBean.setProv_name(NodeText.GetNodeText(childNode.getChildNodes()));
								} catch (Exception e) {
									itemBean.setProv_name("");
								}

							} else if ("city_name".equalsIgnoreCase(childNode.getNodeName())) {
								try {
									itemBean.setCity_name(NodeText.GetNodeText(childNode.getChildNodes()));
								} catch (Exception e) {
									itemBean.setCity_name("");
								}

							} else if ("city".equalsIgnoreCase(childNode.getNodeName())) {
								try {
									itemBean.setCity(NodeText.GetNodeText(childNode.getChildNodes()));
								} catch (Exception e) {
									itemBean.setCity("");
								}

							} else if ("district_name".equalsIgnoreCase(childNode.getNodeName())) {
								try {
									itemBean.setDistrict_name(NodeText.GetNodeText(childNode.getChildNodes()));
								} catch (Exception e) {
									itemBean.setDistrict_name("");
								}

							} else if ("street".equalsIgnoreCase(childNode.getNodeName())) {
								try {
									itemBean.setStreet(NodeText.GetNodeText(childNode.getChildNodes()));
								} catch (Exception e) {
									itemBean.setStreet("");
								}

							} 
						}
					}
					// A record needs a non-blank city_name to be kept, because callers use only
					// that field.
					if (!StringFactory.isBlank(itemBean.getCity_name())) {
						items.add(itemBean);
					}

				}
				inStream.close();

			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}

		return items;
	}
}
