package beldetia.naming.document;

import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.PDF;
import org.apache.tika.metadata.TikaCoreProperties;

/** Decides whether a PDF needs optical character recognition. */
public class D2SPdf2Xhtml {
    /** The pages that hold text, {@link #UNTIL_PAGE_20} being the first 20 */
    public enum SkipOcr {
        NO, YES, UNTIL_PAGE_20
    }

    private D2SPdf2Xhtml() {
    }

    /**
     * @return YES when the creator or producer names OCR or every page holds text; UNTIL_PAGE_20 when there are over 20 pages
     * and the first 20 hold text but a later one holds none; else NO
     */
    public static SkipOcr skipOcr(Metadata metadata, PDDocument doc) throws IOException {
        for (String tool : new String[] {metadata.get(TikaCoreProperties.CREATOR), metadata.get(PDF.PRODUCER)}) {
            if (tool != null && tool.toLowerCase().contains("ocr")) {
                return SkipOcr.YES;
            }
        }
        PDFTextStripper stripper = new PDFTextStripper();
        int pages = doc.getNumberOfPages();
        for (int page = 1; page <= pages; page++) {
            stripper.setStartPage(page);
            stripper.setEndPage(page);
            if (stripper.getText(doc).isBlank()) {
                return (page > 20) ? SkipOcr.UNTIL_PAGE_20 : SkipOcr.NO;
            }
        }
        return SkipOcr.YES;
    }
}
