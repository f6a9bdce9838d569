/*
 * Runs whole annotations of HTML, plain text, patent XML, PDF and Word input, each through
 * Behind.start, which sets up the importer directly and skips process(). Each test builds its own
 * DocumentAnnotator, picks where the annotated HTML goes, then reads structures until read() gives
 * null. The assertions check the structures' names or SMILES and their order, their anchor and uid
 * properties, the progress reports, and the markup written. PDFs are drawn on the fly by the pdf
 * helper, and images come from the test resources through Behind.copy into the temporary
 * directory.
 */
package beldetia.naming.document.annotate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.naming.document.D2SPdf2Xhtml.SkipOcr;
import beldetia.naming.document.annotate.DocumentAnnotator.ProgressInfo;
import beldetia.naming.document.html.HtmlParser;
import beldetia.struc.Molecule;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.poi.xwpf.usermodel.Document;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.XZOutputStream;

/** Annotation of HTML, plain text, XML, PDF and Word documents, with structure and character recognition. */
class AnnotateTest {
    /**
     * Several tests expect the name finder to turn this sentence into exactly ethanol, acetic acid
     * and benzene, in that order, as the first three structures.
     */
    private static final String TEXT = "The flask held ethanol, acetic acid and benzene.";

    /**
     * JUnit gives each test a fresh directory and removes it afterwards, so fixtures and outputs
     * never leak between tests.
     */
    @TempDir
    File dir;

    /** @param pages each page's text, or the names of the test images drawn on it, each beginning with '@' */
    private File pdf(String name, String producer, String... pages) throws IOException {
        File file = new File(dir, name);
        try (PDDocument doc = new PDDocument()) {
            // A null producer leaves the field unset, while the value "OCRmyPDF" is what
            // decidesOcrFromPdf expects to make shouldSkipOcr answer YES.
            doc.getDocumentInformation().setProducer(producer);
            for (String page : pages) {
                PDPage pdPage = new PDPage();
                doc.addPage(pdPage);
                try (PDPageContentStream content = new PDPageContentStream(doc, pdPage)) {
                    if (page.startsWith("@")) {
                        int y = 500;
                        for (String image : page.substring(1).split("@")) {
                            // The resource is first copied into the temporary directory, because
                            // PDFBox reads the image from a file.
                            PDImageXObject xobject = PDImageXObject.createFromFileByContent(Behind.copy(image, dir), doc);
                            // Each image is drawn at half its pixel size in points, its lower left
                            // corner at x 72 and the current y.
                            content.drawImage(xobject, 72, y, xobject.getWidth() / 2f, xobject.getHeight() / 2f);
                            // Successive images go 200 points lower each time, so the second one
                            // sits at y 300.
                            y -= 200;
                        }
                    } else if (!page.isEmpty()) {
                        content.beginText();
                        content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
                        // A single line in 12 point Helvetica, 72 points from the left and 700
                        // from the bottom; showText does not wrap.
                        content.newLineAtOffset(72, 700);
                        content.showText(page);
                        content.endText();
                    }
                }
            }
            doc.save(file);
        }
        return file;
    }

    @Test
    void annotatesPdfWithRecognition() throws Exception {
        // Two pages: the shared sentence, then a page holding two images. Naphthalene is not in
        // the sentence, so the expected list can only reach five through the images.
        DocumentAnnotator a = new DocumentAnnotator(pdf("paper.pdf", null, TEXT, "@phenol.png@text.png"));
        DocumentAnnotatorOptions options = new DocumentAnnotatorOptions();
        options.useOpticalCharacterRecognition = true;
        List<String> messages = new ArrayList<>();
        // Collects every progress message, so the test can check that each page, structure
        // recognition and character recognition were reported.
        options.listener = info -> messages.add(info.message);
        a.setOptions(options);
        File out = a.setAnnotatedOutputDirectory(new File(dir, "out"));
        List<Molecule> mols = Behind.readAll(Behind.start(a));
        assertEquals(List.of("ethanol", "acetic acid", "benzene", "naphthalene", "Oc1ccccc1"), Behind.names(mols));
        // The fifth structure, phenol from the image page, is anchored to the second page, counted
        // from 1 as in Osr.process.
        assertEquals("page-2", mols.get(4).getProperty("anchor"));
        assertTrue(messages.containsAll(List.of("Preprocessing (page 1/2)", "Preprocessing (page 2/2)", "Optical Structure Recognition",
                "Optical Character Recognition (2 images)")));
        String html = Files.readString(out.toPath());
        // The page anchor must come before the structure's span in the HTML, and the span id d2s-5
        // shows that ids count structures from 1.
        assertTrue(html.indexOf("id=\"page-2\"") < html.indexOf("<span class=\"d2s\" id=\"d2s-5\">Oc1ccccc1"));
        // A text-only PDF whose producer marks it as already OCRed; read from a bare stream and
        // from an .xz copy, it must yield only the three names from its text.
        File plain = pdf("plain.pdf", "OCRmyPDF", TEXT);
        File xz = new File(dir, "plain.pdf.xz");
        // Compressing it checks that a file name ending in .xz is opened through a decompressing
        // stream, as NamingIoUtils.fileInputStream does.
        try (XZOutputStream o = new XZOutputStream(new FileOutputStream(xz), new LZMA2Options())) {
            Files.copy(plain.toPath(), o);
        }
        for (DocumentAnnotator b : List.of(new DocumentAnnotator(new FileInputStream(plain)), new DocumentAnnotator(xz))) {
            b.setAnnotatedOutput(new ByteArrayOutputStream());
            // subList(0, 3) keeps only the three names taken from the sentence.
            assertEquals(Behind.names(mols).subList(0, 3), Behind.names(Behind.readAll(Behind.start(b))));
        }
    }

    @Test
    void decidesOcrFromPdf() throws Exception {
        // The same image-only page is OCRed or not depending only on the producer string.
        assertEquals(SkipOcr.YES, DocumentAnnotator.shouldSkipOcr(pdf("ocred.pdf", "OCRmyPDF", "@text.png")));
        assertEquals(SkipOcr.NO, DocumentAnnotator.shouldSkipOcr(pdf("scanned.pdf", null, "@text.png")));
        // Indexes 0 to 19 get the sentence and index 20 stays empty: 20 pages with text followed
        // by a blank 21st give UNTIL_PAGE_20.
        String[] pages = new String[21];
        java.util.Arrays.fill(pages, 0, 20, TEXT);
        pages[20] = "";
        assertEquals(SkipOcr.UNTIL_PAGE_20, DocumentAnnotator.shouldSkipOcr(pdf("long.pdf", null, pages)));
        // A file named .pdf that holds plain text must give NO rather than an exception.
        File notPdf = new File(dir, "not.pdf");
        Files.writeString(notPdf.toPath(), TEXT);
        assertEquals(SkipOcr.NO, DocumentAnnotator.shouldSkipOcr(notPdf));
    }

    @Test
    void failsWhenRecognizerSwitchedOnIsMissing() throws Exception {
        // The image sits beside the HTML so that its relative src resolves against the document's
        // directory.
        Behind.copy("phenol.png", dir);
        File html = new File(dir, "figure.html");
        Files.writeString(html.toPath(), "<html><body><img src='phenol.png'></body></html>");
        DocumentAnnotator a = new DocumentAnnotator(html);
        // Turns osra off and imago explicitly on. An ON recognizer that cannot be started rethrows
        // the IOException in Osr.recognize, so this test passes only where no imago program can be
        // started.
        a.setD2SOptions("enableOsra=off,enableImago=on");
        a.setAnnotatedOutputDirectory(new File(dir, "out"));
        // The failure may come from Behind.start or from the first read; either way it must be an
        // IOException.
        IOException e = assertThrows(IOException.class, () -> Behind.start(a).read());
        assertTrue(e.getMessage().contains("imago"));
    }

    @Test
    void annotatesWordDocument() throws Exception {
        File docx = new File(dir, "notes.docx");
        // POI builds a Word file: one paragraph with the sentence, then one paragraph per picture.
        try (XWPFDocument doc = new XWPFDocument(); FileOutputStream out = new FileOutputStream(docx)) {
            doc.createParagraph().createRun().setText(TEXT);
            for (String image : List.of("text.png", "phenol.png")) {
                try (InputStream in = new FileInputStream(Behind.copy(image, dir))) {
                    // Sizes are in EMU at 9525 per pixel: 2857500 by 952500 is a 300 by 100 pixel
                    // picture.
                    doc.createParagraph().createRun().addPicture(in, Document.PICTURE_TYPE_PNG, image, 2857500, 952500);
                }
            }
            doc.write(out);
        }
        DocumentAnnotator a = new DocumentAnnotator(docx);
        File out = a.setAnnotatedOutputDirectory(new File(dir, "out"));
        // The same five results as the PDF test: the three text names, naphthalene from the
        // images, then phenol.
        assertEquals(List.of("ethanol", "acetic acid", "benzene", "naphthalene", "Oc1ccccc1"), Behind.names(Behind.readAll(Behind.start(a))));
        // Text recognized in the pictures is expected inside a div of class ocr in the annotated
        // HTML.
        assertTrue(Files.readString(out.toPath()).contains("<div class=\"ocr\">"));
    }
    @Test
    void annotatesHtmlNamesAndImages() throws Exception {
        Behind.copy("phenol.png", dir);
        File html = new File(dir, "paper.html");
        // Written in ISO-8859-1 so that é is a single byte; the meta tag's content attribute
        // carries charset=iso-8859-1, which HtmlParser.getEncoding finds, and the output is read
        // back in the same charset.
        Files.writeString(html.toPath(), "<html><head><meta http-equiv='Content-Type' content='text/html; charset=iso-8859-1'></head>"
                + "<body><p>Café: ethanol and benzene.</p><img src='phenol.png'></body></html>", StandardCharsets.ISO_8859_1);
        DocumentAnnotator a = new DocumentAnnotator(html);
        File out = a.setAnnotatedOutputDirectory(new File(dir, "out"));
        List<Molecule> mols = Behind.readAll(Behind.start(a));
        assertEquals(List.of("ethanol", "benzene", "Oc1ccccc1"), Behind.names(mols));
        // The uid property of the third structure is the same id as its span in the HTML.
        assertEquals("d2s-3", mols.get(2).getProperty(DocumentAnnotator.MOL_UID_PROPERTY));
        String annotated = Files.readString(out.toPath(), StandardCharsets.ISO_8859_1);
        // Each name is wrapped in a span of class d2s with a running id, plus a popup span holding
        // its SMILES, here C(C)O for ethanol.
        assertTrue(annotated.contains("<p>Café: <span class=\"d2s\" id=\"d2s-1\">ethanol<span class=\"d2s-popup\">C(C)O</span></span>"));
        // The structure found in the image is marked right after the img tag, whose single-quoted
        // src comes back double-quoted.
        assertTrue(annotated.contains("<img src=\"phenol.png\"><span class=\"d2s\" id=\"d2s-3\">Oc1ccccc1"));
    }

    @Test
    void annotatesPlainText() throws Exception {
        // The less-than sign checks escaping: the text goes into a pre element with the line break
        // kept and < written as &lt;.
        DocumentAnnotator a = DocumentAnnotator.fromPlainText(new StringReader("x < y\nethanol"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        a.setAnnotatedOutput(out);
        assertEquals(List.of("ethanol"), Behind.names(Behind.readAll(Behind.start(a))));
        assertTrue(out.toString(StandardCharsets.UTF_8).contains("<pre>x &lt; y\n<span class=\"d2s\" id=\"d2s-1\">ethanol"));
    }

    @Test
    void reportsProgress() throws Exception {
        DocumentAnnotatorOptions options = new DocumentAnnotatorOptions();
        List<ProgressInfo> reports = new ArrayList<>();
        options.listener = reports::add;
        // A bare stream with no name, so the type must come from its header.
        DocumentAnnotator a = new DocumentAnnotator(new ByteArrayInputStream("<html><body>ethanol and benzene</body></html>".getBytes()));
        a.setOptions(options);
        a.setAnnotatedOutput(new ByteArrayOutputStream());
        Behind.readAll(Behind.start(a));
        // Progress must start at 0, never decrease, and end at 1.
        assertEquals(0, reports.get(0).progress);
        for (int i = 1; i < reports.size(); i++) {
            assertTrue(reports.get(i).progress >= reports.get(i - 1).progress);
        }
        assertEquals(1, reports.get(reports.size() - 1).progress);
        // The report before the last gives the count; two structures take the plural form, as
        // TextUtils.plural(2) gives "s".
        assertEquals("Structure extraction (2 structures found)", reports.get(reports.size() - 2).message);
    }

    @Test
    void detectsEncoding() throws Exception {
        // Covers a meta charset attribute, a charset inside an http-equiv content attribute, and
        // an XML declaration; the value is returned as written, with its case kept.
        Map<String, String> cases = Map.of("<html><head><meta charset=\"windows-1252\">", "windows-1252",
                "<meta http-equiv='Content-Type' content='text/html; charset=ISO-8859-1'>", "ISO-8859-1",
                "<?xml version='1.0' encoding='UTF-16'?>", "UTF-16");
        for (Map.Entry<String, String> e : cases.entrySet()) {
            assertEquals(e.getValue(), HtmlParser.getEncoding(new ByteArrayInputStream(e.getKey().getBytes())));
        }
        // With no charset the answer is null, and the stream must be reset so that its first byte
        // '<' is still the next one read.
        InputStream none = new BufferedInputStream(new ByteArrayInputStream("<html><body>".getBytes()));
        assertNull(HtmlParser.getEncoding(none));
        assertEquals('<', none.read());
    }

    @Test
    void annotatesXmlWithChemistry() throws Exception {
        // The smallest molfiles used here: a title line, an empty line and M  END.
        Files.writeString(new File(dir, "1.mol").toPath(), "one\n\nM  END\n");
        Files.writeString(new File(dir, "2.mol").toPath(), "two\n\nM  END\n");
        File xml = new File(dir, "patent.xml");
        // The mol elements name files relative to the XML's own directory, which is why they are
        // written beside it.
        Files.writeString(xml.toPath(), "<?xml version='1.0'?><patent><description><p id='p-1'>It uses methanol.</p>"
                + "<chemistry id='C-1'><mol file='1.mol'/></chemistry><p>Then pyridine.</p>"
                + "<chemistry id='C-2'><mol file='2.mol'/></chemistry></description></patent>");
        DocumentAnnotator a = new DocumentAnnotator(xml);
        // All three recognizers are off, so Osr.isEnabled is false for this run.
        a.setD2SOptions("enableOsra=off,enableImago=off,enableClide=off");
        File out = a.setAnnotatedOutputDirectory(new File(dir, "out"));
        // The chemistry elements yield 1.mol and 2.mol in document order, between the names taken
        // from the paragraphs.
        assertEquals(List.of("methanol", "1.mol", "pyridine", "2.mol"), Behind.names(Behind.readAll(Behind.start(a))));
        String html = Files.readString(out.toPath());
        // Patent XML becomes a div of class patent whose page links uspto.css, and the stylesheet
        // is copied into the output directory.
        assertTrue(html.contains("<div class=\"patent\">"));
        assertTrue(html.contains("<link rel=\"stylesheet\" type=\"text/css\" href=\"uspto.css\">"));
        assertTrue(new File(dir, "out/uspto.css").isFile());
        // Whitespace before tags is dropped so indentation does not matter; an element becomes a
        // div with its attributes and its element name as class, followed by the span with id
        // d2s-4.
        assertTrue(html.replaceAll("\\s+<", "<").contains("<div id=\"C-2\" class=\"chemistry\"><div file=\"2.mol\" class=\"mol\"></div>"
                + "<span class=\"d2s\" id=\"d2s-4\">2.mol"));
    }

    @Test
    void inlinesStylesheetAndReturnsFailedAnnotation() throws Exception {
        // Runs once returning failed annotations and once dropping them.
        for (boolean doNotReturn : new boolean[] {false, true}) {
            DocumentAnnotator a = new DocumentAnnotator(new ByteArrayInputStream("<?xml version='1.0'?><x/>".getBytes()));
            // The custom converter writes its own HTML and returns one molecule whose anchor names
            // no id in that HTML, so its annotation cannot be placed.
            a.setCustomHtmlToXmlConverter((xml, html, directory) -> {
                html.write("<html><body><p id='here'>custom</p></body></html>");
                Molecule lost = new Molecule("C", "lost");
                lost.setProperty("anchor", "nowhere");
                return List.of(lost);
            });
            a.doNotReturnFailedAnnotation = doNotReturn;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            a.setAnnotatedOutput(out);
            // With the flag false the molecule is still returned; with it true the result is
            // empty.
            assertEquals(doNotReturn ? List.of() : List.of("lost"), Behind.names(Behind.readAll(Behind.start(a))));
            // For streamed output the stylesheet is expected inline in a style element.
            assertTrue(out.toString().contains("<style type=\"text/css\">/* Styles the divs"));
            // The converter's single quotes come back as double quotes, so the HTML is written
            // anew rather than copied byte for byte.
            assertTrue(out.toString().contains("<p id=\"here\">custom</p>"));
        }
    }
}
