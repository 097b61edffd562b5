/*
 * Parses the server-instances XML anew on each call and maps each server's name to the trimmed
 * text of one child element, in document order; the two public methods differ only in which child
 * they read.
 */
package com.adobe.utils;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the server-instances XML file:
 * <pre>
 * &lt;servers&gt;
 *   &lt;server&gt;&lt;name&gt;cfusion&lt;/name&gt;&lt;directory&gt;/opt/cf/cfusion&lt;/directory&gt;&lt;servicename&gt;CF cfusion&lt;/servicename&gt;&lt;/server&gt;
 * &lt;/servers&gt;
 * </pre>
 */
public class InstanceList {

	/**
	 * Instance name to instance root folder.
	 */
	public static Map<String, String> getInst(String xmlPath) {
		return read(xmlPath, "directory");
	}

	/**
	 * Instance name to Windows service name.
	 */
	public static Map<String, String> getInstanceServiceMap(String xmlPath) {
		return read(xmlPath, "servicename");
	}

	private static Map<String, String> read(String xmlPath, String valueTag) {
		Map<String, String> map = new LinkedHashMap<>();
		try {
			// Any failure, such as a missing file or bad XML, is printed, and the map is returned
			// as far as it was filled, often empty.
			NodeList servers = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(xmlPath))
					.getElementsByTagName("server");
			for (int i = 0; i < servers.getLength(); i++) {
				Element server = (Element) servers.item(i);
				// A missing child gives a null key or value; a repeated name keeps its first
				// position but takes the last value.
				map.put(text(server, "name"), text(server, valueTag));
			}
		} catch (Exception e) {
			System.err.println("Error: " + e.getMessage());
		}
		return map;
	}

	private static String text(Element parent, String tag) {
		NodeList nodes = parent.getElementsByTagName(tag);
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
	}
}
