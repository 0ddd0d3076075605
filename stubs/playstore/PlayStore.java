/*
 * Stand-in for Google Play's billing service, not rebuilt here: it sells the products of
 * stubs/playstore/products.properties (or of -Dplaystore.products), owns none and completes no
 * purchase. With -Dplaystore.installed=false it is missing.
 */
package playstore;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

public final class PlayStore {
    /** Nothing here adds to it. */
    private static final Set<String> purchases = new HashSet<String>();

    /** Id to price. */
    public static Properties queryProducts() throws IOException {
        checkInstalled();
        Properties products = new Properties();
        try (Reader in = new FileReader(System.getProperty("playstore.products", "stubs/playstore/products.properties"), StandardCharsets.UTF_8)) {
            products.load(in);
        }
        return products;
    }

    public static boolean launchPurchaseFlow(String productId) {
        try {
            return queryProducts().containsKey(productId);
        } catch (IOException e) {
            return false;
        }
    }

    public static Set<String> queryPurchases() throws IOException {
        checkInstalled();
        return new HashSet<String>(purchases);
    }

    private static void checkInstalled() throws IOException {
        if (!Boolean.parseBoolean(System.getProperty("playstore.installed", "true"))) {
            throw new IOException("Google Play Store is not installed");
        }
    }
}
