/*
 * Converts check-in comment data to and from XML. xmlReader parses a paged response with DOM: it
 * reads four paging attributes from the root, turns each commentForCheckin element into a
 * CommentForCheckin, and returns all of them in a map. getCommentXML goes the other way and wraps
 * one comment text in nested comment elements with the Android XmlSerializer. The two methods
 * share no state.
 */
package com.teldelio.meishidr.checkin.comment;

import android.util.Xml;

import common.util.NodeText;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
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
import org.xmlpull.v1.XmlSerializer;

/**
 * checkin评论的xml解析
 *
 */
public class CommentForCheckinXmlReader {
	/**
	 * A null inString gives an empty map. Any other input gives the keys pageNo, pageSize,
	 * totalCount, totalPages (String) and ItemsList (List of CommentForCheckin), holding whatever
	 * was read before an error, because errors are only printed.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static Map<String, Object> xmlReader(String inString) {
		Map<String, Object> params = new HashMap<String, Object>();
		List<CommentForCheckin> comments = new ArrayList<CommentForCheckin>();
		String pageNo = null, pageSize = null, totalCount = null, totalPages = null;
		if (inString != null) {
			InputStream inStream = new ByteArrayInputStream(inString.getBytes());
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// 禁止DOCTYPE声明，防止外部实体注入；解析器不支持该特性时忽略
			try {
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
			}
			try {
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document dom = builder.parse(inStream);
				// If a paging attribute is missing, getNamedItem returns null and the exception
				// jumps to the outer catch. Example: with pageNo and pageSize present but no
				// totalCount, totalCount and totalPages stay null and ItemsList is empty.
				Element root = dom.getDocumentElement();
				// ------获取xml文档中的参数------
				pageNo = root.getAttributes().getNamedItem("pageNo").getNodeValue();
				pageSize = root.getAttributes().getNamedItem("pageSize").getNodeValue();
				totalCount = root.getAttributes().getNamedItem("totalCount").getNodeValue();
				totalPages = root.getAttributes().getNamedItem("totalPages").getNodeValue();

				// ------获取XML文档下的所有commentForCheckin节点------
				NodeList nodeList = root.getElementsByTagName(CommentForCheckin.TABLE_NAME);
				// Matches commentForCheckin elements at any depth below the root, in document
				// order, and adds one bean per match even when it has no recognised children.
				for (int i = 0; i < nodeList.getLength(); i++) {
					CommentForCheckin commentBean = new CommentForCheckin();
					// ------获取评论节点------
					Element personNode = (Element) nodeList.item(i);
					// ------获取评论节点下所有的子节点------
					NodeList childsNodes = personNode.getChildNodes();
					// ------遍历这些子节点------
					for (int j = 0; j < childsNodes.getLength(); j++) {
						// ------获取每个子节点Node类型-----
						Node node = childsNodes.item(j);

						// ------判断获取的节点是类型是否是element类
						if (node.getNodeType() == Node.ELEMENT_NODE) {
							// Child names are compared exactly. Unknown names are skipped, and a
							// repeated name overwrites the earlier value.
							Element childNode = (Element) node;
							// ------并设置对应的值------
							if (CommentForCheckin.COLUMN1_NAME.equals(childNode.getNodeName())) {
								try {
									commentBean.setColumn1(NodeText.GetNodeText(childNode.getChildNodes()));
								} catch (Exception e) {
									commentBean.setColumn1("");
								}
							} else if (CommentForCheckin.COLUMN2_NAME.equals(childNode.getNodeName())) {
								try {
									commentBean.setColumn2(NodeText.GetNodeText(childNode.getChildNodes()));
								} catch (Exception e) {
									commentBean.setColumn2("");
								}
							} else if (CommentForCheckin.COLUMN3_NAME.equals(childNode.getNodeName())) {
								try {
									commentBean.setColumn3(NodeText.GetNodeText(childNode.getChildNodes()));
								} catch (Exception e) {
									commentBean.setColumn3("");
								}
							} else if (CommentForCheckin.COLUMN4_NAME.equals(childNode.getNodeName())) {
								try {
									commentBean.setColumn4(NodeText.GetNodeText(childNode.getChildNodes()));
								} catch (Exception e) {
									commentBean.setColumn4("");
								}
							} else if (CommentForCheckin.COLUMN5_NAME.equals(childNode.getNodeName())) {
								try {
									commentBean.setColumn5(NodeText.GetNodeText(childNode.getChildNodes()));
								} catch (Exception e) {
									commentBean.setColumn5("");
								}
							} else if (CommentForCheckin.COLUMN6_NAME.equals(childNode.getNodeName())) {
								try {
									commentBean.setColumn6(NodeText.GetNodeText(childNode.getChildNodes()));
								} catch (Exception e) {
									commentBean.setColumn6("");
								}
							}
						}
					}
					comments.add(commentBean);
				}
				inStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			params.put("pageNo", pageNo);
			params.put("pageSize", pageSize);
			params.put("totalCount", totalCount);
			params.put("totalPages", totalPages);
			params.put("ItemsList", comments);
		}
		return params;
	}
	
	/**
	 * 把comment转换为XML
	 *
	 * @param comment
	 * @return
	 */
	public static String getCommentXML(String comment) {
		// A null or empty comment returns null. For "hi" the result is
		// <comment><comment>hi</comment></comment>: startDocument is never called, so no XML
		// declaration is written, and text() escapes characters such as < and &.
		String outString = null;
		if (comment != null && !"".equals(comment)) {
			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();
			try {
				serializer.setOutput(writer);
				// 写外层comment节点开始
				serializer.startTag("", "comment");
				// 写内层comment节点
				serializer.startTag("", "comment");
				serializer.text(comment);
				serializer.endTag("", "comment");
				// 写外层comment节点结束
				serializer.endTag("", "comment");
				// endDocument closes open tags and flushes the serializer, which has to happen
				// before writer.toString() reads the buffer.
				serializer.endDocument();

				outString = writer.toString();

			} catch (Exception e) {
				// Unlike xmlReader, serializer failures reach the caller as an unchecked
				// exception.
				throw new RuntimeException(e);
			}
		}
		return outString;
	}

}
