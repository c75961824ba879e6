/*
 * Checks that XmlParser.parse turns each result element into a ResultInfo, in document order, and
 * gives null instead of a partial list when the XML ends early.
 */
package com.renlelio.mmwlan.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;

import org.junit.Test;

import com.renlelio.mmwlan.vo.ResultInfo;

public class XmlParserTest {

    @Test
    public void parsesResultsInOrder() {
        // parse returns a raw ArrayList, so each element is cast to ResultInfo.
        ArrayList items = new XmlParser().parse("<results>"
                + "<result><name>a</name><value>1</value><type>t</type>"
                + "<message>ok</message><extra>x</extra></result>"
                + "<result><name>b</name><value>2</value></result>"
                + "</results>");

        assertEquals(2, items.size());
        ResultInfo first = (ResultInfo) items.get(0);
        assertEquals("a", first.getName());
        assertEquals("1", first.getValue());
        assertEquals("t", first.getType());
        assertEquals("ok", first.getMessage());
        assertEquals("x", first.getExtra());
        assertEquals("b", ((ResultInfo) items.get(1)).getName());
        assertEquals("2", ((ResultInfo) items.get(1)).getValue());
    }

    @Test
    public void malformedXmlGivesNull() {
        // The input stops inside an unclosed result, and parse returns null for it.
        assertNull(new XmlParser().parse("<results><result>"));
    }
}
