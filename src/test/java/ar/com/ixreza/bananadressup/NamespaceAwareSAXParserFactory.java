/*
 * Wraps the platform's default SAX factory with namespace awareness forced on, and hands parser
 * creation and feature calls to it.
 */
package ar.com.ixreza.bananadressup;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * The host's part: Android's SAX parser fills local names, which svg-android reads; the JDK's fills
 * them only when namespace aware. Surefire names this factory as the JVM's SAXParserFactory.
 */
public class NamespaceAwareSAXParserFactory extends SAXParserFactory {
    /**
     * newDefaultInstance ignores the JVM-wide factory setting, so the inner factory is the
     * built-in one and not another instance of this class, which would recurse.
     */
    private final SAXParserFactory factory = SAXParserFactory.newDefaultInstance();

    public NamespaceAwareSAXParserFactory() {
        // Set once here, namespace awareness applies to every parser the inner factory makes, so
        // SAX handlers get local names filled in.
        this.factory.setNamespaceAware(true);
    }

    @Override
    public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
        return this.factory.newSAXParser();
    }

    @Override
    public void setFeature(String name, boolean value)
            throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        // Features go to the inner factory, the one that actually builds the parsers.
        this.factory.setFeature(name, value);
    }

    @Override
    public boolean getFeature(String name)
            throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        return this.factory.getFeature(name);
    }
}
