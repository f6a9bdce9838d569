package beldetia.naming.document.annotate;

import beldetia.license.LicenseHandler;
import beldetia.marvin.io.formats.MoleculeImporterIface;
import beldetia.naming.document.D2SImporter;
import beldetia.naming.document.D2SOptions;
import beldetia.naming.document.D2SOptions.OnOffDefault;
import beldetia.naming.document.D2SOptionsParser;
import beldetia.naming.document.D2SOptionsParser.UnknownOptionException;
import beldetia.naming.document.D2SPdf2Xhtml;
import beldetia.naming.document.D2SPdf2Xhtml.SkipOcr;
import beldetia.naming.document.html.HtmlParser;
import beldetia.naming.document.osr.Osr;
import beldetia.naming.util.NamingIoUtils;
import beldetia.naming.util.TextUtils;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicApi;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.PDF;
import org.apache.tika.metadata.TikaCoreProperties;

/**
 * Processes an input document and creates an annotated HTML document that shows the structures found in it.
 */
@PublicApi
public class DocumentAnnotator implements MoleculeImporterIface, AutoCloseable {
    private static final Logger logger = Logger.getLogger(DocumentAnnotator.class.getName());
    /** Property id of {@link Molecule#setProperty} */
    public static final String MOL_UID_PROPERTY = "UID";
    /** PDF file header */
    private static final byte[] PDF_HEADER = {0x25, 0x50, 0x44, 0x46}; // %PDF
    /** References to XML or HTML in files with SGML */
    private static final Pattern sgmlHeaderPattern = Pattern.compile("(<\\?xml|<html)", Pattern.CASE_INSENSITIVE);

    /** Options for HTML annotation */
    private DocumentAnnotatorOptions options = DocumentAnnotatorOptions.defaultOptions;
    /** Location where relative links in the document (references to resources) should be resolved */
    private File documentDirectory;
    /** If non-null, the directory where generated files such as PNG images should be put */
    private File resourceDirectory = null;
    private boolean addPopups = true;
    private XmlToHtmlConverter customXmlConverter;
    /** Number of structures read so far */
    private int structuresFound = 0;
    /** The importer that produces the structures */
    private MoleculeImporterIface importer = null;
    /** If non-null this {@link File} is used as the source of the content */
    private File sourceFile;
    /** The input stream of the source of the content. */
    private InputStream sourceStream;
    private Reader sourceReader;
    private final DocumentType documentType;
    private D2SOptions d2sOptions = new D2SOptions();
    /**
     * Location of molconvert, passed on to the HTML annotator.
     */
    private File molconvert;
    /**
     * Output of the annotated html document
     */
    private OutputStream destination;

    /**
     * Passed on to {@link HtmlAnnotate#doNotReturnFailedAnnotation}.
     */
    boolean doNotReturnFailedAnnotation;
    /**
     * If true, OCR is performed on the PDF file.
     */
    private boolean useOcr = true;

    /**
     * @param sourceDocument The document to process
     * @throws FileNotFoundException if the file does not exist
     */
    public DocumentAnnotator(File sourceDocument) throws FileNotFoundException {
        if (!sourceDocument.exists()) {
            throw new FileNotFoundException(sourceDocument.getPath());
        }
        this.sourceFile = sourceDocument;
        this.documentType = getDocumentType(sourceDocument);
        // Base for relative links in the document; this is null for a bare file name.
        this.documentDirectory = sourceDocument.getParentFile();
    }

    /**
     * <p>The stream is closed automatically when reaching the end of the document, or when {@link #close()} is called explicitly.
     *
     * @param sourceDocument The stream that provides the document content
     * @throws IOException If reading the stream to detect the document type fails
     */
    public DocumentAnnotator(InputStream sourceDocument) throws IOException {
        this(NamingIoUtils.ensureMarkable(sourceDocument), true);
    }

    /**
     * Delegation has to be the first statement, so the markable wrapper is made in the public
     * constructor and passed in here. Type detection and the stored stream then share that one
     * object, and the mark/reset during detection leaves it at the document start.
     */
    private DocumentAnnotator(InputStream markableSourceDocument, boolean dummy) throws IOException {
        this(markableSourceDocument, getDocumentType(markableSourceDocument));
        assert markableSourceDocument.markSupported();
    }

    /**
     * @param sourceDocument The stream that provides the document content
     * @param documentType The type of the document
     */
    public DocumentAnnotator(InputStream sourceDocument, DocumentType documentType) {
        sourceStream = NamingIoUtils.ensureMarkable(sourceDocument);
        this.documentType = documentType;
    }

    private DocumentAnnotator(Reader sourceDocument, DocumentType documentType) {
        this.sourceReader = sourceDocument;
        this.documentType = documentType;
    }

    public static DocumentAnnotator fromPlainText(Reader source) {
        // Reader input is always treated as plain text. There is no source file and no document
        // directory.
        return new DocumentAnnotator(source, DocumentType.TXT);
    }

    public void setOptions(DocumentAnnotatorOptions options) {
        this.options = options;
    }

    /**
     * @return True if any of the methods to output the annotated document returns an appropriate value.
     */
    public boolean isAnnotationSupported() {
        return documentType != DocumentType.UNSUPPORTED;
    }

    public boolean setAnnotatedOutput(File destination) throws IOException {
        if (!isAnnotationSupported()) {
            return false;
        }
        // The comparison is on the File objects as given. Writing to the input file would truncate
        // it before it is read.
        if (destination.equals(sourceFile)) {
            throw new IOException("Output file cannot be the same as input file: " + sourceFile);
        }
        File dir = destination.getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            throw new RuntimeException("Could not create parent directory " + dir);
        }
        this.destination = new BufferedOutputStream(new FileOutputStream(destination));
        return true;
    }

    public boolean setAnnotatedOutput(OutputStream destination) {
        if (!isAnnotationSupported()) {
            return false;
        }
        this.destination = destination;
        return true;
    }

    /**
     * <p>
     * If unsupported, returns null.
     *
     * @see #setAnnotatedOutputDirectory(File, boolean)
     */
    public File setAnnotatedOutputDirectory(File annotateDirectory) throws IOException {
        return setAnnotatedOutputDirectory(annotateDirectory, false);
    }

    /**
     * <p>
     * If unsupported, returns null.
     *
     * <p>
     * Sets that the annotated document will be generated into the <code>annotateDirectory</code> directory. If <code>keepOriginalExtension</code>
     * is true, the <code>html</code> extension is added to the end of the source file name, else the original file name extension is replaced with
     * <code>.html</code>. (Thus, <code>input.pdf</code> is converted to <code>input.pdf.html</code> if
     * <code>keepOriginalExtension</code> is true, and <code>input.html</code> if <code>keepOriginalExtension</code> is false).
     *
     * <p>
     * The resource directory (for image popups, fallback PNGs for SVGs etc.) is set to the same as the <code>annotateDirectory</code> directory.
     *
     * @param annotateDirectory Must be non-null
     * @param keepOriginalExtension
     * @return the generated annotated document's file, or null if annotation is not supported.
     * @throws IOException if annotated document could not be generated.
     * @see #setAnnotatedOutput(File)
     */
    public File setAnnotatedOutputDirectory(File annotateDirectory, boolean keepOriginalExtension) throws IOException {
        if (!isAnnotationSupported()) {
            return null;
        }
        setResourceDirectory(annotateDirectory);
        File destinationFile;
        if (sourceFile != null) {
            File file = new File(annotateDirectory, sourceFile.getName());
            destinationFile = replaceExtension(file, "html", keepOriginalExtension);
        } else {
            // A stream source has no file name, so a uniquely named temporary file in the
            // directory is used.
            destinationFile = File.createTempFile("annotated-document-", ".html", annotateDirectory);
        }
        setAnnotatedOutput(destinationFile);
        return destinationFile;
    }

    /** @see D2SOptionsParser */
    public void setD2SOptions(String options) {
        try {
            this.d2sOptions = D2SOptionsParser.parseOptions(options);
        } catch (UnknownOptionException e) {
            throw new RuntimeException(e);
        }
    }

    void setD2SOptions(D2SOptions d2sOptions) {
        this.d2sOptions = d2sOptions;
    }

    public void usePopups(boolean addPopups) {
        this.addPopups = addPopups;
    }

    public void setMolconvert(File molconvert) {
        this.molconvert = molconvert;
    }

    public void setCustomHtmlToXmlConverter(XmlToHtmlConverter customConverter) {
        this.customXmlConverter = customConverter;
    }

    @Override
    public Molecule read() throws IOException {
        Molecule res = getImporter().read();
        // End of document: the importer, output and source streams are closed here, as the stream
        // constructor promises.
        if (res == null) {
            close();
        } else {
            structuresFound++;
        }
        if (importer instanceof TextAnnotate textAnnotateImp) {
            double progress = textAnnotateImp.getProgress();
            if (progress >= 0) {
                progress(Phase.D2S, progress, structuresFound + " structure" + TextUtils.plural(structuresFound) + " found");
            }
        }
        return res;
    }

    @Override
    public void close() throws IOException {
        // A caller-supplied output stream from setAnnotatedOutput(OutputStream) is closed as well.
        NamingIoUtils.closeAll(NamingIoUtils.asCloseable(importer), destination, sourceReader, sourceStream);
    }

    public void process() throws IOException {
        while (read() != null) {}
    }

    private MoleculeImporterIface getImporter() throws IOException {
        if (importer == null) {
            importer = createImporter();
        }
        return importer;
    }

    private MoleculeImporterIface createImporter() throws IOException {
        // The license is checked lazily, on the first read().
        LicenseHandler.getInstance().checkLicense("Document to Structure");
        // An annotating importer is built only when the type is supported and an output has been
        // set. Otherwise a plain D2SImporter only yields structures, so setAnnotatedOutput must be
        // called before the first read().
        if ((documentType != DocumentType.UNSUPPORTED) && (destination != null)) {
            switch (documentType) {
                case HTML:
                    return processHtml(getSourceStream(), documentDirectory);
                case XML:
                    return processXml(getSourceStream());
                case PDF:
                    return processPdf();
                case TXT:
                    return processTxt();
                case OFFICE:
                    return processOffice();
                default:
                    throw new RuntimeException("Unknown document type: " + documentType);
            }
        } else {
            return createMoleculeImporter();
        }
    }

    private D2SImporter createMoleculeImporter() throws IOException {
        if (sourceFile != null) {
            // A separate stream is opened on the file, and its name is passed along to the
            // importer.
            InputStream in = NamingIoUtils.fileInputStream(sourceFile);
            return new D2SImporter(in, d2sOptions, sourceFile.getName());
        } else {
            return new D2SImporter(getSourceStream(), d2sOptions);
        }
    }

    private InputStream getSourceStream() throws IOException {
        // A file source is opened lazily and buffered, which gives the mark support needed for
        // charset detection.
        if (sourceStream == null && sourceFile != null) {
            sourceStream = new BufferedInputStream(NamingIoUtils.fileInputStream(sourceFile));
        } else if (sourceStream == null && sourceReader != null) {
            // Reader input is handed on as UTF-8 bytes.
            sourceStream = new ByteArrayInputStream(NamingIoUtils.readString(sourceReader).getBytes(StandardCharsets.UTF_8));
        }
        assert sourceStream.markSupported();
        return sourceStream;
    }

    private static DocumentType getDocumentType(File document) {
        String lowercaseFilename = document.getName().toLowerCase();
        // A trailing ".xz" is ignored for detection, e.g. "paper.html.xz" is typed as HTML.
        if (lowercaseFilename.endsWith(".xz")) {
            lowercaseFilename = lowercaseFilename.substring(0, lowercaseFilename.length() - 3);
        }
        if (lowercaseFilename.endsWith(".html") || lowercaseFilename.endsWith(".htm")) {
            return DocumentType.HTML;
        } else if (lowercaseFilename.endsWith(".xml")) {
            return DocumentType.XML;
        } else if (lowercaseFilename.endsWith(".pdf")) {
            // PDF and Office files fall back to UNSUPPORTED when their converter is unavailable.
            return pdfIfSupported();
        } else if (lowercaseFilename.endsWith(".txt")) {
            return DocumentType.TXT;
        } else if (lowercaseFilename.endsWith(".doc") || lowercaseFilename.endsWith(".docx")) {
            return officeIfSupported();
        } else {
            return DocumentType.UNSUPPORTED;
        }
    }

    /**
     * @param stream Must have {@link InputStream#markSupported()} true
     */
    static DocumentType getDocumentType(InputStream stream) throws IOException {
        int len = 1024;
        // Only the first 1024 bytes are inspected. The finally block resets to this mark, so the
        // caller still reads the whole document.
        stream.mark(len);
        try {
            byte[] header = new byte[len];
            int read = stream.read(header);
            // A single read() may return fewer bytes than requested. More than 4 bytes are
            // required before the "%PDF" prefix is trusted; the unread tail of the buffer stays
            // zero.
            if ((read > 4) && startsWith(header, PDF_HEADER)) {
                return pdfIfSupported();
            }
            // ISO-8859-1 maps each byte to exactly one char, so any header bytes decode without
            // error.
            String headerString = new String(header, StandardCharsets.ISO_8859_1);
            boolean isXml = false;
            Matcher matcher = sgmlHeaderPattern.matcher(headerString);
            // Any "<html" match wins, even after an "<?xml" declaration, so XHTML is treated as
            // HTML. XML is reported only if no html tag occurs in the header.
            while (matcher.find()) {
                String match = matcher.group(1).toLowerCase();
                if (match.equals("<?xml")) {
                    isXml = true;
                }
                if (match.equals("<html")) {
                    return DocumentType.HTML;
                }
            }
            if (isXml) {
                return DocumentType.XML;
            }
        } finally {
            stream.reset();
        }
        return DocumentType.UNSUPPORTED;
    }

    private static DocumentType pdfIfSupported() {
        if (Pdf2Html.isSupported) {
            return DocumentType.PDF;
        }
        return DocumentType.UNSUPPORTED;
    }

    private static DocumentType officeIfSupported() {
        if (Office2Html.isSupported) {
            return DocumentType.OFFICE;
        }
        return DocumentType.UNSUPPORTED;
    }

    private static boolean startsWith(byte[] array, byte[] prefix) {
        if (array.length < prefix.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (array[i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * @param source Must have {@link InputStream#markSupported()} true
     */
    private TextAnnotate processHtml(InputStream source, File htmlBaseDirectory) throws IOException {
        assert source.markSupported();
        start(Phase.D2S);
        // Charset detection requires a markable source, so the peek does not consume the document.
        Charset charset = getHtmlEncoding(source);
        logger.finest("Detected charset of HTML document: " + charset.name());
        Reader r = new InputStreamReader(source, charset);
        return getHtmlAnnotate(r, charset, htmlBaseDirectory, destination);
    }

    /**
     * @param html Must have {@link InputStream#markSupported()} true
     */
    static Charset getHtmlEncoding(InputStream html) throws IOException {
        String charsetName = HtmlParser.getEncoding(html);
        try {
            // Charset.forName throws IllegalArgumentException for a null name, and its unsupported
            // or illegal name exceptions are subclasses of it. All of these cases land in the
            // catch block.
            return Charset.forName(charsetName);
        } catch (IllegalArgumentException e) {
            if (charsetName == null) {
                logger.warning("No character encoding detected in HTML document, assuming UTF-8");
                return StandardCharsets.UTF_8;
            } else {
                logger.warning(String.format("Unsupported character encoding '%s' detected in HTML document, assuming ISO-8859-1",
                        charsetName));
                return StandardCharsets.ISO_8859_1;
            }
        }
    }

    private HtmlAnnotate getHtmlAnnotate(Reader in, File htmlBaseDirectory, OutputStream out) throws IOException {
        // XML and text input is turned into an in-memory string first, so UTF-8 is used for the
        // output. The text wrapper declares this charset in its meta tag.
        return getHtmlAnnotate(in, StandardCharsets.UTF_8, htmlBaseDirectory, out);
    }

    private HtmlAnnotate getHtmlAnnotate(Reader in, Charset encoding, File htmlBaseDirectory, OutputStream out) throws IOException {
        start(Phase.D2S);
        // Cloned so that per-document settings such as the directory do not change the shared
        // d2sOptions.
        D2SOptions localD2sOptions = d2sOptions.clone();
        localD2sOptions.directory = htmlBaseDirectory;
        if (documentType.equals(DocumentType.PDF)) {
            localD2sOptions.pdf2htmlEx = true;
            // For PDF input, OSR has already run on the PDF itself in processPdf, so the image
            // recognizers are switched off here to keep images from being recognized a second
            // time.
            localD2sOptions.enableImago = OnOffDefault.OFF;
            localD2sOptions.enableOsra = OnOffDefault.OFF;
            localD2sOptions.enableClide = OnOffDefault.OFF;
        }
        String originalFormat = documentType.name();
        // Output is written in the same charset the input was decoded with.
        HtmlAnnotate res =
                new HtmlAnnotate(in, new OutputStreamWriter(out, encoding), options, localD2sOptions, encoding, addPopups, getResourceDirectory(),
                        molconvert, originalFormat);
        res.doNotReturnFailedAnnotation = this.doNotReturnFailedAnnotation;
        return res;
    }

    private File getResourceDirectory() {
        return resourceDirectory;
    }

    public void setResourceDirectory(File resourceDirectory) throws IOException {
        // mkdirs returns false for an existing directory, so only a directory that still does not
        // exist is an error.
        if (!resourceDirectory.mkdirs() && !resourceDirectory.exists()) {
            throw new IOException("Cannot create directory: " + resourceDirectory);
        }
        this.resourceDirectory = resourceDirectory;
    }

    private TextAnnotate processXml(InputStream source) throws IOException {
        start(Phase.PREPROCESSING);
        CharArrayWriter out = new CharArrayWriter();
        // The conversion writes HTML into memory and returns the structures it already found.
        // These are handed to the annotator as preexisting hits.
        List<Molecule> hits = new Xml2Html().convert(source, out, customXmlConverter, documentDirectory, options);

        HtmlAnnotate annotator = getHtmlAnnotate(new StringReader(out.toString()), documentDirectory, destination);
        annotator.preexistingHits = hits.iterator();

        // Add style sheet
        annotator.includeResource("style", "stylesheet", "text/css", "uspto.css", getResourceDirectory());
        return annotator;
    }

    private TextAnnotate processTxt() throws IOException {
        start(Phase.PREPROCESSING);
        String contents;
        if (sourceReader != null) {
            contents = NamingIoUtils.readString(sourceReader);
        } else {
            // Byte input is decoded with the platform default charset.
            contents = new String(NamingIoUtils.readAllBytes(getSourceStream()), Charset.defaultCharset());
        }
        // The text is wrapped in pre so that line breaks are kept, and "&" and "<" are escaped so
        // that the content is not read as markup.
        contents =
                "<html><head><meta http-equiv='Content-Type' content='text/html; charset=utf-8'/></head><body><pre>\n" + contents.replace("&",
                        "&amp;").replace("<", "&lt;") + "\n</pre></body></html>";
        return getHtmlAnnotate(new StringReader(contents), null, destination);
    }

    private TextAnnotate processPdf() throws IOException {
        File pdf = sourceFile;
        if (pdf == null || pdf.getName().toLowerCase().endsWith(".xz")) {
            // The PDF tools need a plain file: stream and .xz input is unpacked to a temporary one.
            pdf = File.createTempFile("document-", ".pdf");
            try (OutputStream out = new FileOutputStream(pdf)) {
                getSourceStream().transferTo(out);
            }
        }
        SkipOcr skipOcr;
        // An explicit option overrides the detection from the PDF metadata. OCR also needs text
        // processing to be enabled.
        if (options.useOpticalCharacterRecognition != null) {
            skipOcr = options.useOpticalCharacterRecognition ? SkipOcr.NO : SkipOcr.YES;
        } else {
            skipOcr = shouldSkipOcr(pdf);
        }
        // Must be set before the first start() call below, because phaseLength for PDF weights the
        // phases differently depending on useOcr.
        useOcr = (skipOcr != SkipOcr.YES) && d2sOptions.enableText;
        start(Phase.PREPROCESSING);
        Pdf2Html pdf2html = new Pdf2Html() {
            @Override
            void progress(int currentPage, int totalPages) {
                // Calls for page 0 or earlier are ignored. Page 3 of 12 reports 0.25 of the
                // preprocessing phase.
                if (currentPage <= 0) {
                    return;
                }
                double progress = currentPage;
                progress /= totalPages;
                DocumentAnnotator.this.progress(Phase.PREPROCESSING, progress, "page " + currentPage + "/" + totalPages);
            }
        };
        // Text visibility is corrected unless OCR is fully enabled (SkipOcr.NO).
        boolean correctTextVisibility = skipOcr != SkipOcr.NO;
        File tempHtml = pdf2html.convert(pdf, getResourceDirectory(), options, correctTextVisibility);

        // Run OSR on the PDF using a modified copy of the D2SOptions object
        start(Phase.OSR);
        D2SOptions localD2sOptions = d2sOptions.clone();
        localD2sOptions.documentAnnotator = true;
        try {
            // Recognition timeouts scale with the page count, e.g. a per-page timeout of 30 on a
            // 12-page PDF becomes 360.
            int numPages = getPdfNumberOfPages(pdf);
            localD2sOptions.osraTimeout *= numPages;
            localD2sOptions.clideTimeout *= numPages;
            localD2sOptions.imagoTimeout *= numPages;
            // Stored on the shared options rather than the local copy, so that the clone made
            // later in getHtmlAnnotate carries these results into structure extraction. This must
            // run before processHtml or runHtmlOcr below.
            d2sOptions.preprocessedOsrResults = Osr.process(pdf, localD2sOptions);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before the interruption is reported as an
            // IOException.
            Thread.currentThread().interrupt();
            tempHtml.delete();
            throw new IOException(e);
        } catch (IOException | RuntimeException e) {
            tempHtml.delete();
            throw e;
        } finally {
            if (pdf != sourceFile) {
                pdf.delete();
            }
        }

        try {
            if (useOcr) {
                // UNTIL_PAGE_20 is passed on as 20 images to skip; otherwise none are skipped.
                return runHtmlOcr(tempHtml, skipOcr == SkipOcr.UNTIL_PAGE_20 ? 20 : 0);
            } else {
                return processHtml(new BufferedInputStream(new FileInputStream(tempHtml)), tempHtml.getParentFile());
            }
        } finally {
            tempHtml.delete();
        }
    }

    private static int getPdfNumberOfPages(File pdfFile) throws IOException {
        try (PDDocument doc = Loader.loadPDF(pdfFile)) {
            return doc.getNumberOfPages();
        }
    }

    /**
     * Checks, if Optical Character Recognition needs to be run on the input PDF, and if so, until which page. Special handling pertains to PDF
     * files that already contain some OCR information.
     *
     * @return whether and how far OCR should be skipped; {@link SkipOcr#NO} if the PDF cannot be read
     */
    static SkipOcr shouldSkipOcr(File pdf) {
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            PDDocumentInformation info = doc.getDocumentInformation();
            Metadata metadata = new Metadata();
            metadata.set(TikaCoreProperties.CREATOR, info.getCreator());
            metadata.set(PDF.PRODUCER, info.getProducer());
            SkipOcr res = D2SPdf2Xhtml.skipOcr(metadata, doc);
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Pre-existing OCR detected: " + res);
            }
            return res;
        } catch (IOException e) {
            logger.log(Level.WARNING, "IO Exception while inspecting PDF file " + pdf, e);
            // An unreadable PDF yields NO, so OCR is then run.
            return SkipOcr.NO;
        }
    }

    private TextAnnotate processOffice() throws IOException {
        start(Phase.PREPROCESSING);
        File html = Office2Html.convert(sourceFile);
        return runHtmlOcr(html);
    }

    private TextAnnotate runHtmlOcr(File html) throws IOException {
        return runHtmlOcr(html, 0);
    }

    private TextAnnotate runHtmlOcr(File html, int imagesToSkip) throws IOException {
        start(Phase.OCR);
        // The OCR result is held in memory and then annotated as HTML. The HTML's own directory is
        // used as base so its relative image links resolve.
        ByteArrayOutputStream ocredHtml = new ByteArrayOutputStream();
        try (InputStream in = new BufferedInputStream(new FileInputStream(html))) {
            HtmlOcr ocr = new HtmlOcr(in, ocredHtml, html.getParentFile(), documentType.equals(DocumentType.PDF), imagesToSkip) {
                int numImages = 0;

                @Override
                protected void progress(double progress) {
                    // Counts progress callbacks, which are reported as images processed.
                    numImages++;
                    DocumentAnnotator.this.progress(Phase.OCR, progress, numImages + " image" + TextUtils.plural(numImages));
                }
            };
            ocr.convert();
        }
        return processHtml(new ByteArrayInputStream(ocredHtml.toByteArray()), html.getParentFile());
    }

    static File replaceExtension(File file, String extension) {
        return replaceExtension(file, extension, false);
    }

    static File replaceExtension(File file, String extension, boolean keepOriginalExtension) {
        String path = file.getPath();
        int lastDot = keepOriginalExtension ? -1 : path.lastIndexOf('.');
        // A dot in a directory name is not an extension
        if (lastDot < path.lastIndexOf(File.separatorChar)) {
            lastDot = -1;
        }
        if (lastDot == -1) {
            return new File(path + "." + extension);
        } else {
            return new File(path.substring(0, lastDot + 1) + extension);
        }
    }

    /**
     * Call this when the given phase is starting.
     */
    private void start(Phase newPhase) {
        progress(newPhase, 0, "");
    }

    /**
     * @param currentPhase The phase that is now running.
     * @param progressInPhase How much of this phase has finished, in 0..1
     * @param extraMessage Human-readable information about the nature of the progress, this is after the message of the actual phase, between
     * parentheses
     */
    private void progress(Phase currentPhase, double progressInPhase, String extraMessage) {
        // Without a listener nothing is computed.
        if (options.listener == null) {
            return;
        }
        // Global progress is the sum of the lengths of all earlier phases plus the finished
        // fraction of the current one. Example: PDF with OCR, halfway through OCR gives 0.2 + 0.1
        // + 0.5 * 0.4 = 0.5.
        double globalProgress = 0;
        for (Phase p : Phase.values()) {
            if (p.ordinal() < currentPhase.ordinal()) {
                globalProgress += phaseLength(p);
            }
        }
        double currentPhaseLength = phaseLength(currentPhase);
        globalProgress += progressInPhase * currentPhaseLength;
        assert (currentPhaseLength != 0) || (progressInPhase == 0);
        String fullMessage = currentPhase.description;
        if ((extraMessage != null) && !extraMessage.isEmpty()) {
            fullMessage += " (" + extraMessage + ")";
        }
        options.listener.progress(new ProgressInfo(globalProgress, fullMessage));
    }

    /**
     * Every case must define a non-negative constant for each enum constant. The sum of these numbers for each enum constant of the
     * {@link Phase} <code>enum</code> must be 1.
     *
     * @return Relative expected length of each phase with regard to the whole run. This value only serves a rough estimate of the duration of
     * various phases and does not need to be exact.
     */
    private double phaseLength(Phase phase) {
        // Every table below sums to 1. A Phase constant without a case reaches the
        // IncompatibleClassChangeError. HTML input only starts the D2S phase, so its preprocessing
        // weight is 0. UNSUPPORTED uses the plain importer, so all weight goes to D2S.
        switch (documentType) {
            case HTML:
                switch (phase) {
                    case PREPROCESSING:
                        return 0;
                    case OSR:
                        return 0;
                    case OCR:
                        return 0;
                    case D2S:
                        return 1;
                    default:
                        throw new IncompatibleClassChangeError();
                }
            case XML:
                switch (phase) {
                    case PREPROCESSING:
                        return 0.1;
                    case OSR:
                        return 0;
                    case OCR:
                        return 0;
                    case D2S:
                        return 0.9;
                    default:
                        throw new IncompatibleClassChangeError();
                }
            case PDF:
                if (useOcr) {
                    switch (phase) {
                        case PREPROCESSING:
                            return 0.2;
                        case OSR:
                            return 0.1;
                        case OCR:
                            return 0.4;
                        case D2S:
                            return 0.3;
                        default:
                            throw new IncompatibleClassChangeError();
                    }
                } else {
                    switch (phase) {
                        case PREPROCESSING:
                            return 0.3;
                        case OSR:
                            return 0.1;
                        case OCR:
                            return 0;
                        case D2S:
                            return 0.6;
                        default:
                            throw new IncompatibleClassChangeError();
                    }
                }
            case TXT:
                switch (phase) {
                    case PREPROCESSING:
                        return 0.1;
                    case OSR:
                        return 0;
                    case OCR:
                        return 0;
                    case D2S:
                        return 0.9;
                    default:
                        throw new IncompatibleClassChangeError();
                }
            case OFFICE:
                switch (phase) {
                    case PREPROCESSING:
                        return 0.3;
                    case OSR:
                        return 0;
                    case OCR:
                        return 0.3;
                    case D2S:
                        return 0.4;
                    default:
                        throw new IncompatibleClassChangeError();
                }
            case UNSUPPORTED:
                switch (phase) {
                    case PREPROCESSING:
                        return 0;
                    case OSR:
                        return 0;
                    case OCR:
                        return 0;
                    case D2S:
                        return 1;
                    default:
                        throw new IncompatibleClassChangeError();
                }
            default:
                assert false : "Unhandled document type: " + documentType + "/" + phase;
                return 0;
        }
    }

    @PublicApi
    public static enum DocumentType {
        /**
         * UNSUPPORTED is also used for PDF and Office files when their converter is unavailable.
         */
        HTML, OFFICE, PDF, TXT, XML, UNSUPPORTED
    }

    /** Main phases in document to structure conversion, used to weight the reported progress. */
    private static enum Phase {
        /** Conversion of the source document to HTML */
        PREPROCESSING("Preprocessing"),
        /** Optical structure recognition */
        OSR("Optical Structure Recognition"),
        /** Optical character recognition */
        OCR("Optical Character Recognition"),
        /** Looking for structures among the characters. */
        D2S("Structure extraction");

        private final String description;

        private Phase(String description) {
            this.description = description;
        }
    }

    @PublicApi
    public static interface Listener {
        void progress(ProgressInfo info);
    }

    /** Immutable */
    @PublicApi
    public static final class ProgressInfo {
        /** 0 = nothing has been done yet, 1 means complete */
        public final double progress;
        public final String message;

        private ProgressInfo(double progress, String message) {
            this.progress = progress;
            this.message = message;
        }
    }
}
