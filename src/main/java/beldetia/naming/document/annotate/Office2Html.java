/*
 * Converts an Office document to XHTML with Tika's AutoDetectParser, writing into a new temporary
 * directory and saving each embedded resource that has a name beside the HTML. Tika refers to
 * embedded images as "embedded:NAME", so that prefix is stripped to turn them into relative links
 * to the saved copies. isSupported tells whether Tika's Office parser can be loaded.
 */
package beldetia.naming.document.annotate;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.tika.exception.TikaException;
import org.apache.tika.extractor.EmbeddedDocumentExtractor;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.TikaCoreProperties;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.sax.ToXMLContentHandler;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/** Converts a .doc or .docx to HTML with Tika, its embedded images saved beside the HTML. */
class Office2Html {
    /**
     * Tika's Office parser can be missing while the rest of Tika loads, so its own class is
     * checked.
     */
    static final boolean isSupported = Pdf2Html.isLoadable("org.apache.tika.parser.microsoft.OfficeParser");

    /** @return the HTML file, in a new temporary directory */
    static File convert(File document) throws IOException {
        File dir = Files.createTempDirectory("office2html").toFile();
        ParseContext context = new ParseContext();
        context.set(EmbeddedDocumentExtractor.class, new EmbeddedDocumentExtractor() {
            @Override
            public boolean shouldParseEmbedded(Metadata metadata) {
                // Every embedded resource is passed to parseEmbedded, which saves it; its content
                // is never parsed into the HTML.
                return true;
            }

            @Override
            public void parseEmbedded(InputStream stream, ContentHandler handler, Metadata metadata, boolean outputHtml) throws IOException {
                String name = metadata.get(TikaCoreProperties.RESOURCE_NAME_KEY);
                if (name != null) {
                    // getName keeps only the last path element, so each copy lands directly in
                    // dir, and resources with the same name overwrite each other.
                    Files.copy(stream, new File(dir, new File(name).getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        });
        ToXMLContentHandler handler = new ToXMLContentHandler();
        Metadata metadata = new Metadata();
        metadata.set(TikaCoreProperties.RESOURCE_NAME_KEY, document.getName());
        try (InputStream in = Files.newInputStream(document.toPath())) {
            new AutoDetectParser().parse(in, handler, metadata, context);
        } catch (SAXException | TikaException e) {
            throw new IOException(e);
        }
        // For report.docx this gives report.html in the temporary directory.
        File html = new File(dir, DocumentAnnotator.replaceExtension(new File(document.getName()), "html").getName());
        Files.writeString(html.toPath(), handler.toString().replace("src=\"embedded:", "src=\""));
        return html;
    }
}
