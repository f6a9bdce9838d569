package beldetia.marvin.io.formats;

import beldetia.struc.Molecule;

import java.io.IOException;

/** Stand-in for the outside importer interface: structures read one by one. */
public interface MoleculeImporterIface {
    /** @return the next structure, or null at the end */
    Molecule read() throws IOException;

    void close() throws IOException;
}
