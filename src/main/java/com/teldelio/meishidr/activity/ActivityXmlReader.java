/*
 * Parses an XML string into a result map holding the root element's beginTime attribute and a list
 * of Activity objects, one for each activity element with a non-blank id. Each activity's child
 * elements are matched by name, ignoring case, to Activity setters. Their text is read through
 * NodeText.GetNodeText, and an empty string is passed instead when that read fails. A nested tags
 * element can set the activity's huodong value from a tag whose rank exceeds 10000. Any exception
 * outside the per-field guards ends parsing and is printed, and whatever was collected up to then
 * is returned.
 */
package com.teldelio.meishidr.activity;

import common.util.NodeText;
import common.util.StringFactory;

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

/**
 * 解析XML文件
 */
public class ActivityXmlReader {
	/**
	 * Returns an empty map when inString is null; otherwise the map gets both the BeginTime and
	 * ItemsList keys, even when parsing throws.
	 */
	public static Map<String, Object> xmlReader(String inString) {
		Map<String, Object> param = new HashMap<String,Object>();
		// A new Activity is created for each activity element and filled in place as its children
		// are visited.
		Activity itemBean = null;	
		List<Activity> itemsList = new ArrayList<Activity>();
		String beginTime = null;
		if(inString!=null){
			// String.getBytes() encodes with the platform default charset before the parser reads
			// the bytes.
			InputStream inStream = new ByteArrayInputStream(inString.getBytes());	
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try {
				// 禁止DOCTYPE，防止外部实体
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException ignored) {
				// 解析器不支持该特性
			}
			DocumentBuilder builder;
			try {
				builder = factory.newDocumentBuilder();
				Document doc = builder.parse(inStream);
				// 根节点							
				NodeList recipes = doc.getDocumentElement().getElementsByTagName("activity");
				// The root attribute is read before any activity is visited. If beginTime is
				// absent, getNamedItem returns null and the call throws here, so ItemsList stays
				// empty and BeginTime stays null.
				beginTime = doc.getDocumentElement().getAttributes().getNamedItem("beginTime").getNodeValue();
				// 循环取出activity 
				for (int i = 0; i< recipes.getLength(); i++) {
					// getElementsByTagName above matches activity elements at any depth and
					// compares the name case-sensitively, unlike the case-insensitive checks on
					// their children below.
					itemBean = new Activity();
					//遍历activity有关信息。
					NodeList childsNodes = ((Element) recipes.item(i)).getChildNodes();
					for (int j = 0; j < childsNodes.getLength(); j++) {
						Node node = childsNodes.item(j);
						// Text, whitespace and comment nodes between elements are skipped.
						// Unrecognised element names fall through every branch and are ignored. A
						// repeated element calls its setter again with the later value.
						if (node.getNodeType() == Node.ELEMENT_NODE) {
							Element child = (Element) node;
							if ("id".equalsIgnoreCase(child.getNodeName())) {
								try{
									// Each field has its own try, so one bad field never drops the
									// whole activity; on failure the setter gets an empty string
									// rather than being skipped.
									itemBean.setId(NodeText.GetNodeText(child.getChildNodes()));
								}catch (Exception e){
									itemBean.setId("");
								}
							}else if("img".equalsIgnoreCase(child.getNodeName())){
								try{
									itemBean.setImg(NodeText.GetNodeText(child.getChildNodes()));
								}catch (Exception e){
									itemBean.setImg("");
								}
							}else if("type".equalsIgnoreCase(child.getNodeName())){
								try{
									itemBean.setType(NodeText.GetNodeText(child.getChildNodes()));
								}catch (Exception e){
									itemBean.setType("");
								}
							}else if("time".equalsIgnoreCase(child.getNodeName())){
								try{
									itemBean.setTime(NodeText.GetNodeText(child.getChildNodes()));
								}catch (Exception e){
									itemBean.setTime("");
								}
							}else if("foodId".equalsIgnoreCase(child.getNodeName())){
								try{
									itemBean.setFoodId(NodeText.GetNodeText(child.getChildNodes()));
								}catch (Exception e){
									itemBean.setFoodId("");
								}
							}else if("foodName".equalsIgnoreCase(child.getNodeName())){
								try{
									itemBean.setFoodName(NodeText.GetNodeText(child.getChildNodes()));
								}catch (Exception e){
									itemBean.setFoodName("");
								}
							}else if("userId".equalsIgnoreCase(child.getNodeName())){
								try{
									itemBean.setUserId(NodeText.GetNodeText(child.getChildNodes()));
								}catch (Exception e){
									itemBean.setUserId("");
								}
							}else if("userName".equalsIgnoreCase(child.getNodeName())){
								try{
									itemBean.setUserName(NodeText.GetNodeText(child.getChildNodes()));
								}catch (Exception e){
									itemBean.setUserName("");
								}
							}else if("cafeId".equalsIgnoreCase(child.getNodeName())){
								try{
									itemBean.setCafeId(NodeText.GetNodeText(child.getChildNodes()));
								}catch (Exception e){
									itemBean.setCafeId("");
								}
							}else if("cafeName".equalsIgnoreCase(child.getNodeName())){
								try{
									itemBean.setCafeName(NodeText.GetNodeText(child.getChildNodes()));
								}catch (Exception e){
									itemBean.setCafeName("");
								}
							}else if("rate".equalsIgnoreCase(child.getNodeName())){
								try{
									itemBean.setRate(NodeText.GetNodeText(child.getChildNodes()));
								}catch (Exception e){
									itemBean.setRate("");
								}
							}else if("clientName".equalsIgnoreCase(child.getNodeName())){
								try{
									itemBean.setClientName(NodeText.GetNodeText(child.getChildNodes()));
								}catch (Exception e){
									itemBean.setClientName("");
								}
							}else if("description".equalsIgnoreCase(child.getNodeName())){
								try{
									itemBean.setDescription(NodeText.GetNodeText(child.getChildNodes()));
								}catch (Exception e){
									itemBean.setDescription("");
								}
							}else if("userLogo".equalsIgnoreCase(child.getNodeName())){
								try{
									itemBean.setUserLogo(NodeText.GetNodeText(child.getChildNodes()));
								}catch (Exception e){
									itemBean.setUserLogo("");
								}
							}else if("checkinId".equalsIgnoreCase(child.getNodeName())){
								try{
									itemBean.setCheckinId(NodeText.GetNodeText(child.getChildNodes()));
								}catch (Exception e){
									itemBean.setCheckinId("");
								}
							}else if("lat".equalsIgnoreCase(child.getNodeName())){
								try{
									itemBean.setLat(NodeText.GetNodeText(child.getChildNodes()));
								}catch (Exception e){
									itemBean.setLat("");
								}
							}else if("lon".equalsIgnoreCase(child.getNodeName())){
								try{
									itemBean.setLon(NodeText.GetNodeText(child.getChildNodes()));
								}catch (Exception e){
									itemBean.setLon("");
								}
							}else if("commentCount".equalsIgnoreCase(child.getNodeName())){
								try{
									itemBean.setCommentCount(NodeText.GetNodeText(child.getChildNodes()));
								}catch (Exception e){
									itemBean.setCommentCount("");
								}
							}else if("likeCount".equalsIgnoreCase(child.getNodeName())){
								try{
									itemBean.setLikeCount(NodeText.GetNodeText(child.getChildNodes()));
								}catch (Exception e){
									itemBean.setLikeCount("");
								}
							}else if("favoriteCount".equalsIgnoreCase(child.getNodeName())){
								try{
									itemBean.setFavoriteCount(NodeText.GetNodeText(child.getChildNodes()));
								}catch (Exception e){
									itemBean.setFavoriteCount("");
								}
							}else if("isFavorited".equalsIgnoreCase(child.getNodeName())){
								try{
									itemBean.setIsFavorited(NodeText.GetNodeText(child.getChildNodes()));
								}catch (Exception e){
									itemBean.setIsFavorited("");
								}
							}else if("tags".equalsIgnoreCase(child.getNodeName())){
								// 标签解析出错时忽略，继续处理其他节点
								try {
									// Only tag elements directly under tags are read. Each tag's
									// failure is contained by the inner catch, so the later tags
									// are still examined.
									NodeList tagsNodes = child.getChildNodes();
									for (int k = 0; k < tagsNodes.getLength(); k++) {
										Node tagsNode = tagsNodes.item(k);	
										if (tagsNode.getNodeType() == Node.ELEMENT_NODE) {
											Element tagElement = (Element) tagsNode;
											if ("tag".equalsIgnoreCase(tagElement.getNodeName())){
												try {
													NodeList subNodes = tagElement.getChildNodes();
													// name and rank start empty for each tag; if a tag
													// has several tagName or rank elements, the last of
													// each is used.
													String name = "";
													String rank = "";
													for (int m = 0; m < subNodes.getLength(); m++) {
														Node threeNode = subNodes.item(m);
														if (threeNode.getNodeType() == Node.ELEMENT_NODE) {
															Element subChild = (Element) threeNode;
															if ("tagName".equalsIgnoreCase(subChild.getNodeName())){
																name = "";
																try {
																	name = NodeText.GetNodeText(subChild.getChildNodes());
																} catch (Exception e) {
																}
															}else if ("rank".equalsIgnoreCase(subChild.getNodeName())){
																rank = "";
																try {
																	rank = NodeText.GetNodeText(subChild.getChildNodes());
																} catch (Exception e) {
																}
															}
														}
													}
													// rank大于10000的标签作为活动名称
													if (Integer.valueOf(rank)>10000 && !StringFactory.isBlank(name)) {
														// For example, rank "12000" with tagName "A" passes
														// "A" to setHuodong, but rank "10000" does not,
														// since the test is strictly greater. A missing or
														// non-numeric rank makes Integer.valueOf throw, and
														// the tag is skipped. When several tags qualify, the
														// last one in document order is the last passed to
														// setHuodong.
														itemBean.setHuodong(name);
													}
												} catch (Exception e) {
												}
											}
										}
									}
								} catch (Exception e) {
								}
							}
						}
					}
					// Only activities whose id is not blank by StringFactory.isBlank are kept; an
					// activity failing this check is discarded with all its other parsed fields.
					if(!StringFactory.isBlank(itemBean.getId())){
						itemsList.add(itemBean);	
					}
				}
				inStream.close();
			} catch (Exception ex) {
				// Activities already added stay in itemsList after an exception, so the caller may
				// get a partial list with no sign of the failure beyond the printed trace.
				ex.printStackTrace();
			}
			// Callers look the results up by these exact key names; BeginTime is null if the
			// attribute was never read.
			param.put("BeginTime", beginTime);
			param.put("ItemsList", itemsList);
		}
		return param;
	}
}
