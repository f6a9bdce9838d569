package beldetia.naming.document.annotate;

import com.beldetia.common.annotations.PublicApi;

/** Options for HTML annotation by {@link DocumentAnnotator}. */
@PublicApi
public class DocumentAnnotatorOptions {
    /** Used when no options are set; not to be changed. */
    public static final DocumentAnnotatorOptions defaultOptions = new DocumentAnnotatorOptions();

    /** Gets the progress reports, or null */
    public DocumentAnnotator.Listener listener;
    /** Whether PDF input is read by OCR; null: decided from the PDF */
    public Boolean useOpticalCharacterRecognition;
}
