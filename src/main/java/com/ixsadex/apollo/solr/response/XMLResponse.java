/*
 * Parses an XML response into a DOM document, lets callers add extra named values under a single
 * "fusion" list element, looks up text by XPath and serializes the result back to a stream.
 * Parsers and transformers are kept per thread in ThreadLocals, because these JAXP objects are not
 * safe to share between threads, while the transformer factory is a single static instance. The
 * fusion element is created with the document but is attached to the root only on the first append
 * call, guarded by hasLW5Element, so a response with no appends serializes as it was parsed.
 * Content type and media type always report XML with DEFAULT_CHARSET.
 */
package com.ixsadex.apollo.solr.response;

import com.google.common.base.Optional;
import com.google.common.base.Throwables;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class XMLResponse extends AbstractResponse {

    /**
     * Built once and shared, with DEFAULT_CHARSET as its charset parameter.
     */
    private static final MediaType mediaType =
            new MediaType(
                    MediaType.APPLICATION_XML_TYPE.getType(),
                    MediaType.APPLICATION_XML_TYPE.getSubtype(),
                    Collections.singletonMap("charset", DEFAULT_CHARSET.toString()));

    private static final Optional<MediaType> mediaTypeOptional = Optional.of(mediaType);

    private final Document document;
    private final Element fusionNode;
    /**
     * Flips to true on the first append; getAndSet lets exactly one append attach the fusion
     * element to the root.
     */
    private final AtomicBoolean hasLW5Element = new AtomicBoolean(false);

    private static final TransformerFactory tf = TransformerFactory.newInstance();
    /**
     * Each thread lazily gets its own Transformer from the shared factory; a configuration failure
     * is rethrown unchecked from the first get on that thread.
     */
    private static final ThreadLocal<Transformer> tld = new ThreadLocal<Transformer>() {
        @Override
        protected Transformer initialValue() {
            try {
                return tf.newTransformer();
            } catch (TransformerConfigurationException e) {
                throw Throwables.propagate(e);
            }
        }
    };

    private static final ThreadLocal<DocumentBuilderFactory> dbf = new ThreadLocal<DocumentBuilderFactory>() {
        @Override
        protected DocumentBuilderFactory initialValue() {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // parsed responses must not pull in external entities
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException e) {
                throw Throwables.propagate(e);
            }
            factory.setExpandEntityReferences(false);
            return factory;
        }
    };
    private static final ThreadLocal<DocumentBuilder> db = new ThreadLocal<DocumentBuilder>() {
        @Override
        protected DocumentBuilder initialValue() {
            try {
                // Built from this thread's factory, so every builder inherits the entity settings
                // above.
                return dbf.get().newDocumentBuilder();
            } catch (ParserConfigurationException e) {
                throw Throwables.propagate(e);
            }
        }
    };

    public XMLResponse(Document document) {
        this.document = document;
        // Created detached; the append methods attach it to the document element the first time
        // one of them runs.
        this.fusionNode = document.createElement("lst");
    }

    public static XMLResponse create(String xml) throws ParserConfigurationException, IOException, SAXException {
        return create(xml, DEFAULT_CHARSET);
    }

    public static XMLResponse create(String xml, Charset charset) throws ParserConfigurationException, IOException, SAXException {
        // The string is encoded with the given charset and parsed by the stream overload; the
        // in-memory stream is closed even when parsing fails.
        ByteArrayInputStream bbis = new ByteArrayInputStream(xml.getBytes(charset));
        try {
            return create(bbis);
        } finally {
            bbis.close();
        }
    }

    public static XMLResponse create(InputStream is) throws ParserConfigurationException, IOException, SAXException {
        // Reuses this thread's builder; parse errors propagate as SAXException or IOException.
        DocumentBuilder builder = db.get();
        Document document = builder.parse(is);
        return new XMLResponse(document);
    }

    @Override
    public void appendString(String name, String value) {
        // Attach-once step shared by all three append methods: the first call names the element
        // "fusion" and adds it under the root.
        if (!hasLW5Element.getAndSet(true)) {
            fusionNode.setAttribute("name", "fusion");
            document.getDocumentElement().appendChild(fusionNode);
        }
        Element str = document.createElement("str");
        str.setAttribute("name", name);
        // The value is stored as text, so any markup in it is escaped when the document is
        // written.
        str.setTextContent(value);
        fusionNode.appendChild(str);
    }

    @Override
    public void appendStringList(String name, List<String> values) {
        if (!hasLW5Element.getAndSet(true)) {
            fusionNode.setAttribute("name", "fusion");
            document.getDocumentElement().appendChild(fusionNode);
        }
        // For values ["a","b"] this adds <arr name="name"><str>a</str><str>b</str></arr>; an empty
        // list gives an empty arr.
        Element lst = document.createElement("arr");
        lst.setAttribute("name", name);
        for (String value : values) {
            Element str = document.createElement("str");
            str.setTextContent(value);
            lst.appendChild(str);
        }
        fusionNode.appendChild(lst);
    }

    @Override
    public void appendMultiMap(String name, MultivaluedMap<String, String> params) {
        if (!hasLW5Element.getAndSet(true)) {
            fusionNode.setAttribute("name", "fusion");
            document.getDocumentElement().appendChild(fusionNode);
        }
        // For params {fq:[x,y]} this adds <lst name="name"><arr
        // name="fq"><str>x</str><str>y</str></arr></lst>, with one arr per key.
        Element lst = document.createElement("lst");
        lst.setAttribute("name", name);
        for (String key : params.keySet()) {
            Element str = document.createElement("arr");
            str.setAttribute("name", key);
            for (String value : params.get(key)) {
                Element strChild = document.createElement("str");
                strChild.setTextContent(value);
                str.appendChild(strChild);
            }
            lst.appendChild(str);
        }
        fusionNode.appendChild(lst);
    }


    @Override
    public Optional<Object> query(String q) {
        XPathFactory xPathfactory = XPathFactory.newInstance();
        XPath xpath = xPathfactory.newXPath();
        try {
            // The expression is compiled on every call; only the first matching node in document
            // order is used and its text content returned.
            XPathExpression expr = xpath.compile(q);
            Node node = (Node) expr.evaluate(document, XPathConstants.NODE);
            if (node != null) {
                return Optional.of((Object) node.getTextContent());
            } else {
                return Optional.absent();
            }
        } catch (Exception e) {
            // Any failure, including an invalid expression, yields absent, just like no match.
            return Optional.absent();
        }
    }

    @Override
    public void write(OutputStream os) throws IOException {
        Transformer transformer = tld.get();
        // Properties are set on every call because this thread's Transformer is reused by later
        // writes; output is indented XML with a declaration naming DEFAULT_CHARSET.
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
        transformer.setOutputProperty(OutputKeys.METHOD, "xml");
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty(OutputKeys.ENCODING, DEFAULT_CHARSET.toString());
        try {
            transformer.transform(new DOMSource(document), new StreamResult(os));
        } catch (TransformerException e) {
            // Wrapped so that serialization failures fit the IOException signature of write.
            throw new IOException("Could not build XML document", e);
        }
    }

    @Override
    public Optional<String> getContentType() {
        // A bare type string without a charset; getContentCharset reports the charset separately,
        // while getMediaType combines both.
        return Optional.of("application/xml");
    }

    @Override
    public Optional<String> getContentCharset() {
        return Optional.of(DEFAULT_CHARSET.toString());
    }

    @Override
    public Optional<MediaType> getMediaType() {
        return mediaTypeOptional;
    }
}
