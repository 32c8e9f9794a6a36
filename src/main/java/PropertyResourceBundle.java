import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;

/**
 * Loads key=value pairs from a .properties resource chosen by locale, with bundles cached by base
 * name and locale.
 */
public class PropertyResourceBundle
{

    // props contains a mapping between property keys and values
    private Hashtable props = new Hashtable();

    // the locale used for this PropertyResourceBundle
    private String locale = "";

    // caches all PropertyResourceBundles previously returned
    private static Hashtable bundles = new Hashtable();

    /**
     * Tries the exact locale file, then the first two characters as language, then the file with
     * no suffix.
     */
    private PropertyResourceBundle(String baseName,
                                   String preferredLocale) {
        locale = preferredLocale;

        //
        // First, see if the bundle that exactly matches the preferred 
        // locale exists
        //
        Reader reader = null;
        try {
            String resourceName =
                "/" + baseName + "_" + preferredLocale + ".properties";
            // A missing resource makes the reader constructor throw, leaving reader null so the
            // next fallback is tried.
            reader =
                new InputStreamReader(this.getClass().getResourceAsStream(resourceName));
        }
        catch (Throwable t) {
            // ignore it
        }
        //
        // If a bundle that exactly matches the postfix isn't
        // available, try searching for one that just matches the language
        //
        if (reader == null) {
            try {
                String resourceName =
                    "/" + baseName + "_" + preferredLocale.substring(0, 2) +
                    ".properties";
                reader =
                    new InputStreamReader(this.getClass().getResourceAsStream(resourceName));
            }
            catch (Throwable t) {
                // ignore this for now, try to load the default
            }
        }
        //
        // If a better file isn't available to match the preferred locale,
        // load the default
        //
        if (reader == null) {
            // If the default resource is also missing, the reader constructor throws out of this
            // constructor.
            preferredLocale = "";
            String resourceName = "/" + baseName + ".properties";
            reader =
                new InputStreamReader(this.getClass().getResourceAsStream(resourceName));
        }
        try {
            String line = null;
            while ((line = TerminatorBoard.readLine(reader)) != null) {
                // skip comments
                if (line.charAt(0) == '#') { continue; }
                int loc = line.indexOf('=');
                if (loc > -1) {
                    String key = line.substring(0, loc);
                    // Splits at the first '=', so the value may itself contain '='; keys and
                    // values are not trimmed.
                    String value = line.substring(loc + 1, line.length());
                    props.put(key, value);
                }
            }
        }
        catch (Throwable t) {
            // error reading the bundle
        }
        finally {
            try {
                reader.close();
            }
            catch (Throwable t) {
                // error closing the reader
            }
        }
    }

    /**
     * Returns null for a key absent from the loaded file.
     */
    public String getString(String key) {
        return (String)props.get(key);
    }

    ///////////////////////////////////////////////////////////////////////
    // Static methods
    ///////////////////////////////////////////////////////////////////////

    /**
     * Returns the cached bundle for the base name and the device locale,
     * loading it on first use. Cache lookups fall back to the key without
     * its last "_" part and then to the base name alone.
     */
    public static PropertyResourceBundle getBundle(String baseName) {
        if (baseName == null) { return null; }

        //
        // Use the microedition.locale property if it's available,
        // otherwise use no locale. The language and country 
        // codes are separated by a '-' there, so turn it into a '_'.
        //
        String systemLocale = System.getProperty("microedition.locale");
        // Locale "en-US" becomes "en_US", giving file names such as base_en_US.properties.
        String preferredLocale = (systemLocale == null ? "" :
                                  systemLocale.replace('-', '_'));

        String key = getBundleKey(baseName, preferredLocale);
        
        PropertyResourceBundle bundle = (PropertyResourceBundle)bundles.get(key);
        if (bundle == null) {
            bundle =
                new PropertyResourceBundle(baseName, preferredLocale);
            // Every new bundle is stored under the full locale key, so the lookup just below
            // always finds it.
            bundles.put(getBundleKey(baseName, preferredLocale), bundle);
            bundle = (PropertyResourceBundle)bundles.get(key);
            if (bundle == null && key.lastIndexOf('_') > -1) {
                bundle = (PropertyResourceBundle)bundles.get(key.substring(0, key.lastIndexOf('_')));
            }
            if (bundle == null) {
                bundle = (PropertyResourceBundle)bundles.get(baseName);
            }
        }
        return bundle;
    }

    /**
     * An empty or null locale gives the base name alone as the key.
     */
    protected static String getBundleKey(String baseName, String preferredLocale) {
        return (preferredLocale == null || preferredLocale.length() <= 0 ?
                baseName :
                baseName + "_" + preferredLocale);
    }

}
