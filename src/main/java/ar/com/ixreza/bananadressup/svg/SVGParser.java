/*
 * Turns one SVG document into a list of Item objects, one for each direct g child of the root. For
 * each group it builds a second DOM from a shallow copy of the root and a deep copy of that group.
 * It serializes that DOM with an identity Transformer and renders the bytes through SVGBuilder
 * with the colour swap and white mode applied. Any failure ends the whole parse with a
 * RuntimeException, whether in parsing, rendering or attribute conversion, so no partial list is
 * ever returned.
 */
package ar.com.ixreza.bananadressup.svg;

import ar.com.ixreza.bananadressup.view.Category;
import ar.com.ixreza.bananadressup.view.Item;

import com.larvalabs.svgandroid.SVG;
import com.larvalabs.svgandroid.SVGBuilder;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Reads the item catalogue. Every top-level group of the document is one item, and its position
 * among them is the item's index, so the file's order is the drawing order. A group names its item
 * with id, its Category with category, its group with group (0 when absent) and is premium with
 * premium="true".
 */
public class SVGParser {

    /**
     * Each group is drawn alone on a picture of the whole document's size, so that items overlay the
     * model where they belong. The crop rect is the bounds of the group's drawing.
     */
    public static ArrayList<Item> parse(InputStream in, int searchColor, int replaceColor, boolean whiteMode) {
        final ArrayList<Item> items = new ArrayList<Item>();
        try {
            final Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                    .getDocumentElement();
            final Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // Only element children named g count; whitespace text and other elements are skipped
            // and take no index.
            for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node.getNodeType() != Node.ELEMENT_NODE || !"g".equals(node.getNodeName())) {
                    continue;
                }
                final Element group = (Element)node;
                // The document with this group alone
                final Node document = root.cloneNode(false);
                // The shallow root copy keeps the root's attributes but none of its children, so
                // the serialized document holds only this group.
                document.appendChild(group.cloneNode(true));
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                // The identity transform writes the DOM out as XML bytes, because SVGBuilder reads
                // from a stream.
                transformer.transform(new DOMSource(document), new StreamResult(out));

                final SVG svg = new SVGBuilder().readFromInputStream(new ByteArrayInputStream(out.toByteArray()))
                        .setColorSwap(searchColor, replaceColor).setWhiteMode(whiteMode).build();
                // An absent attribute reads as an empty string, which maps to group 0; any other
                // text must be an integer, or parseInt throws.
                final String groupNumber = group.getAttribute("group");
                // items.size() before the add is this item's index, so the third group gets 2. The
                // category text must match a Category constant exactly, or valueOf throws.
                items.add(new Item(svg.getPicture(), Category.valueOf(group.getAttribute("category")),
                        "true".equals(group.getAttribute("premium")), items.size(), group.getAttribute("id"),
                        svg.getLimits(), groupNumber.length() == 0 ? 0 : Integer.parseInt(groupNumber)));
            }
        } catch (Exception e) {
            throw new RuntimeException("Error parsing items", e);
        }
        return items;
    }
}
