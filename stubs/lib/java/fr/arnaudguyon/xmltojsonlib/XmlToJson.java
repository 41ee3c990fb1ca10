/*
 * Stand-in for XmlToJson (fr.arnaudguyon.xmltojsonlib), which no registry serves: parses an XML text
 * with Android's XmlPullParser into an org.json JSONObject {rootName: value}. An element becomes an
 * object of its attributes and child elements; children of the same name become an array; an element
 * with only text becomes that text (trimmed), an empty one ""; text beside attributes or children is
 * kept under "content". All values stay strings. Text that is not well-formed XML gives a null JSON.
 */
package fr.arnaudguyon.xmltojsonlib;

import android.util.Xml;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;

public class XmlToJson {
    private static final String CONTENT = "content";
    private final JSONObject json;

    private XmlToJson(JSONObject json) {
        this.json = json;
    }

    /** The converted document, or null when the XML could not be read. */
    public JSONObject toJson() {
        return json;
    }

    public static class Builder {
        private final String xml;

        public Builder(String xml) {
            this.xml = xml;
        }

        public XmlToJson build() {
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(new StringReader(xml));
                int event = parser.next();
                while (event != XmlPullParser.START_TAG && event != XmlPullParser.END_DOCUMENT)
                    event = parser.next();
                if (event != XmlPullParser.START_TAG)
                    return new XmlToJson(null);
                JSONObject root = new JSONObject();
                root.put(parser.getName(), readElement(parser));
                return new XmlToJson(root);
            } catch (XmlPullParserException | IOException | JSONException | RuntimeException e) {
                return new XmlToJson(null);
            }
        }

        /** Reads the element the parser stands on, up to and including its end tag. */
        private static Object readElement(XmlPullParser parser)
                throws XmlPullParserException, IOException, JSONException {
            JSONObject object = new JSONObject();
            for (int i = 0; i < parser.getAttributeCount(); i++)
                object.put(parser.getAttributeName(i), parser.getAttributeValue(i));
            StringBuilder text = new StringBuilder();
            int event;
            while ((event = parser.next()) != XmlPullParser.END_TAG) {
                if (event == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    object.accumulate(name, readElement(parser));
                } else if (event == XmlPullParser.TEXT || event == XmlPullParser.CDSECT) {
                    text.append(parser.getText());
                } else if (event == XmlPullParser.END_DOCUMENT) {
                    throw new XmlPullParserException("unexpected end of document");
                }
            }
            String content = text.toString().trim();
            if (object.length() == 0)
                return content;
            if (!content.isEmpty())
                object.put(CONTENT, content);
            return object;
        }
    }
}
