package beldetia.naming.document.osr;

import beldetia.naming.document.D2SOptions;
import beldetia.naming.document.D2SOptions.OnOffDefault;
import beldetia.struc.Molecule;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * Optical structure recognition: runs the recognizers (<code>osra</code>, <code>imago</code>, <code>clide</code>, each as
 * <code>NAME IMAGE</code>, printing one SMILES a line) on images. Each recognizer's timeout is its budget for the whole
 * run of one {@link Osr} object.
 */
public class Osr {
    private static final Logger logger = Logger.getLogger(Osr.class.getName());
    private static final String[] RECOGNIZERS = {"osra", "imago", "clide"};

    private final OnOffDefault[] enabled;
    /** Per recognizer, the {@link System#nanoTime()} when its budget runs out */
    private final long[] deadlines = new long[RECOGNIZERS.length];

    public Osr(D2SOptions options) {
        enabled = new OnOffDefault[] {options.enableOsra, options.enableImago, options.enableClide};
        int[] timeouts = {options.osraTimeout, options.imagoTimeout, options.clideTimeout};
        for (int i = 0; i < timeouts.length; i++) {
            deadlines[i] = System.nanoTime() + TimeUnit.SECONDS.toNanos(timeouts[i]);
        }
    }

    /** @return whether any recognizer is not OFF */
    public static boolean isEnabled(D2SOptions options) {
        return options.enableOsra != OnOffDefault.OFF || options.enableImago != OnOffDefault.OFF || options.enableClide != OnOffDefault.OFF;
    }

    /**
     * Renders each page and recognizes the structures on it.
     *
     * @return distinct structures per page; with {@link D2SOptions#documentAnnotator} each has the property
     * <code>anchor</code> = <code>page-N</code>
     */
    public static List<Molecule> process(File pdf, D2SOptions options) throws IOException, InterruptedException {
        List<Molecule> res = new ArrayList<>();
        if (!isEnabled(options)) {
            return res;
        }
        Osr osr = new Osr(options);
        File image = File.createTempFile("osr-page-", ".png");
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            PDFRenderer renderer = new PDFRenderer(doc);
            for (int page = 0; page < doc.getNumberOfPages(); page++) {
                ImageIO.write(renderer.renderImageWithDPI(page, 150), "png", image);
                for (String smiles : osr.recognize(image)) {
                    Molecule mol = new Molecule(smiles, null);
                    if (options.documentAnnotator) {
                        mol.setProperty("anchor", "page-" + (page + 1));
                    }
                    res.add(mol);
                }
            }
        } finally {
            Files.deleteIfExists(image.toPath());
        }
        return res;
    }

    /**
     * Runs the enabled recognizers on the image. A run past the recognizer's budget is ended and gives nothing.
     *
     * @return the distinct SMILES found
     * @throws IOException if a recognizer switched ON cannot be run
     */
    public Set<String> recognize(File image) throws IOException, InterruptedException {
        Set<String> res = new LinkedHashSet<>();
        for (int i = 0; i < RECOGNIZERS.length; i++) {
            if (enabled[i] == OnOffDefault.OFF) {
                continue;
            }
            File out = File.createTempFile(RECOGNIZERS[i], ".smi");
            try {
                Process process;
                try {
                    process = new ProcessBuilder(RECOGNIZERS[i], image.getPath()).redirectOutput(out)
                            .redirectError(ProcessBuilder.Redirect.DISCARD).start();
                } catch (IOException e) {
                    if (enabled[i] == OnOffDefault.ON) {
                        throw e;
                    }
                    logger.fine(RECOGNIZERS[i] + " is not available: " + e.getMessage());
                    continue;
                }
                if (!process.waitFor(Math.max(0, deadlines[i] - System.nanoTime()), TimeUnit.NANOSECONDS)) {
                    process.destroyForcibly();
                    logger.warning(RECOGNIZERS[i] + " timed out on " + image);
                    continue;
                }
                for (String line : Files.readAllLines(out.toPath())) {
                    if (!line.isBlank()) {
                        res.add(line.trim());
                    }
                }
            } finally {
                Files.deleteIfExists(out.toPath());
            }
        }
        return res;
    }
}
