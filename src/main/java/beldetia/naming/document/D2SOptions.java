package beldetia.naming.document;

import beldetia.struc.Molecule;

import java.io.File;
import java.util.List;

/** Options of structure extraction from documents. */
public class D2SOptions implements Cloneable {
    /** Whether a structure recognizer runs. */
    public enum OnOffDefault {
        /** Runs; a missing program is an error */
        ON,
        /** Skipped */
        OFF,
        /** Runs when the program is on PATH */
        DEFAULT
    }

    /** Find chemical names in the text */
    public boolean enableText = true;
    public OnOffDefault enableOsra = OnOffDefault.DEFAULT;
    public OnOffDefault enableImago = OnOffDefault.DEFAULT;
    public OnOffDefault enableClide = OnOffDefault.DEFAULT;
    /** Seconds per image or page */
    public int osraTimeout = 60;
    /** Seconds per image or page */
    public int imagoTimeout = 60;
    /** Seconds per image or page */
    public int clideTimeout = 60;
    /** Base for relative image links */
    public File directory;
    /** The HTML is a converted PDF */
    public boolean pdf2htmlEx;
    /** Optical structure recognition results must say where they belong (property <code>anchor</code>) */
    public boolean documentAnnotator;
    /** Structures recognized before the annotation, anchored at their element */
    public List<Molecule> preprocessedOsrResults;

    @Override
    public D2SOptions clone() {
        try {
            return (D2SOptions) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
