/*
 * Checks DocumentAnnotator set-up without annotating: document type from file name or stream
 * header, where the output file goes, option parsing, the licence refusal, reading structures
 * without annotation through Behind.start, and the name finder called directly. Most checks read
 * private fields through Behind.get.
 */
package beldetia.naming.document.annotate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.naming.document.D2SImporter;
import beldetia.naming.document.D2SOptions;
import beldetia.naming.document.D2SOptions.OnOffDefault;
import beldetia.naming.document.D2SOptionsParser;
import beldetia.naming.document.D2SOptionsParser.UnknownOptionException;
import beldetia.naming.document.annotate.DocumentAnnotator.DocumentType;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Set-up jobs of DocumentAnnotator, the licence, and structures without annotation. */
class DocumentAnnotatorTest {
    @TempDir
    File dir;

    /**
     * The text is ASCII, so the platform charset of getBytes does not change the bytes.
     */
    private static InputStream stream(String text) {
        return new ByteArrayInputStream(text.getBytes());
    }

    @Test
    void detectsDocumentType() throws Exception {
        // The files are empty, so only the name decides; a trailing .xz is looked past, making
        // a.pdf.xz a PDF, and an unknown extension is UNSUPPORTED.
        for (String nameType : "a.html=HTML a.htm=HTML a.xml=XML a.pdf=PDF a.txt=TXT a.doc=OFFICE a.docx=OFFICE a.pdf.xz=PDF a.dat=UNSUPPORTED"
                .split(" ")) {
            File file = new File(dir, nameType.split("=")[0]);
            file.createNewFile();
            assertEquals(DocumentType.valueOf(nameType.split("=")[1]), Behind.get(new DocumentAnnotator(file), "documentType"), nameType);
        }
        // Without a name the first bytes decide: an XML declaration followed by an html root
        // counts as HTML, any other root as XML, and plain text as UNSUPPORTED.
        Map<String, DocumentType> byHeader = Map.of("%PDF-1.7\n", DocumentType.PDF, "<!DOCTYPE html>\n<HTML>", DocumentType.HTML,
                "<?xml version='1.0'?><a/>", DocumentType.XML, "<?xml version='1.0'?><html>", DocumentType.HTML, "ethanol",
                DocumentType.UNSUPPORTED);
        for (Map.Entry<String, DocumentType> e : byHeader.entrySet()) {
            assertEquals(e.getValue(), Behind.get(new DocumentAnnotator(stream(e.getKey())), "documentType"), e.getKey());
        }
        assertEquals(false, new DocumentAnnotator(stream("ethanol")).isAnnotationSupported());
    }

    @Test
    void placesOutput() throws Exception {
        File pdf = new File(dir, "paper.pdf");
        pdf.createNewFile();
        DocumentAnnotator a = new DocumentAnnotator(pdf);
        // By default the input's extension is replaced by .html; passing true keeps the whole
        // name, giving paper.pdf.html.
        assertEquals(new File(dir, "out/paper.html"), a.setAnnotatedOutputDirectory(new File(dir, "out")));
        assertEquals(new File(dir, "out/paper.pdf.html"), a.setAnnotatedOutputDirectory(new File(dir, "out"), true));
        // A stream has no name, so only the directory of the generated output file is checked.
        File temporary = new DocumentAnnotator(stream("<html>")).setAnnotatedOutputDirectory(new File(dir, "streamed"));
        assertEquals(new File(dir, "streamed"), temporary.getParentFile());
        // Choosing the input file itself as the output must fail.
        assertThrows(IOException.class, () -> a.setAnnotatedOutput(pdf));
        // An unsupported document gets no output file, so null comes back.
        assertNull(new DocumentAnnotator(stream("ethanol")).setAnnotatedOutputDirectory(dir));
    }

    @Test
    void parsesOptions() throws Exception {
        DocumentAnnotator a = new DocumentAnnotator(stream("<html>"));
        // Comma-separated key=value pairs; options not given keep their defaults, so enableImago
        // stays DEFAULT.
        a.setD2SOptions("enableText=false,osraTimeout=5,enableOsra=off");
        D2SOptions options = (D2SOptions) Behind.get(a, "d2sOptions");
        assertEquals(List.of(false, 5, OnOffDefault.OFF, OnOffDefault.DEFAULT),
                List.of(options.enableText, options.osraTimeout, options.enableOsra, options.enableImago));
        // Through setD2SOptions an unknown key arrives wrapped in a RuntimeException, while the
        // parser itself throws UnknownOptionException for a bad number, an unknown switch value,
        // "yes" as a boolean or an unknown key.
        assertInstanceOf(UnknownOptionException.class, assertThrows(RuntimeException.class, () -> a.setD2SOptions("colour=red")).getCause());
        for (String bad : List.of("osraTimeout=soon", "enableOsra=maybe", "enableText=yes", "directory=/tmp")) {
            assertThrows(UnknownOptionException.class, () -> D2SOptionsParser.parseOptions(bad), bad);
        }
    }

    @Test
    void licenceRefuses() throws Exception {
        DocumentAnnotator a = new DocumentAnnotator(stream("<html><body>ethanol</body></html>"));
        a.setAnnotatedOutputDirectory(dir);
        // The stub LicenseHandler refuses every product, and the message is expected to name
        // Document to Structure.
        assertTrue(assertThrows(SecurityException.class, a::process).getMessage().contains("Document to Structure"));
    }

    @Test
    void findsStructuresWithoutAnnotation() throws Exception {
        boolean[] closed = {false};
        // An anonymous subclass records close(), to prove the annotator closes the input once it
        // has been read to the end.
        InputStream in = new ByteArrayInputStream("The flask held ethanol, acetic acid and benzene.\n".getBytes()) {
            @Override
            public void close() {
                closed[0] = true;
            }
        };
        DocumentAnnotator a = Behind.start(new DocumentAnnotator(in));
        assertEquals(List.of("ethanol", "acetic acid", "benzene"), Behind.names(Behind.readAll(a)));
        assertTrue(closed[0]);
        // fromPlainText works on the same path without annotation.
        assertEquals(List.of("ethanol"), Behind.names(Behind.readAll(Behind.start(DocumentAnnotator.fromPlainText(new StringReader("ethanol"))))));
    }

    @Test
    void nameFinderTakesLongestRunAndStripsPunctuation() {
        // Checks that acetic acid is taken as one two-word hit and that the semicolon, brackets
        // and full stop stay outside the hits' offsets.
        String text = "Add acetic acid; then (ethanol and benzene). Done";
        List<D2SImporter.NameHit> hits = D2SImporter.findNames(text, new D2SOptions());
        assertEquals(List.of("acetic acid", "ethanol", "benzene"), hits.stream().map(h -> text.substring(h.start(), h.end())).toList());
        assertEquals("C(C)(=O)O", hits.get(0).molecule().getStructure());
        D2SOptions noText = new D2SOptions();
        // With text search off, nothing is found at all.
        noText.enableText = false;
        assertTrue(D2SImporter.findNames(text, noText).isEmpty());
    }
}
