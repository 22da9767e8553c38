/*
 * Parses a paged food-list XML string into a map holding the root element's four paging attributes
 * and a list of FoodInfo objects, one per foodInfo element. Before any parsing, the factory turns
 * off entity expansion and, where the parser supports it, DOCTYPE declarations. Each element child
 * of a foodInfo is matched by name to one FoodInfo setter and gets its text from NodeText. A
 * failure there stores an empty string for that field only.
 */
package com.teldelio.meishidr.food;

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

/**
 *XML文档转换
 *
 */
public class FoodInfoXmlReader {

	/**
	 * 将指定的XML字符转换为Map对象并返回
	 * @return Map
	 */
	public static Map<String,Object> xmlReader(String inString){
        // When inString is null this map is returned empty. Otherwise it always receives all five
        // keys, and their values may be null after a parse failure.
        Map<String,Object> params=new HashMap<String, Object>();
  		List<FoodInfo> foods=new ArrayList<FoodInfo>();
		DocumentBuilderFactory factory=DocumentBuilderFactory.newInstance();
		factory.setExpandEntityReferences(false);
		// 禁止DOCTYPE声明，不加载外部实体。A parser that does not support this feature throws here.
		// The error is ignored and parsing goes ahead with that parser's defaults.
		try {
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException ex) {
		}
		// Any attribute not read before an exception reaches the map as null.
		String pageNo=null,pageSize=null,totalCount=null,totalPages=null;
		
		if(inString!=null){
			InputStream inStream=new ByteArrayInputStream(inString.getBytes());
	  		try{
	  			DocumentBuilder builder=factory.newDocumentBuilder();
		  		Document dom=builder.parse(inStream);
	  			Element root=dom.getDocumentElement();
	  	        
	  			// If an attribute is missing, getNamedItem returns null and getNodeValue throws.
	  			// The outer catch then skips every foodInfo element, so the map gets the
	  			// attributes read so far and an empty list.
	  			pageNo=root.getAttributes().getNamedItem("pageNo").getNodeValue();
	  			pageSize=root.getAttributes().getNamedItem("pageSize").getNodeValue();
	  			totalCount=root.getAttributes().getNamedItem("totalCount").getNodeValue();
	  			totalPages=root.getAttributes().getNamedItem("totalPages").getNodeValue();
		  		// getElementsByTagName searches all descendants, not only direct children, so
		  		// nested foodInfo elements are read as well.
		  		NodeList nodeList=root.getElementsByTagName("foodInfo");
		  		
		  		for (int i = 0; i < nodeList.getLength(); i++) {
					FoodInfo foodInfo=new FoodInfo();
			        Element personNode=(Element) nodeList.item(i);
			        NodeList childsNodes=personNode.getChildNodes();
			        
			        // Only element children are examined, so whitespace and text nodes between
			        // them are skipped. Unmatched names are ignored, and a repeated name
			        // overwrites the earlier value.
			        for(int j=0; j<childsNodes.getLength(); j++){
			            Node node=childsNodes.item(j);
			            
			            if(node.getNodeType()==Node.ELEMENT_NODE){
			                Element childNode=(Element) node;
			                
			                if("foodId".equals(childNode.getNodeName())){
								try {
									foodInfo.setColumn1(NodeText.GetNodeText(childNode.getChildNodes()));
								} catch (Exception ex) {
									foodInfo.setColumn1("");
								}
			                }else if("foodName".equals(childNode.getNodeName())){
								try {
									foodInfo.setColumn2(NodeText.GetNodeText(childNode.getChildNodes()));
								} catch (Exception ex) {
									foodInfo.setColumn2("");
								}
			                }else if("foodImg".equals(childNode.getNodeName())){
								try {
									foodInfo.setColumn3(NodeText.GetNodeText(childNode.getChildNodes()));
								} catch (Exception ex) {
									foodInfo.setColumn3("");
								}
			                }else if("cafeName".equals(childNode.getNodeName())){
								try {
									foodInfo.setColumn4(NodeText.GetNodeText(childNode.getChildNodes()));
								} catch (Exception ex) {
									foodInfo.setColumn4("");
								}
			                }else if("lon".equals(childNode.getNodeName())){
								try {
									foodInfo.setColumn5(NodeText.GetNodeText(childNode.getChildNodes()));
								} catch (Exception ex) {
									foodInfo.setColumn5("");
								}
			                }else if("lat".equals(childNode.getNodeName())){
								try {
									foodInfo.setColumn6(NodeText.GetNodeText(childNode.getChildNodes()));
								} catch (Exception ex) {
									foodInfo.setColumn6("");
								}
			                }else if("userId".equals(childNode.getNodeName())){
								try {
									foodInfo.setColumn7(NodeText.GetNodeText(childNode.getChildNodes()));
								} catch (Exception ex) {
									foodInfo.setColumn7("");
								}
			                }else if("userName".equals(childNode.getNodeName())){
								try {
									foodInfo.setColumn8(NodeText.GetNodeText(childNode.getChildNodes()));
								} catch (Exception ex) {
									foodInfo.setColumn8("");
								}
			                }else if("cafeId".equals(childNode.getNodeName())){
								try {
									foodInfo.setColumn9(NodeText.GetNodeText(childNode.getChildNodes()));
								} catch (Exception ex) {
									foodInfo.setColumn9("");
								}
			                }else if("type".equals(childNode.getNodeName())){
								try {
									foodInfo.setColumn10(NodeText.GetNodeText(childNode.getChildNodes()));
								} catch (Exception ex) {
									foodInfo.setColumn10("");
								}
			                }
			            }
			        }
			        
			        // Each foodInfo element yields one object even when no child matched. Its
			        // unmatched fields stay null.
			        foods.add(foodInfo);
		  		}
		  		
		  		inStream.close();
	  		}catch (Exception ex){
	  			ex.printStackTrace();
	  		}
	  		
	  		params.put("pageNo",pageNo);
	  		params.put("pageSize",pageSize);
	  		params.put("totalCount",totalCount);
	  		params.put("totalPages",totalPages);
	  		// Example: a root with pageNo="1" pageSize="20" totalCount="45" totalPages="3" and two
	  		// foodInfo children gives pageNo "1", totalPages "3" and an ItemsList of two FoodInfo
	  		// objects.
	  		params.put("ItemsList",foods);
		}
        
        return params;
	}
}
