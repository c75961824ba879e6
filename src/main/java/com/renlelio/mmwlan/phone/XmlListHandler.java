/*
 * A SAX handler that turns each result element into a ResultInfo. startElement clears the text
 * buffer and opens a new object on "result". characters gathers text. endElement stores the text
 * through the setter named by the tag and appends the finished object to the list. Parse a
 * document with this handler, then read getList.
 */
package com.renlelio.mmwlan.phone;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import com.renlelio.mmwlan.vo.ResultInfo;

/**
 * 功能描述：XmlListHandler
 */
public final class XmlListHandler extends DefaultHandler {
    
    private ArrayList<ResultInfo> list = new ArrayList<ResultInfo>();
    
    // 当前解析的result
    private ResultInfo info = null;
    
    // 当前元素的文本
    private StringBuilder text = new StringBuilder();
    
    /**
     * 功能描述：getList
     */
    public final ArrayList<ResultInfo> getList() {
        return list;
    }
    
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // Clearing on every start tag keeps only the text after the last opening tag. For example,
        // <name>a<b/>c</name> stores "c". Text split across several characters calls is joined in
        // the buffer.
        text.setLength(0);
        if ("result".equals(qName)) {
            info = new ResultInfo();
        }
    }
    
    @Override
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }
    
    @Override
    public void endElement(String uri, String localName, String qName) {
        // Tags outside a result element are ignored.
        if (info == null) {
            return;
        }
        // Matching uses qName, so a prefixed tag such as x:result does not match. After the result
        // is added, info is cleared so tags before the next result are ignored.
        if ("result".equals(qName)) {
            list.add(info);
            info = null;
        } else if ("name".equals(qName)) {
            info.setName(text.toString());
        } else if ("value".equals(qName)) {
            info.setValue(text.toString());
        } else if ("type".equals(qName)) {
            info.setType(text.toString());
        } else if ("message".equals(qName)) {
            info.setMessage(text.toString());
        } else if ("extra".equals(qName)) {
            info.setExtra(text.toString());
        }
    }
}
