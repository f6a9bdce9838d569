package beldetia.naming.document.annotate;

import beldetia.struc.Molecule;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.parser.Tag;

/**
 * The default {@link XmlToHtmlConverter}: elements that are not HTML become <code>&lt;div class="NAME"&gt;</code> (styled by
 * <code>uspto.css</code>), <code>&lt;img file&gt;</code> an image, and each <code>&lt;chemistry id&gt;</code> holding a
 * <code>&lt;mol file&gt;</code> gives the structure of that MOL file, anchored at the element.
 */
public class Xml2Html implements XmlToHtmlConverter {

    /** Converts with the custom converter, or with this one when it is null. */
    List<Molecule> convert(InputStream xml, Writer html, XmlToHtmlConverter customConverter, File documentDirectory,
            DocumentAnnotatorOptions options) throws IOException {
        return (customConverter != null ? customConverter : this).convert(xml, html, documentDirectory);
    }

    @Override
    public List<Molecule> convert(InputStream xml, Writer html, File documentDirectory) throws IOException {
        Document source = Jsoup.parse(xml, null, "", Parser.xmlParser());
        List<Molecule> res = new ArrayList<>();
        for (Element chemistry : source.select("chemistry[id]")) {
            for (Element mol : chemistry.select("mol[file]")) {
                String file = mol.attr("file");
                Molecule molecule = new Molecule(Files.readString(new File(documentDirectory, file).toPath(), StandardCharsets.UTF_8), file);
                molecule.setProperty("anchor", chemistry.id());
                res.add(molecule);
            }
        }
        for (Element img : source.select("img[file]")) {
            img.attr("src", img.attr("file")).removeAttr("file");
        }
        for (Element element : source.getAllElements()) {
            if (element != source && !Tag.isKnownTag(element.tagName())) {
                element.addClass(element.tagName()).tagName("div");
            }
        }
        Document out = Document.createShell("");
        out.body().appendChildren(source.children());
        html.write(out.outerHtml());
        return res;
    }
}
