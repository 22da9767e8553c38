/*
 * Parses a user-profile XML reply into a List of UserInfo, one per userInfo element found anywhere
 * under the root. Each user's fields come from that element's direct child elements. Unlike the
 * paged reader, it reads no root attributes and returns only the list, so a reply without paging
 * attributes still parses. Null input returns an empty list. A document the parser rejects is
 * printed and yields an empty list, since parse fails before any user is built.
 */
package com.teldelio.meishidr.user;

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

public class UserInfoXmlReader {
    public static List<UserInfo> xmlReader(String inString) {
        List<UserInfo> users = new ArrayList<UserInfo>();
        if (inString != null) {
            // The string is re-encoded with the platform default charset because the parser takes
            // a stream.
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

                // Matches userInfo at any depth, so a nested userInfo element also becomes a user,
                // listed after the one that encloses it.
                NodeList nodeList = root.getElementsByTagName("userInfo");  //存放用户信息的节点
                for (int i = 0; i < nodeList.getLength(); i++) {
                    UserInfo userInfo = new UserInfo();
                    Element personNode = (Element) nodeList.item(i);
                    NodeList childsNodes = personNode.getChildNodes(); //获取存放单个用户信息的节点
                    // Text, comment and whitespace nodes fail the element check, and grandchildren
                    // are never visited.
                    for (int j = 0; j < childsNodes.getLength(); j++) {
                        Node node = childsNodes.item(j);
                        if (node.getNodeType() == Node.ELEMENT_NODE) {
                            Element childNode = (Element) node;

                            //逐一找出子节点的值
                            if ("id".equals(childNode.getNodeName())) {
                                try {
                                    // NodeText.GetNodeText receives the child's own nodes; if it
                                    // throws, the field gets an empty string and the user is still
                                    // kept.
                                    userInfo.setId(NodeText.GetNodeText(childNode.getChildNodes()));
                                } catch (Exception e) {
                                    userInfo.setId("");
                                }
                            } else if ("name".equals(childNode.getNodeName())) {
                                try {
                                    userInfo.setName(NodeText.GetNodeText(childNode.getChildNodes()));
                                } catch (Exception e) {
                                    userInfo.setName("");
                                }
                            } else if ("logo".equals(childNode.getNodeName())) {
                                try {
                                    userInfo.setLogo(NodeText.GetNodeText(childNode.getChildNodes()));
                                } catch (Exception e) {
                                    userInfo.setLogo("");
                                }
                            } else if ("province".equals(childNode.getNodeName())) {
                                try {
                                    userInfo.setProvince(NodeText.GetNodeText(childNode.getChildNodes()));
                                } catch (Exception e) {
                                    userInfo.setProvince("");
                                }
                            } else if ("city".equals(childNode.getNodeName())) {
                                try {
                                    userInfo.setCity(NodeText.GetNodeText(childNode.getChildNodes()));
                                } catch (Exception e) {
                                    userInfo.setCity("");
                                }
                            } else if ("sex".equals(childNode.getNodeName())) {
                                try {
                                    userInfo.setSex(NodeText.GetNodeText(childNode.getChildNodes()));
                                } catch (Exception e) {
                                    userInfo.setSex("");
                                }
                            } else if ("cafeCount".equals(childNode.getNodeName())) {
                                try {
                                    userInfo.setCafeCount(NodeText.GetNodeText(childNode.getChildNodes()));
                                } catch (Exception e) {
                                    userInfo.setCafeCount("");
                                }
                            } else if ("checkinCount".equals(childNode.getNodeName())) {
                                try {
                                    userInfo.setCheckinCount(NodeText.GetNodeText(childNode.getChildNodes()));
                                } catch (Exception e) {
                                    userInfo.setCheckinCount("");
                                }
                            } else if ("commentCount".equals(childNode.getNodeName())) {
                                try {
                                    userInfo.setCommentCount(NodeText.GetNodeText(childNode.getChildNodes()));
                                } catch (Exception e) {
                                    userInfo.setCommentCount("");
                                }
                            } else if ("followCafeCount".equals(childNode.getNodeName())) {
                                try {
                                    userInfo.setFollowCafeCount(NodeText.GetNodeText(childNode.getChildNodes()));
                                } catch (Exception e) {
                                    userInfo.setFollowCafeCount("");
                                }
                            } else if ("followUserCount".equals(childNode.getNodeName())) {
                                try {
                                    userInfo.setFollowUserCount(NodeText.GetNodeText(childNode.getChildNodes()));
                                } catch (Exception e) {
                                    userInfo.setFollowUserCount("");
                                }
                            } else if ("followedCount".equals(childNode.getNodeName())) {
                                try {
                                    userInfo.setFollowedCount(NodeText.GetNodeText(childNode.getChildNodes()));
                                } catch (Exception e) {
                                    userInfo.setFollowedCount("");
                                }
                            } else if ("foodCount".equals(childNode.getNodeName())) {
                                try {
                                    userInfo.setFoodCount(NodeText.GetNodeText(childNode.getChildNodes()));
                                } catch (Exception e) {
                                    userInfo.setFoodCount("");
                                }
                            } else if ("birth".equals(childNode.getNodeName())) {
                                try {
                                    userInfo.setBirth(NodeText.GetNodeText(childNode.getChildNodes()));
                                } catch (Exception e) {
                                    userInfo.setBirth("");
                                }
                            } else if ("qq".equals(childNode.getNodeName())) {
                                try {
                                    userInfo.setQq(NodeText.GetNodeText(childNode.getChildNodes()));
                                } catch (Exception e) {
                                    userInfo.setQq("");
                                }
                            } else if ("msn".equals(childNode.getNodeName())) {
                                try {
                                    userInfo.setMsn(NodeText.GetNodeText(childNode.getChildNodes()));
                                } catch (Exception e) {
                                    userInfo.setMsn("");
                                }
                            } else if ("mobile".equals(childNode.getNodeName())) {
                                try {
                                    userInfo.setMobile(NodeText.GetNodeText(childNode.getChildNodes()));
                                } catch (Exception e) {
                                    userInfo.setMobile("");
                                }
                            } else if ("email".equals(childNode.getNodeName())) {
                                try {
                                    userInfo.setEmail(NodeText.GetNodeText(childNode.getChildNodes()));
                                } catch (Exception e) {
                                    userInfo.setEmail("");
                                }
                            } else if ("medalCount".equals(childNode.getNodeName())) {
                                try {
                                    userInfo.setMedalCount(NodeText.GetNodeText(childNode.getChildNodes()));
                                } catch (Exception e) {
                                    userInfo.setMedalCount("");
                                }
                            }
                        }
                    }
                    // Added even when no known child was present, so the list length equals the
                    // number of matched elements.
                    users.add(userInfo);
                }
                // Not reached when parsing throws; closing a ByteArrayInputStream has no effect,
                // so nothing stays open.
                inStream.close();//关闭输入流
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Never null: callers get an empty list for null input or a rejected document.
        return users;
    }
}
