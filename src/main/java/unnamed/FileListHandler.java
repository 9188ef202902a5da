/*
 * SAX handler that adds a StringPair of the name and saveas attributes for each "file" element, in
 * any letter case, to the Vector passed in, in document order.
 */
package unnamed;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

final class FileListHandler extends DefaultHandler {
    private Vector files;

    FileListHandler(FiscalPrinterThread2 connection, Vector files) {
        this.files = files;
    }

    @Override
    public final void startElement(String namespaceURI, String localName, String qName, Attributes attrs) {
        if (qName.equalsIgnoreCase("file")) {
            String name = attrs.getValue("name");
            // Attributes.getValue returns null for a missing attribute, so either half of a pair
            // may be null.
            String label = attrs.getValue("saveas");
            StringPair pair = new StringPair(name, label);
            this.files.add(pair);
        }
    }
}
