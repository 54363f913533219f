package opl.tnt.donate.stubs;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Stand-in for the host's missing native expat: under Robolectric, android.util.Xml.parse has no
 * native parser (UnsatisfiedLinkError). This Robolectric shadow of android.util.Xml, registered in
 * robolectric.properties, feeds the app's ContentHandler from the JDK's namespace-aware SAX parser
 * instead. The app's parser code is unchanged.
 */
@Implements(Xml.class)
public class ShadowXml {

    @Implementation
    public static void parse(InputStream in, Xml.Encoding encoding, ContentHandler contentHandler)
            throws IOException, SAXException {
        InputSource source = new InputSource(in);
        // The constant names spell the charsets with "_" for "-", e.g. UTF_8.
        source.setEncoding(encoding.name().replace('_', '-'));
        XMLReader reader;
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            reader = factory.newSAXParser().getXMLReader();
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        }
        reader.setContentHandler(contentHandler);
        reader.parse(source);
    }
}
