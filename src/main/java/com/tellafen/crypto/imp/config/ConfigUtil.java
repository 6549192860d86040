/*
 * Reads configuration XML through the DOM: required or optional attributes, and the direct child
 * elements of a node in document order, optionally filtered by tag name. Only immediate children
 * are returned, never deeper descendants, and text, comment and other non-element nodes are
 * skipped.
 */
package com.tellafen.crypto.imp.config;

import com.tellafen.crypto.exception.CryptoConfigException;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * 读取配置XML的工具方法
 */
public class ConfigUtil {

	/**
	 * 取必需的属性，没有该属性时抛出异常
	 */
	public static String getAttribute(Element element, String name) throws CryptoConfigException {
		// The check comes first because DOM getAttribute returns an empty string for a missing
		// attribute, so an absent value and an empty one would look the same. For example, a
		// missing id on a provider element gives "miss attribute id of provider".
		if (!element.hasAttribute(name)) {
			CryptoConfigException ex = new CryptoConfigException();
			ex.setDetailMessage("miss attribute " + name + " of " + element.getTagName());
			throw ex;
		}
		return element.getAttribute(name);
	}

	/**
	 * 取可选的属性，没有该属性时返回null
	 */
	public static String getOptionalAttribute(Element element, String name) {
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}

	/**
	 * 第一个名为tag的直接子元素，没有时返回null
	 */
	public static Element childElement(Element parent, String tag) {
		List<Element> elements = childElements(parent, tag);
		return elements.isEmpty() ? null : elements.get(0);
	}

	/**
	 * 所有直接子元素
	 */
	public static List<Element> childElements(Node parent) {
		List<Element> elements = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE)
				elements.add((Element) n);
		}
		return elements;
	}

	/**
	 * 名为tag的直接子元素
	 */
	public static List<Element> childElements(Element parent, String tag) {
		List<Element> elements = new ArrayList<Element>();
		for (Element e : childElements((Node) parent)) {
			if (e.getTagName().equals(tag))
				elements.add(e);
		}
		return elements;
	}
}
