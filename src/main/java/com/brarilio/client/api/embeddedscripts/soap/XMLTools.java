package com.brarilio.client.api.embeddedscripts.soap;

import org.w3c.dom.Node;

/**
 * DOM helpers.
 * XMLTools
 */
class XMLTools {

    /**
     * Returns the text child of a node
     *
     * @param a_node The node
     * @return Node - The first child that is a text or CDATA node, or null
     */
    public static Node getTextOnlyChild(Node a_node) {
        for (Node l_child = a_node.getFirstChild(); l_child != null;
             l_child = l_child.getNextSibling()) {
            if (l_child.getNodeType() == Node.TEXT_NODE
                || l_child.getNodeType() == Node.CDATA_SECTION_NODE) {
                return l_child;
            }
        }
        return null;
    }
}
