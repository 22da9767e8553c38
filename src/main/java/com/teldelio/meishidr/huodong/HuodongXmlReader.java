/*
 * Parses XML strings of activity items into Huodong beans with the DOM parser. All three static
 * methods share one walk: each "huodongExt" element under the root becomes one bean, and its child
 * elements beginTime, endTime, rank, status, tag, tip, count and img are copied in by
 * case-insensitive name. xmlReader and xmlGoingReader also read four paging attributes from the
 * root and return them with the list in a map. xmlGoingReader keeps only items with status "1"
 * whose end time parses and has not passed. xmlReaderOne returns just the list, and each method
 * prints any parse failure and returns what it gathered so far.
 */
package com.teldelio.meishidr.huodong;

import common.util.NodeText;
import common.util.TimeFactory;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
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

public class HuodongXmlReader {

	/**
	 * Returns an empty map for null input; otherwise the map always has the keys pageNo, pageSize,
	 * totalCount, totalPages and ItemsList, though the paging values may be null.
	 */
	public static Map<String, Object> xmlReader(String inString){
		Map<String, Object> params = new HashMap<String, Object>();
		List<Huodong> items = new ArrayList<Huodong>();
		String pageNo = null;
		String pageSize = null;
		String totalCount = null;
		String totalPages = null;
		if (inString != null) {
			// String.getBytes() encodes with the platform default charset before the parser reads
			// the bytes.
			InputStream inStream = new ByteArrayInputStream(inString.getBytes());
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try {
				// Disallows any DOCTYPE, so no DTD or external entity is loaded; a parser that rejects
				// this feature keeps its defaults and parsing still goes ahead.
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException ignored) {
				// parser does not support this feature
			}
			try {
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document dom = builder.parse(inStream);
				Element root = dom.getDocumentElement();

				//pageNo
				Node pageNoNode = root.getAttributes().getNamedItem("pageNo");
				// If the root lacks this attribute, getNamedItem returns null and this call
				// throws; the outer catch then leaves this and every later paging value null and
				// the item list empty.
				pageNo = pageNoNode.getNodeValue();
				//pageSize
				Node pageSizeNode = root.getAttributes().getNamedItem("pageSize");
				pageSize = pageSizeNode.getNodeValue();
				//totalCount
				Node totalCountNode = root.getAttributes().getNamedItem("totalCount");
				totalCount = totalCountNode.getNodeValue();
				//totalPages
				Node totalPagesNode = root.getAttributes().getNamedItem("totalPages");
				totalPages = totalPagesNode.getNodeValue();

				// getElementsByTagName matches descendants at any depth, in document order, not
				// only direct children of the root.
				NodeList nodeList = root.getElementsByTagName("huodongExt");

				for (int i = 0; i < nodeList.getLength(); i++) {
					Huodong itemBean = new Huodong();
					Element personNode = (Element) nodeList.item(i);
					NodeList childsNodes = personNode.getChildNodes();

					// Child nodes include whitespace text and comments as well as elements, so
					// only element nodes are examined.
					for (int j = 0; j < childsNodes.getLength(); j++) {
						Node node = childsNodes.item(j);
						if (node.getNodeType() == Node.ELEMENT_NODE) {
							Element childNode = (Element) node;

							// Names outside the eight handled here are ignored; if a name repeats
							// within one item, the later element overwrites the earlier value.
							if("beginTime".equalsIgnoreCase(childNode.getNodeName())){
								try {
									// If reading the text fails, the field is set to an empty
									// string and the rest of the item is still read.
									itemBean.setBeginTime(NodeText.GetNodeText(childNode.getChildNodes()));
								}catch (Exception e){
									itemBean.setBeginTime("");
								}
							} else if("endTime".equalsIgnoreCase(childNode.getNodeName())){
								try {
									itemBean.setEndTime(NodeText.GetNodeText(childNode.getChildNodes()));
								}catch (Exception e){
									itemBean.setEndTime("");
								}
							} else if ("rank".equalsIgnoreCase(childNode.getNodeName())) {
								try {
									itemBean.setRank(NodeText.GetNodeText(childNode.getChildNodes()));
								}catch (Exception e){
									itemBean.setRank("");
								}
							} else if ("status".equalsIgnoreCase(childNode.getNodeName())) {
								try {
									itemBean.setStatus(NodeText.GetNodeText(childNode.getChildNodes()));
								}catch (Exception e){
									itemBean.setStatus("");
								}
							} else if ("tag".equalsIgnoreCase(childNode.getNodeName())) {
								try {
									itemBean.setTag(NodeText.GetNodeText(childNode.getChildNodes()));
								}catch (Exception e){
									itemBean.setTag("");
								}
							} else if ("tip".equalsIgnoreCase(childNode.getNodeName())) {
								try {
									itemBean.setTip(NodeText.GetNodeText(childNode.getChildNodes()));
								}catch (Exception e){
									itemBean.setTip("");
								}
							} else if ("count".equalsIgnoreCase(childNode.getNodeName())) {
								try {
									itemBean.setCount(NodeText.GetNodeText(childNode.getChildNodes()));
								}catch (Exception e){
									itemBean.setCount("");
								}
							} else if ("img".equalsIgnoreCase(childNode.getNodeName())) {
								try {
									itemBean.setImg(NodeText.GetNodeText(childNode.getChildNodes()));
								}catch (Exception e){
									itemBean.setImg("");
								}
							}

						}
					}
					// Every huodongExt element yields a bean, even one with none of the known
					// children.
					items.add(itemBean);
				}
				// Closing a ByteArrayInputStream has no effect, so skipping it on the failure path
				// holds nothing open.
				inStream.close();
			} catch (Exception e) {
				// Items added before a failure stay in the list and are returned with whatever
				// paging values were read.
				e.printStackTrace();
			}

			// These puts run after a failed parse too, so callers get the keys with null values
			// rather than a missing entry.
			params.put("pageNo", pageNo);
			params.put("pageSize", pageSize);
			params.put("totalCount", totalCount);
			params.put("totalPages", totalPages);
			params.put("ItemsList", items);
		}
		return params;
	}
	/**
	 * Same parse and map layout as xmlReader, but items are filtered; the paging values are copied
	 * from the root unchanged, so totalCount can exceed the size of ItemsList.
	 */
	public static Map<String, Object> xmlGoingReader(String inString){
		Map<String, Object> params = new HashMap<String, Object>();
		List<Huodong> items = new ArrayList<Huodong>();
		String pageNo = null;
		String pageSize = null;
		String totalCount = null;
		String totalPages = null;
		if (inString != null) {
			InputStream inStream = new ByteArrayInputStream(inString.getBytes());
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try {
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException ignored) {
				// parser does not support this feature
			}
			try {
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document dom = builder.parse(inStream);
				Element root = dom.getDocumentElement();

				//pageNo
				Node pageNoNode = root.getAttributes().getNamedItem("pageNo");
				pageNo = pageNoNode.getNodeValue();
				//pageSize
				Node pageSizeNode = root.getAttributes().getNamedItem("pageSize");
				pageSize = pageSizeNode.getNodeValue();
				//totalCount
				Node totalCountNode = root.getAttributes().getNamedItem("totalCount");
				totalCount = totalCountNode.getNodeValue();
				//totalPages
				Node totalPagesNode = root.getAttributes().getNamedItem("totalPages");
				totalPages = totalPagesNode.getNodeValue();

				NodeList nodeList = root.getElementsByTagName("huodongExt");

				for (int i = 0; i < nodeList.getLength(); i++) {
					Huodong itemBean = new Huodong();
					Element personNode = (Element) nodeList.item(i);
					NodeList childsNodes = personNode.getChildNodes();

					for (int j = 0; j < childsNodes.getLength(); j++) {
						Node node = childsNodes.item(j);
						if (node.getNodeType() == Node.ELEMENT_NODE) {
							Element childNode = (Element) node;

							if("beginTime".equalsIgnoreCase(childNode.getNodeName())){
								try {
									itemBean.setBeginTime(NodeText.GetNodeText(childNode.getChildNodes()));
								}catch (Exception e){
									itemBean.setBeginTime("");
								}
							} else if("endTime".equalsIgnoreCase(childNode.getNodeName())){
								try {
									itemBean.setEndTime(NodeText.GetNodeText(childNode.getChildNodes()));
								}catch (Exception e){
									itemBean.setEndTime("");
								}
							} else if ("rank".equalsIgnoreCase(childNode.getNodeName())) {
								try {
									itemBean.setRank(NodeText.GetNodeText(childNode.getChildNodes()));
								}catch (Exception e){
									itemBean.setRank("");
								}
							} else if ("status".equalsIgnoreCase(childNode.getNodeName())) {
								try {
									itemBean.setStatus(NodeText.GetNodeText(childNode.getChildNodes()));
								}catch (Exception e){
									itemBean.setStatus("");
								}
							} else if ("tag".equalsIgnoreCase(childNode.getNodeName())) {
								try {
									itemBean.setTag(NodeText.GetNodeText(childNode.getChildNodes()));
								}catch (Exception e){
									itemBean.setTag("");
								}
							} else if ("tip".equalsIgnoreCase(childNode.getNodeName())) {
								try {
									itemBean.setTip(NodeText.GetNodeText(childNode.getChildNodes()));
								}catch (Exception e){
									itemBean.setTip("");
								}
							} else if ("count".equalsIgnoreCase(childNode.getNodeName())) {
								try {
									itemBean.setCount(NodeText.GetNodeText(childNode.getChildNodes()));
								}catch (Exception e){
									itemBean.setCount("");
								}
							} else if ("img".equalsIgnoreCase(childNode.getNodeName())) {
								try {
									itemBean.setImg(NodeText.GetNodeText(childNode.getChildNodes()));
								}catch (Exception e){
									itemBean.setImg("");
								}
							}

						}
					}
					// A missing status element leaves the bean's status as the bean sets it by
					// default, and "1".equalsIgnoreCase(null) is false, so such items are dropped,
					// as is, for example, any item with status "0" whatever its end time.
					if("1".equalsIgnoreCase(itemBean.getStatus())){

						// An end time that TimeFormat cannot turn into a date gives null and drops
						// the item; for example, status "1" with an empty endTime is not kept.
						Date date = TimeFactory.TimeFormat(itemBean.getEndTime(), true);
						if (date != null && !TimeFactory.TimePassed(date)) {
							// Only items that TimeFactory reports as not yet past their end time
							// are added.
							items.add(itemBean);
						}
					}
				}
				inStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

			params.put("pageNo", pageNo);
			params.put("pageSize", pageSize);
			params.put("totalCount", totalCount);
			params.put("totalPages", totalPages);
			params.put("ItemsList", items);
		}
		return params;
	}


	/**
	 * Reads no paging attributes, so a root without them still parses; returns an empty list for
	 * null input and a partial or empty list if parsing fails.
	 */
	public static List<Huodong> xmlReaderOne(String inString){
		List<Huodong> items = new ArrayList<Huodong>();
		if (inString != null) {
			InputStream inStream = new ByteArrayInputStream(inString.getBytes());
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try {
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException ignored) {
				// parser does not support this feature
			}
			try {
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document dom = builder.parse(inStream);
				Element root = dom.getDocumentElement();

				// As in the other readers, matches huodongExt elements at any depth below the
				// root.
				NodeList nodeList = root.getElementsByTagName("huodongExt");

				for (int i = 0; i < nodeList.getLength(); i++) {
					Huodong itemBean = new Huodong();
					Element personNode = (Element) nodeList.item(i);
					NodeList childsNodes = personNode.getChildNodes();

					for (int j = 0; j < childsNodes.getLength(); j++) {
						Node node = childsNodes.item(j);
						if (node.getNodeType() == Node.ELEMENT_NODE) {
							Element childNode = (Element) node;

							if("beginTime".equalsIgnoreCase(childNode.getNodeName())){
								try {
									itemBean.setBeginTime(NodeText.GetNodeText(childNode.getChildNodes()));
								}catch (Exception e){
									itemBean.setBeginTime("");
								}
							} else if("endTime".equalsIgnoreCase(childNode.getNodeName())){
								try {
									itemBean.setEndTime(NodeText.GetNodeText(childNode.getChildNodes()));
								}catch (Exception e){
									itemBean.setEndTime("");
								}
							} else if ("rank".equalsIgnoreCase(childNode.getNodeName())) {
								try {
									itemBean.setRank(NodeText.GetNodeText(childNode.getChildNodes()));
								}catch (Exception e){
									itemBean.setRank("");
								}
							} else if ("status".equalsIgnoreCase(childNode.getNodeName())) {
								try {
									itemBean.setStatus(NodeText.GetNodeText(childNode.getChildNodes()));
								}catch (Exception e){
									itemBean.setStatus("");
								}
							} else if ("tag".equalsIgnoreCase(childNode.getNodeName())) {
								try {
									itemBean.setTag(NodeText.GetNodeText(childNode.getChildNodes()));
								}catch (Exception e){
									itemBean.setTag("");
								}
							} else if ("tip".equalsIgnoreCase(childNode.getNodeName())) {
								try {
									itemBean.setTip(NodeText.GetNodeText(childNode.getChildNodes()));
								}catch (Exception e){
									itemBean.setTip("");
								}
							} else if ("count".equalsIgnoreCase(childNode.getNodeName())) {
								try {
									itemBean.setCount(NodeText.GetNodeText(childNode.getChildNodes()));
								}catch (Exception e){
									itemBean.setCount("");
								}
							} else if ("img".equalsIgnoreCase(childNode.getNodeName())) {
								try {
									itemBean.setImg(NodeText.GetNodeText(childNode.getChildNodes()));
								}catch (Exception e){
									itemBean.setImg("");
								}
							}

						}
					}
					// No status or time filter here: every huodongExt element becomes an item.
					items.add(itemBean);
				}
				inStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The caller receives a list that is never null.
		return items;
	}
}
