/*
 * Parses the HTML with jsoup, wraps every structure hit in a numbered span and writes the document
 * out again, returning the hits in the order they were numbered. Hits come from names in text
 * nodes (D2SImporter.findNames), from img elements recognized by Osr when it is enabled, and from
 * preexisting hits anchored by element id. Anchored hits first get an empty placeholder span in
 * their element, so that one body traversal gathers all targets in document order and the d2s-N
 * numbers follow that order. Head elements queued by includeResource are added only when
 * annotateAll writes the document.
 */
package beldetia.naming.document.annotate;

import beldetia.naming.document.D2SImporter;
import beldetia.naming.document.D2SImporter.NameHit;
import beldetia.naming.document.D2SOptions;
import beldetia.naming.document.osr.Osr;
import beldetia.naming.util.NamingIoUtils;
import beldetia.struc.Molecule;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.jsoup.Jsoup;
import org.jsoup.nodes.DataNode;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

/**
 * Marks each structure of an HTML document: every chemical name in its text, the structures recognized in its images and the
 * hits found before, each as <code>&lt;span class="d2s" id="d2s-N"&gt;</code>, with a popup that shows the structure.
 */
public class HtmlAnnotate extends TextAnnotate {
    private static final Logger logger = Logger.getLogger(HtmlAnnotate.class.getName());
    /** Property of a preexisting hit: the id of the element it belongs in */
    private static final String ANCHOR_PROPERTY = "anchor";
    /** Shows a popup while the mouse is over its hit */
    private static final String POPUP_STYLE = ".d2s-popup{display:none}.d2s:hover .d2s-popup{display:block;position:absolute;background:#fff}";

    private final Reader in;
    private final Writer out;
    private final D2SOptions d2sOptions;
    private final Charset encoding;
    private final boolean addPopups;
    private final File resourceDirectory;
    private final File molconvert;
    /** Added to the head of the document */
    private final List<Element> headElements = new ArrayList<>();
    /** If true, a hit whose anchor element is missing is not returned */
    boolean doNotReturnFailedAnnotation;
    /** Hits found before the annotation, each with the property <code>anchor</code>, the id of its element; or null */
    Iterator<Molecule> preexistingHits;

    HtmlAnnotate(Reader in, Writer out, DocumentAnnotatorOptions options, D2SOptions d2sOptions, Charset encoding, boolean addPopups,
            File resourceDirectory, File molconvert, String originalFormat) {
        this.in = in;
        this.out = out;
        this.d2sOptions = d2sOptions;
        this.encoding = encoding;
        this.addPopups = addPopups;
        this.resourceDirectory = resourceDirectory;
        this.molconvert = molconvert;
    }

    /**
     * Links the class-path resource <code>name</code>, copied into <code>dir</code>, from the head; with no dir, its text
     * goes inline in a <code>tag</code> element.
     */
    void includeResource(String tag, String rel, String type, String name, File dir) throws IOException {
        // One name serves as the class-path resource (resolved against this class's package unless
        // it starts with '/'), the copied file's name and the href.
        try (InputStream resource = HtmlAnnotate.class.getResourceAsStream(name)) {
            if (dir != null) {
                Files.copy(resource, new File(dir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
                headElements.add(new Element("link").attr("rel", rel).attr("type", type).attr("href", name));
            } else {
                String text = new String(resource.readAllBytes(), StandardCharsets.UTF_8);
                // A DataNode keeps the script or style text unescaped in the output.
                headElements.add(new Element(tag).attr("type", type).appendChild(new DataNode(text)));
            }
        }
    }

    @Override
    protected List<Molecule> annotate() throws IOException {
        try {
            return annotateAll();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }

    private List<Molecule> annotateAll() throws IOException, InterruptedException {
        Document doc = Jsoup.parse(NamingIoUtils.readString(in));
        // Preexisting hits get a placeholder inside their element, so that they are numbered in document order below.
        List<Molecule> preexisting = new ArrayList<>();
        if (preexistingHits != null) {
            preexistingHits.forEachRemaining(preexisting::add);
        }
        if (d2sOptions.preprocessedOsrResults != null) {
            preexisting.addAll(d2sOptions.preprocessedOsrResults);
        }
        Map<Node, Molecule> placeholders = new HashMap<>();
        List<Molecule> failed = new ArrayList<>();
        for (Molecule mol : preexisting) {
            String id = mol.getProperty(ANCHOR_PROPERTY);
            // A hit with no anchor property is handled like one whose id matches no element.
            Element anchor = (id == null) ? null : doc.getElementById(id);
            if (anchor == null) {
                logger.warning("Annotation failed, no element with id " + id);
                if (!doNotReturnFailedAnnotation) {
                    failed.add(mol);
                }
            } else {
                // The placeholder becomes the anchor element's last child, so the hit is numbered
                // after everything else already inside that element.
                placeholders.put(anchor.appendElement("span"), mol);
            }
        }
        boolean recognizeImages = Osr.isEnabled(d2sOptions);
        List<Node> targets = new ArrayList<>();
        // Targets are collected before any change, because the loop below inserts and replaces
        // nodes, which would disturb a traversal in progress.
        doc.body().traverse((node, depth) -> {
            if (node instanceof TextNode || placeholders.containsKey(node) || (recognizeImages && node.nameIs("img"))) {
                targets.add(node);
            }
        });
        List<Molecule> res = new ArrayList<>();
        for (Node node : targets) {
            if (node instanceof TextNode) {
                String text = ((TextNode) node).getWholeText();
                int pos = 0;
                for (NameHit hit : D2SImporter.findNames(text, d2sOptions)) {
                    // For "add benzene now" with a hit at 4..11, "add " and the span go before the
                    // node, pos becomes 11, and the node keeps " now".
                    node.before(new TextNode(text.substring(pos, hit.start())));
                    node.before(mark(hit.molecule(), res));
                    pos = hit.end();
                }
                // With no hits pos stays 0 and the node is left as it is; a hit that ends the text
                // leaves the node empty.
                if (pos > 0) {
                    ((TextNode) node).text(text.substring(pos));
                }
            } else if (placeholders.containsKey(node)) {
                // The placeholder is numbered here, at its place in the traversal, not when it was
                // created.
                node.replaceWith(mark(placeholders.get(node), res));
            } else {
                // A null directory leaves src as a path of its own. Sources that are not local
                // files are skipped.
                File image = new File(d2sOptions.directory, node.attr("src"));
                if (image.isFile()) {
                    // Each new span goes after the previous one, so recognized structures follow
                    // the image in recognition order.
                    Node last = node;
                    for (String smiles : new Osr(d2sOptions).recognize(image)) {
                        Element span = mark(new Molecule(smiles, null), res);
                        last.after(span);
                        last = span;
                    }
                }
            }
        }
        // Failed hits come after all numbered hits and get no d2s id.
        res.addAll(failed);
        if (addPopups) {
            doc.head().appendElement("style").appendChild(new DataNode(POPUP_STYLE));
        }
        headElements.forEach(doc.head()::appendChild);
        // Makes the meta charset and jsoup's output charset match the encoding.
        doc.charset(encoding);
        out.write(doc.outerHtml());
        out.flush();
        return res;
    }

    /** @return the hit span of the structure, which is numbered and added to <code>res</code> */
    private Element mark(Molecule mol, List<Molecule> res) throws IOException, InterruptedException {
        // Numbers start at 1 and grow with res, so hits marked in traversal order get d2s-1, d2s-2
        // and so on.
        String id = "d2s-" + (res.size() + 1);
        mol.setProperty(DocumentAnnotator.MOL_UID_PROPERTY, id);
        res.add(mol);
        Element span = new Element("span").addClass("d2s").attr("id", id).text(mol.getName() != null ? mol.getName() : mol.getStructure());
        if (addPopups) {
            Element popup = span.appendElement("span").addClass("d2s-popup");
            if (molconvert != null && resourceDirectory != null) {
                File svg = new File(resourceDirectory, id + ".svg");
                // molconvert reads the structure on stdin and writes resourceDirectory/d2s-N.svg.
                // Both of its output streams are discarded, so it can't block on a full pipe.
                Process process = new ProcessBuilder(molconvert.getPath(), "svg", "-o", svg.getPath())
                        .redirectError(ProcessBuilder.Redirect.DISCARD).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
                // Closing stdin ends molconvert's input; waitFor below relies on it.
                try (OutputStream stdin = process.getOutputStream()) {
                    stdin.write(mol.getStructure().getBytes(StandardCharsets.UTF_8));
                }
                // A nonzero exit fails the whole annotation, not just this popup.
                if (process.waitFor() != 0) {
                    throw new IOException("molconvert failed on " + mol.getStructure());
                }
                // The src is the bare file name, resolved relative to the HTML.
                popup.appendElement("img").attr("src", svg.getName());
            } else {
                popup.text(mol.getStructure());
            }
        }
        return span;
    }

    @Override
    public void close() throws IOException {
        NamingIoUtils.closeAll(in, out);
    }
}
