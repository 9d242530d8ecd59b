/*
 * Converts between flat maps and the <xml> documents these APIs exchange. buildXML writes one
 * element per map entry. analysisXML parses a string with the JDK DOM parser and collects the
 * root's direct child elements into a TreeMap. getObjectFromXML builds on analysisXML and copies
 * each value into the field of the same name by reflection, converting to int or long where the
 * field needs it.
 */
package com.velsaro.weixin.util;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 微信XML报文的组装与解析
 */
public class BindXML {

    /**
     * 组装 &lt;xml&gt;&lt;key&gt;value&lt;/key&gt;...&lt;/xml&gt;, value 原样写入(可嵌套XML片段)
     */
    public static String buildXML(Map<String, Object> map) {
        // Values go through StringBuilder.append(Object), so a null value becomes the text null
        // and nothing is escaped; element order follows the map's iteration order, e.g. {a=1}
        // gives <xml><a>1</a></xml>.
        StringBuilder sb = new StringBuilder("<xml>");
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            sb.append('<').append(entry.getKey()).append('>')
                    .append(entry.getValue())
                    .append("</").append(entry.getKey()).append('>');
        }
        return sb.append("</xml>").toString();
    }

    /**
     * 解析根节点下的子节点: 节点名 -> 文本(CDATA按文本读取)
     */
    public static SortedMap<String, Object> analysisXML(String xml) {
        SortedMap<String, Object> map = new TreeMap<String, Object>();
        // Only direct children of the root are read; a nested element's text is flattened into its
        // parent's value by getTextContent, and for duplicate names the last one wins because put
        // overwrites.
        NodeList nodes = parse(xml).getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                map.put(node.getNodeName(), node.getTextContent());
            }
        }
        return map;
    }

    /**
     * 按同名子节点给对象字段赋值, 其余节点忽略
     */
    public static Object getObjectFromXML(String xml, Class<?> clazz) {
        try {
            // Needs an accessible no-argument constructor; otherwise the reflection error is
            // rethrown as IllegalArgumentException.
            Object object = clazz.getDeclaredConstructor().newInstance();
            for (Map.Entry<String, Object> entry : analysisXML(xml).entrySet()) {
                Field field;
                try {
                    // getDeclaredField sees only fields declared in clazz itself, not inherited
                    // ones; elements with no matching field are skipped.
                    field = clazz.getDeclaredField(entry.getKey());
                } catch (NoSuchFieldException e) {
                    continue;
                }
                field.setAccessible(true);
                // Text is trimmed before conversion, so " 42 " becomes 42; non-numeric text for an
                // int or long field throws NumberFormatException, which is not caught here.
                field.set(object, convert(entry.getValue().toString().trim(), field.getType()));
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Only Integer/int and Long/long are converted; every other type receives the String, so a
     * field of any other non-String type makes Field.set throw IllegalArgumentException.
     */
    private static Object convert(String text, Class<?> type) {
        if (type == Long.class || type == long.class) {
            return Long.valueOf(text);
        }
        if (type == Integer.class || type == int.class) {
            return Integer.valueOf(text);
        }
        return text;
    }

    private static Element parse(String xml) {
        try {
            // Any parse failure is rethrown as IllegalArgumentException, which decryptMsg catches
            // as a RuntimeException; a null string ends up here too, because the
            // NullPointerException from getBytes is caught.
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))
                    .getDocumentElement();
        } catch (Exception e) {
            throw new IllegalArgumentException("xml格式错误", e);
        }
    }
}
