package com.lanvaren.host;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * The device's SAX parser reports element local names; the JVM's default one, which the tests get, leaves them
 * empty unless namespace-aware, and androidsvg (ImageUtility's SVG icons) then reads every SVG as empty.
 * Surefire names this factory in javax.xml.parsers.SAXParserFactory so the tests parse as the device does.
 */
public class NamespaceAwareSaxParserFactory extends SAXParserFactory {

    private final SAXParserFactory delegate = SAXParserFactory.newDefaultInstance();

    public NamespaceAwareSaxParserFactory() {
        delegate.setNamespaceAware(true);
    }

    @Override
    public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
        delegate.setValidating(isValidating());
        return delegate.newSAXParser();
    }

    @Override
    public void setFeature(String name, boolean value)
            throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        delegate.setFeature(name, value);
    }

    @Override
    public boolean getFeature(String name)
            throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        return delegate.getFeature(name);
    }
}
