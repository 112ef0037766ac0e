package com.brarilio.client.api.embeddedscripts.soap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Turns the value element of a server's reply into a Java value.
 * XMLDeserializer
 */
class XMLDeserializer {

    /**
     * Reads the value held under a node of the reply
     *
     * @param a_node The response element, or the document root
     * @return Object - The text of the first element with no element child, typed by its
     *                  xsi:type, or null when there is no such element
     */
    public Object deserializeResponse(Node a_node) {

        if (a_node == null || a_node.getNodeType() != Node.ELEMENT_NODE) {
            return null;
        }

        // Going down through first element children, to the first element with no element child
        Element l_element = (Element) a_node;
        Element l_child = getFirstElementChild(l_element);
        while (l_child != null) {
            l_element = l_child;
            l_child = getFirstElementChild(l_element);
        }

        Node l_textNode = XMLTools.getTextOnlyChild(l_element);
        String l_text = l_textNode == null ? "" : l_textNode.getNodeValue();
        String l_type = l_element.getAttribute("xsi:type");

        if (l_type.equals("xsd:int")) {
            return Integer.valueOf(l_text); }
        else if (l_type.equals("xsd:short")) {
            return Short.valueOf(l_text); }
        else if (l_type.equals("xsd:float")) {
            return Float.valueOf(l_text); }
        else if (l_type.equals("xsd:double")) {
            return Double.valueOf(l_text); }
        else if (l_type.equals("xsd:boolean")) {
            return Boolean.valueOf(l_text); }

        return l_text;
    }

    /**
     * Returns the first child of a node that is an element
     *
     * @param a_node The node
     * @return Element - The first element child, or null
     */
    private Element getFirstElementChild(Node a_node) {
        for (Node l_child = a_node.getFirstChild(); l_child != null;
             l_child = l_child.getNextSibling()) {
            if (l_child.getNodeType() == Node.ELEMENT_NODE) {
                return (Element) l_child;
            }
        }
        return null;
    }
}
