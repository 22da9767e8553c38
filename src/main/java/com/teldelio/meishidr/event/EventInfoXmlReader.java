/*
 * Parses server event XML into EventInfo beans with DOM. countXmlReader and xmlReader walk every
 * eventInfo element the same way, copying the child elements content, genericId, id, time, type,
 * userId and userName into setters. xmlReader also reads genericName and the root's four paging
 * attributes and returns everything in a map, while countXmlReader returns only how many beans it
 * built. EventFactory.getEventCount stores that count.
 */
package com.teldelio.meishidr.event;

import common.util.NodeText;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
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
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * event解析类
 *
 */
public class EventInfoXmlReader
{
	/**
	 * Returns 0 for null input or for input that fails to parse, such as an empty string.
	 * Otherwise it returns the number of eventInfo elements at any depth below the root; for
	 * example, three eventInfo children give 3 whatever their content. No paging attributes are
	 * read, so their absence does not affect the count.
	 */
	public static int countXmlReader(String inString)
	{

		List<EventInfo> eventInfos = new ArrayList<EventInfo>();
		if (inString != null)
		{
			// getBytes encodes the text with the platform default charset before the parser sees
			// it.
			InputStream inStream = new ByteArrayInputStream(inString.getBytes());
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			// 禁止DOCTYPE声明，防止外部实体注入；解析器不支持该特性时忽略
			try
			{
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			}
			catch (ParserConfigurationException e)
			{
			}
			try
			{
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document dom = builder.parse(inStream);
				Element root = dom.getDocumentElement();

				// ------获取XML文档下的所有eventInfo节点------
				NodeList nodeList = root
						.getElementsByTagName("eventInfo");
				// Each setter call has its own catch, so a child whose text cannot be read becomes
				// "" and its eventInfo is still counted.
				for (int i = 0; i < nodeList.getLength(); i++)
				{
					EventInfo eventInfo = new EventInfo();
					// ------获取event节点------
					Element personNode = (Element) nodeList.item(i);
					// ------获取event节点下所有的子节点------
					NodeList childsNodes = personNode.getChildNodes();
					// ------遍历这些子节点------
					for (int j = 0; j < childsNodes.getLength(); j++)
					{
						// ------获取每个子节点Node类型-----
						Node node = childsNodes.item(j);

						// ------判断获取的节点是类型是否是element类
						if (node.getNodeType() == Node.ELEMENT_NODE)
						{
							// Children are matched by exact element name. Unknown names are
							// ignored, a repeated name keeps the last value, and a field stays
							// null when its element is absent.
							Element childNode = (Element) node;
							// ------并设置对应的值------
							if ("content".equals(childNode.getNodeName()))
							{
								try
								{
									eventInfo.setContent(NodeText
											.GetNodeText(childNode
													.getChildNodes()));
								}
								catch (Exception e)
								{
									eventInfo
											.setContent("");
								}

							}
							else if ("genericId"
									.equals(childNode.getNodeName()))
							{
								try
								{
									eventInfo.setGenericId(NodeText
											.GetNodeText(childNode
													.getChildNodes()));
								}
								catch (Exception e)
								{
									eventInfo
											.setGenericId("");
								}
							}
							else if ("id".equals(childNode.getNodeName()))
							{
								try
								{
									eventInfo.setId(NodeText
											.GetNodeText(childNode
													.getChildNodes()));
								}
								catch (Exception e)
								{
									eventInfo
											.setId("");
								}
							}
							else if ("time".equals(childNode
									.getNodeName()))
							{
								try
								{
									eventInfo.setTime(NodeText
											.GetNodeText(childNode
													.getChildNodes()));
								}
								catch (Exception e)
								{
									eventInfo
											.setTime("");
								}
							}
							else if ("type".equals(childNode
									.getNodeName()))
							{
								try
								{
									eventInfo.setType(NodeText
											.GetNodeText(childNode
													.getChildNodes()));
								}
								catch (Exception e)
								{
									eventInfo
											.setType("");
								}
							}
							else if ("userId".equals(childNode
									.getNodeName()))
							{
								try
								{
									eventInfo.setUserId(NodeText
											.GetNodeText(childNode
													.getChildNodes()));
								}
								catch (Exception e)
								{
									eventInfo
											.setUserId("");
								}
							}
							else if ("userName".equals(childNode
									.getNodeName()))
							{
								try
								{
									eventInfo.setUserName(NodeText
											.GetNodeText(childNode
													.getChildNodes()));
								}
								catch (Exception e)
								{
									eventInfo
											.setUserName("");
								}
							}
						}
					}
					eventInfos.add(eventInfo);
				}
				inStream.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return eventInfos.size();
	}


	public static Map<String, Object> xmlReaderV2(String inString)
	{
		Map<String, Object> params = new HashMap<String, Object>();
		List<EventInfo> eventInfos = new ArrayList<EventInfo>();
		InputStreamReader isr = new InputStreamReader(new ByteArrayInputStream(inString.getBytes()));
		XmlPullParserFactory factory;
		try
		{
			factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(isr);

			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				eventType = xpp.next();
			}
			isr.close();
		}
		catch (XmlPullParserException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return params;
	}
	/**
	 * Returns an empty map for null input. Otherwise the map holds pageNo, pageSize, totalCount,
	 * totalPages (String) and ItemsList (List of EventInfo), filled with whatever was read before
	 * any error, since errors are only printed.
	 */
	@SuppressWarnings(
	{ "unchecked", "rawtypes" })
	public static Map<String, Object> xmlReader(String inString)
	{
		Map<String, Object> params = new HashMap<String, Object>();
		List<EventInfo> eventInfos = new ArrayList<EventInfo>();
		String pageNo = null, pageSize = null, totalCount = null, totalPages = null;
		if (inString != null)
		{
			InputStream inStream = new ByteArrayInputStream(inString.getBytes());
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			// 禁止DOCTYPE声明，防止外部实体注入；解析器不支持该特性时忽略
			try
			{
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			}
			catch (ParserConfigurationException e)
			{
			}
			try
			{
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document dom = builder.parse(inStream);
				// A missing paging attribute makes getNamedItem return null, and the exception
				// ends parsing at once. Example: a root with only pageNo="1" gives pageNo "1", the
				// other three null, and no items.
				Element root = dom.getDocumentElement();
				// ------获取xml文档中的参数------
				pageNo = root.getAttributes().getNamedItem("pageNo")
						.getNodeValue();
				pageSize = root.getAttributes().getNamedItem("pageSize")
						.getNodeValue();
				totalCount = root.getAttributes().getNamedItem("totalCount")
						.getNodeValue();
				totalPages = root.getAttributes().getNamedItem("totalPages")
						.getNodeValue();

				// ------获取XML文档下的所有eventInfo节点------
				NodeList nodeList = root
						.getElementsByTagName("eventInfo");
				// Matches eventInfo elements at any depth in document order. Each bean is appended
				// only after all its children are read.
				for (int i = 0; i < nodeList.getLength(); i++)
				{
					EventInfo eventInfo = new EventInfo();
					// ------获取event节点------
					Element personNode = (Element) nodeList.item(i);
					// ------获取event节点下所有的子节点------
					NodeList childsNodes = personNode.getChildNodes();
					// ------遍历这些子节点------
					for (int j = 0; j < childsNodes.getLength(); j++)
					{
						// ------获取每个子节点Node类型-----
						Node node = childsNodes.item(j);

						// ------判断获取的节点是类型是否是element类
						if (node.getNodeType() == Node.ELEMENT_NODE)
						{
							// The same name matching as in countXmlReader applies here. A failure
							// reading any of the first seven fields stores "" for that field
							// alone.
							Element childNode = (Element) node;
							// ------并设置对应的值------
							if ("content".equals(childNode.getNodeName()))
							{
								try
								{
									eventInfo.setContent(NodeText
											.GetNodeText(childNode
													.getChildNodes()));
								}
								catch (Exception e)
								{
									eventInfo
											.setContent("");
								}

							}
							else if ("genericId"
									.equals(childNode.getNodeName()))
							{
								try
								{
									eventInfo.setGenericId(NodeText
											.GetNodeText(childNode
													.getChildNodes()));
								}
								catch (Exception e)
								{
									eventInfo
											.setGenericId("");
								}
							}
							else if ("id".equals(childNode.getNodeName()))
							{
								try
								{
									eventInfo.setId(NodeText
											.GetNodeText(childNode
													.getChildNodes()));
								}
								catch (Exception e)
								{
									eventInfo.setId("");
								}
							}
							else if ("time".equals(childNode
									.getNodeName()))
							{
								try
								{
									eventInfo.setTime(NodeText
											.GetNodeText(childNode
													.getChildNodes()));
								}
								catch (Exception e)
								{
									eventInfo.setTime("");
								}
							}
							else if ("type".equals(childNode
									.getNodeName()))
							{
								try
								{
									eventInfo.setType(NodeText
											.GetNodeText(childNode
													.getChildNodes()));
								}
								catch (Exception e)
								{
									eventInfo.setType("");
								}
							}
							else if ("userId".equals(childNode
									.getNodeName()))
							{
								try
								{
									eventInfo.setUserId(NodeText
											.GetNodeText(childNode
													.getChildNodes()));
								}
								catch (Exception e)
								{
									eventInfo
											.setUserId("");
								}
							}
							else if ("userName".equals(childNode
									.getNodeName()))
							{
								try
								{
									eventInfo.setUserName(NodeText
											.GetNodeText(childNode
													.getChildNodes()));
								}
								catch (Exception e)
								{
									eventInfo
											.setUserName("");
								}
							}
							else if ("genericName".equals(childNode
									.getNodeName()))
							{
								// genericName has no local catch. If reading its text throws, the
								// outer catch ends the whole loop, so the current bean and all
								// later eventInfo elements are dropped, while beans already added
								// stay in ItemsList.
								eventInfo.setGenericName(NodeText
										.GetNodeText(childNode
												.getChildNodes()));
							}
						}
					}
					eventInfos.add(eventInfo);
				}
				inStream.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			// These puts run after the catch, so all five keys exist even when parsing failed.
			params.put("pageNo", pageNo);
			params.put("pageSize", pageSize);
			params.put("totalCount", totalCount);
			params.put("totalPages", totalPages);
			params.put("ItemsList", eventInfos);
		}
		return params;
	}
	


}
