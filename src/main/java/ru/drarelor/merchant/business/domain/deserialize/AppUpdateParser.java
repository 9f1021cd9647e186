package ru.drarelor.merchant.business.domain.deserialize;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import ru.drarelor.merchant.utils.updateapp.App;
import ru.drarelor.merchant.utils.updateapp.Build;
import ru.drarelor.merchant.utils.updateapp.Item;

/**
 * Reads the update descriptor, for example:
 * <pre>
 * &lt;app&gt;
 *   &lt;build version="1.2" date="01.03.2024" title="New version" description="..."&gt;
 *     &lt;item title="Fixes" description="..."/&gt;
 *   &lt;/build&gt;
 * &lt;/app&gt;
 * </pre>
 * A descriptor without a build gives a build whose version is null.
 */
public class AppUpdateParser {

    /**
     * Parses the descriptor found at url. Parse and I/O errors are thrown to the caller.
     */
    public static App load(String url) throws Exception {
        NodeList builds = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(url).getElementsByTagName("build");
        if (builds.getLength() == 0)
            return new App(new Build(null, null, null, null, new ArrayList<Item>()));
        // Only the first build is read.
        Element b = (Element) builds.item(0);
        List<Item> items = new ArrayList<Item>();
        NodeList nl = b.getElementsByTagName("item");
        for (int i = 0; i < nl.getLength(); i++) {
            Element e = (Element) nl.item(i);
            items.add(new Item(e.getAttribute("title"), e.getAttribute("description")));
        }
        // A missing attribute reads as an empty string, so an absent version turns into null, as
        // in the no-build case.
        String version = b.getAttribute("version");
        return new App(new Build(version.length() > 0 ? version : null, b.getAttribute("date"),
                b.getAttribute("title"), b.getAttribute("description"), items));
    }
}
