/*
 * Joins the getNodeValue of every node in the list in order, starting from an empty string, so an
 * empty list yields "".
 */
package common.util;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NodeText {

	public static String GetNodeText(NodeList NODES){
		String NODE_TEXT = new String("");
        for (int i = 0; i < NODES.getLength(); i++)
        {
        	Node NODE = NODES.item(i);
        	NODE_TEXT = NODE_TEXT + NODE.getNodeValue();
        }
        return NODE_TEXT;
	}
}
