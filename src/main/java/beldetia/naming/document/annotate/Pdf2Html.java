/*
 * Writes each PDF page as a div holding its text in a pre element, followed by the images drawn on
 * that page, saved as PNG files beside the HTML. A PDFTextStripper subclass does both in one pass
 * per page: processOperator collects the image XObjects painted by "Do", and processTextPosition
 * drops text drawn in the invisible rendering mode unless correctTextVisibility is set. Pages are
 * stripped one at a time by setting the same start and end page, and the image list is cleared
 * first, so it holds only that page's images. progress is a hook for subclasses, called after each
 * page.
 */
package beldetia.naming.document.annotate;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.graphics.state.RenderingMode;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.jsoup.nodes.Entities;

/**
 * Converts a PDF to HTML with PDFBox: one <code>&lt;div class="page" id="page-N"&gt;</code> a page with its text and an
 * image for each image drawn on it, saved beside the HTML.
 */
class Pdf2Html {
    static final boolean isSupported = isLoadable("org.apache.pdfbox.Loader");

    /**
     * Class.forName also initializes the class. LinkageError covers a class that is present but
     * whose dependencies fail to load.
     */
    static boolean isLoadable(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    /** Called after each page. */
    void progress(int currentPage, int totalPages) {
    }

    /**
     * @param resourceDir Where the HTML and the images go; a new temporary directory when null
     * @param correctTextVisibility If true, invisible text (an OCR layer) is kept as visible text, else left out
     * @return the temporary HTML file
     */
    File convert(File pdf, File resourceDir, DocumentAnnotatorOptions options, boolean correctTextVisibility) throws IOException {
        // A caller's directory is used as given. A temporary one is created but not deleted here.
        File dir = (resourceDir != null) ? resourceDir : Files.createTempDirectory("pdf2html").toFile();
        // The unique temporary name also prefixes the images, so pdf-123.html has page 2's first
        // image in pdf-123-2-1.png.
        File html = File.createTempFile("pdf-", ".html", dir);
        String imagePrefix = html.getName().replace(".html", "-");
        List<PDImageXObject> images = new ArrayList<>();
        PDFTextStripper stripper = new PDFTextStripper() {
            @Override
            protected void processOperator(Operator operator, List<COSBase> operands) throws IOException {
                // "Do" paints the named XObject; only images are kept, and an image drawn twice is
                // saved twice.
                if (operator.getName().equals("Do") && !operands.isEmpty() && operands.get(0) instanceof COSName) {
                    PDXObject xobject = getResources().getXObject((COSName) operands.get(0));
                    if (xobject instanceof PDImageXObject) {
                        images.add((PDImageXObject) xobject);
                    }
                }
                // The super call still runs the normal extraction, which draws the text.
                super.processOperator(operator, operands);
            }

            @Override
            protected void processTextPosition(TextPosition text) {
                // NEITHER is the rendering mode that neither fills nor strokes, which makes the
                // text invisible.
                if (correctTextVisibility || getGraphicsState().getTextState().getRenderingMode() != RenderingMode.NEITHER) {
                    super.processTextPosition(text);
                }
            }
        };
        // The writer encodes UTF-8, matching the meta charset written next.
        try (PDDocument doc = Loader.loadPDF(pdf); Writer out = Files.newBufferedWriter(html.toPath())) {
            out.write("<html><head><meta charset=\"UTF-8\"></head><body>\n");
            int pages = doc.getNumberOfPages();
            for (int page = 1; page <= pages; page++) {
                images.clear();
                stripper.setStartPage(page);
                stripper.setEndPage(page);
                String text = stripper.getText(doc);
                // The text is escaped, so characters such as < in the PDF can't form markup.
                out.write("<div class=\"page\" id=\"page-" + page + "\"><pre>" + Entities.escape(text) + "</pre>\n");
                for (int i = 0; i < images.size(); i++) {
                    String name = imagePrefix + page + "-" + (i + 1) + ".png";
                    // Each image is decoded fully and written as a PNG whatever its format in the
                    // PDF.
                    ImageIO.write(images.get(i).getImage(), "png", new File(dir, name));
                    out.write("<img src=\"" + name + "\">\n");
                }
                out.write("</div>\n");
                progress(page, pages);
            }
            out.write("</body></html>\n");
        }
        return html;
    }
}
