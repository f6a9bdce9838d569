package beldetia.license;

/** Stand-in for the outside licence server: it always refuses. */
public class LicenseHandler {
    private static final LicenseHandler instance = new LicenseHandler();

    public static LicenseHandler getInstance() {
        return instance;
    }

    /** @throws SecurityException always, naming the product */
    public void checkLicense(String product) {
        throw new SecurityException("No valid licence for " + product);
    }
}
