package beldetia.naming.document.annotate;

import beldetia.marvin.io.formats.MoleculeImporterIface;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.List;

/**
 * An importer that marks the structures found in a document on its first {@link #read()}, then returns them one by one.
 */
public abstract class TextAnnotate implements MoleculeImporterIface {
    /** The hits in document order; null until the document is annotated */
    private List<Molecule> hits;
    /** Number of hits returned so far */
    private int returned;

    /** Marks the structures in the document and writes it. */
    protected abstract List<Molecule> annotate() throws IOException;

    @Override
    public Molecule read() throws IOException {
        if (hits == null) {
            hits = annotate();
        }
        return returned < hits.size() ? hits.get(returned++) : null;
    }

    /** @return the share of the hits returned, in 0..1; -1 before the document is annotated */
    public double getProgress() {
        if (hits == null) {
            return -1;
        }
        return hits.isEmpty() ? 1 : (double) returned / hits.size();
    }
}
