/*
 * Parses a paged user-list XML reply into a map. The root's pageNo, pageSize, totalCount and
 * totalPages attributes go in as Strings under those keys, and a List of FollowUser built from
 * every userBasicInfo element goes in under ItemsList. Null input yields an empty map, which the
 * caller sees as both keys missing. Any parse or attribute error is printed and swallowed, and the
 * map is still filled with what was read before the error, so callers must check each value for
 * null. The search screen uses pageNo and ItemsList to choose its status code and page.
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

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UserBasicInfoXmlReader {
    public static Map<String, Object> xmlReader(String inString) {
        Map<String, Object> params = new HashMap<String, Object>();
        List<FollowUser> followUsers = new ArrayList<FollowUser>();
        String pageNo = null, pageSize = null, totalCount = null,
                totalPages = null;
        if (inString != null) {
            // The text is turned back into bytes because the parser reads a stream; the bytes use
            // the platform default charset.
            InputStream inStream = new ByteArrayInputStream(inString.getBytes());
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // 禁止DOCTYPE声明，防止外部实体注入；解析器不支持该特性时忽略
            try {
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (Exception e) {
            }
            try {
                DocumentBuilder builder = factory.newDocumentBuilder();
                Document dom = builder.parse(inStream);
                Element root = dom.getDocumentElement();//获取文档根结点

                // getNamedItem returns null for a missing attribute, so getNodeValue throws and
                // the catch ends parsing. The attributes are read before the users, so the list is
                // then empty. Example: a root with pageNo but no pageSize returns pageNo set, the
                // other three null and no users.
                pageNo = root.getAttributes().getNamedItem("pageNo").getNodeValue();
                pageSize = root.getAttributes().getNamedItem("pageSize").getNodeValue();
                totalCount = root.getAttributes().getNamedItem("totalCount").getNodeValue();
                totalPages = root.getAttributes().getNamedItem("totalPages").getNodeValue();

                // getElementsByTagName matches userBasicInfo at any depth below the root, in
                // document order, not only among direct children.
                NodeList nodeList = root.getElementsByTagName("userBasicInfo");  //存放朋友信息的节点
                for (int i = 0; i < nodeList.getLength(); i++) {
                    FollowUser followUser = new FollowUser();
                    Element personNode = (Element) nodeList.item(i);
                    NodeList childsNodes = personNode.getChildNodes(); //获取存放单个用户信息的节点
                    // Only direct children are examined; text and whitespace nodes between tags
                    // fail the element check and are skipped.
                    for (int j = 0; j < childsNodes.getLength(); j++) {
                        Node node = childsNodes.item(j);
                        if (node.getNodeType() == Node.ELEMENT_NODE) {
                            Element childNode = (Element) node;

                            //逐一找出子节点的值
                            if ("id".equals(childNode.getNodeName())) {
                                try {
                                    followUser.setId(NodeText.GetNodeText(childNode.getChildNodes()));
                                } catch (Exception e) {
                                    followUser.setId("");
                                }
                            } else if ("name".equals(childNode.getNodeName())) {
                                try {
                                    followUser.setName(NodeText.GetNodeText(childNode.getChildNodes()));
                                } catch (Exception e) {
                                    followUser.setName("");
                                }
                            } else if ("logo".equals(childNode.getNodeName())) {
                                try {
                                    followUser.setLogo(NodeText.GetNodeText(childNode.getChildNodes()));
                                } catch (Exception e) {
                                    followUser.setLogo("");
                                }
                            } else if ("province".equals(childNode.getNodeName())) {
                                try {
                                    followUser.setProvince(NodeText.GetNodeText(childNode.getChildNodes()));
                                } catch (Exception e) {
                                    followUser.setProvince("");
                                }
                            } else if ("city".equals(childNode.getNodeName())) {
                                try {
                                    followUser.setCity(NodeText.GetNodeText(childNode.getChildNodes()));
                                } catch (Exception e) {
                                    followUser.setCity("");
                                }
                            } else if ("sex".equals(childNode.getNodeName())) {
                                try {
                                    followUser.setSex(NodeText.GetNodeText(childNode.getChildNodes()));
                                } catch (Exception e) {
                                    followUser.setSex("");
                                }
                            } else if ("cafeCount".equals(childNode.getNodeName())) {
                                try {
                                    followUser.setCafeCount(NodeText.GetNodeText(childNode.getChildNodes()));
                                } catch (Exception e) {
                                    followUser.setCafeCount("");
                                }
                            } else if ("checkinCount".equals(childNode.getNodeName())) {
                                try {
                                    followUser.setCheckinCount(NodeText.GetNodeText(childNode.getChildNodes()));
                                } catch (Exception e) {
                                    followUser.setCheckinCount("");
                                }
                            } else if ("commentCount".equals(childNode.getNodeName())) {
                                try {
                                    followUser.setCommentCount(NodeText.GetNodeText(childNode.getChildNodes()));
                                } catch (Exception e) {
                                    followUser.setCommentCount("");
                                }
                            } else if ("followCafeCount".equals(childNode.getNodeName())) {
                                try {
                                    followUser.setFollowCafeCount(NodeText.GetNodeText(childNode.getChildNodes()));
                                } catch (Exception e) {
                                    followUser.setFollowCafeCount("");
                                }
                            } else if ("followUserCount".equals(childNode.getNodeName())) {
                                try {
                                    followUser.setFollowUserCount(NodeText.GetNodeText(childNode.getChildNodes()));
                                } catch (Exception e) {
                                    followUser.setFollowUserCount("");
                                }
                            } else if ("followedCount".equals(childNode.getNodeName())) {
                                try {
                                    followUser.setFollowedCount(NodeText.GetNodeText(childNode.getChildNodes()));
                                } catch (Exception e) {
                                    followUser.setFollowedCount("");
                                }
                            } else if ("foodCount".equals(childNode.getNodeName())) {
                                try {
                                    followUser.setFoodCount(NodeText.GetNodeText(childNode.getChildNodes()));
                                } catch (Exception e) {
                                    followUser.setFoodCount("");
                                }
                            } else if ("medalCount".equals(childNode.getNodeName())) {
                                try {
                                    followUser.setMedalCount(NodeText.GetNodeText(childNode.getChildNodes()));
                                } catch (Exception e) {
                                    followUser.setMedalCount("");
                                }
                            }
                        }
                    }
                    // Every matched element adds one user, even one with no recognized children.
                    followUsers.add(followUser);
                }
                // Skipped when parsing throws; closing a ByteArrayInputStream has no effect, so
                // nothing is left open.
                inStream.close();//关闭输入流
            } catch (Exception e) {
                e.printStackTrace();
            }
            //把信息返回
            params.put("pageNo", pageNo);
            params.put("pageSize", pageSize);
            params.put("totalCount", totalCount);
            params.put("totalPages", totalPages);
            params.put("ItemsList", followUsers);
        }
        return params;
    }
}
