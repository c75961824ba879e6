/*
 * Parses an XML string with a SAX reader and returns the list built by XmlListHandler, or null
 * when anything fails. The handler and result are instance fields, shared by calls on the same
 * object.
 */
package com.renlelio.mmwlan.phone;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * 功能描述：XmlParser
 */
public final class XmlParser {
	 
    private XmlListHandler handler = null;  
    private ArrayList items = null;  
    
    
    /**
     * 功能描述：parse
     */
    public final ArrayList parse(String xmlStr) { 
        //得到一个sax解析器工厂
        SAXParserFactory factory = SAXParserFactory.newInstance();  
        try { 
            //得到一个SAX解析器
            SAXParser parser = factory.newSAXParser();  
            XMLReader xmlReader = parser.getXMLReader();  
            // 关闭外部实体解析；不支持这些特性的解析器照常解析
            try {
                // These turn off external entity resolution, and a parser that rejects either
                // feature still parses normally.
                xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception ignored) {
            }
            //取得自定义的 handler（重写了Handler）
            handler = new XmlListHandler();  
            xmlReader.setContentHandler(handler);
            //取得xmlStr的字符流
            StringReader sr = new StringReader(xmlStr);
            InputSource is = new InputSource(sr);
            xmlReader.parse(is);
            items = handler.getList();  
        } catch (Exception ex) {
            ex.printStackTrace();
            // Malformed XML or a null input both end up here, so callers must check for null.
            items = null;
        }  
  
        return items;  
    }
}
