/*
 * Stand-in for the installer program's custom code API (not rebuilt here): the installer
 * variables an action reads and sets. A variable is named with or without its $ signs.
 */
package com.zerog.ia.api.pub;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InstallerProxy {

	private static final Pattern VARIABLE = Pattern.compile("\\$([A-Za-z0-9_]+)\\$");

	final Map<String, Object> variables;

	public InstallerProxy(Map<String, Object> variables) {
		this.variables = variables;
	}

	/**
	 * Replaces each $NAME$ in the text by the variable's value: a File by its path, an unknown
	 * name by empty text.
	 */
	public String substitute(String text) {
		Matcher m = VARIABLE.matcher(text);
		StringBuilder sb = new StringBuilder();
		while (m.find()) {
			Object value = variables.get(m.group(1));
			String s = value instanceof File ? ((File) value).getPath() : value == null ? "" : value.toString();
			m.appendReplacement(sb, Matcher.quoteReplacement(s));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	public void setVariable(String name, Object value) {
		variables.put(strip(name), value);
	}

	public Object getVariable(String name) {
		return variables.get(strip(name));
	}

	public Map<String, Object> getVariables() {
		return new TreeMap<>(variables);
	}

	private static String strip(String name) {
		return name.replace("$", "");
	}
}
