package beldetia.naming.document.annotate;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Reads the text of the images of an HTML document with <code>tesseract</code> and puts it in a
 * <code>&lt;div class="ocr"&gt;</code> right after each image.
 */
class HtmlOcr {
    private final InputStream in;
    private final OutputStream out;
    private final File baseDirectory;
    /** Images of a converted PDF use tesseract's default layout, figures of other documents its sparse text layout */
    private final boolean isPdf;
    private final int imagesToSkip;

    HtmlOcr(InputStream in, OutputStream out, File baseDirectory, boolean isPdf, int imagesToSkip) {
        this.in = in;
        this.out = out;
        this.baseDirectory = baseDirectory;
        this.isPdf = isPdf;
        this.imagesToSkip = imagesToSkip;
    }

    /** Called after each image with the share of the images done. */
    protected void progress(double progress) {
    }

    /** Writes the HTML with the text of the images, in UTF-8. */
    void convert() throws IOException {
        Document doc = Jsoup.parse(in, null, "");
        List<Element> images = doc.select("img");
        images = images.subList(Math.min(imagesToSkip, images.size()), images.size());
        for (int i = 0; i < images.size(); i++) {
            File image = new File(baseDirectory, images.get(i).attr("src"));
            if (image.isFile()) {
                String text = tesseract(image);
                if (!text.isBlank()) {
                    images.get(i).after(new Element("div").addClass("ocr").text(text));
                }
            }
            progress((i + 1.0) / images.size());
        }
        doc.charset(StandardCharsets.UTF_8);
        out.write(doc.outerHtml().getBytes(StandardCharsets.UTF_8));
    }

    private String tesseract(File image) throws IOException {
        List<String> command = new ArrayList<>(List.of("tesseract", image.getPath(), "stdout"));
        if (!isPdf) {
            command.addAll(List.of("--psm", "11"));
        }
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        return new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
