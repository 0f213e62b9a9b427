/*
 * STAND-IN (test/dev only, not product code): part of the local replacement for the SDK's web API server.
 * Loads the small data files next to it (rates.csv, bundles.csv, vn.csv, durations.csv, products.csv,
 * payment-methods.csv) that stand in for the operator's tariff and product databases.
 */
package stubs.server;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Read-only tables loaded once at start. */
final class Catalog {

    static final class Country {
        String iso, name, callingCode;
        BigDecimal fixed, mobile, sms;
    }

    static final class BundleOffer {
        String id, area, name, data;
        int type, minutes, sms, validityDays;
        BigDecimal price;
    }

    static final class VnCity {
        String country, stateCode, stateName, cityCode, cityName, cityId, prefix;
    }

    static final class Duration {
        int id, duration;
        String unit, iapid;
        BigDecimal price;
    }

    static final class Product {
        String kind, id, description, currency;
        BigDecimal value;
    }

    final Map<String, Country> countries = new LinkedHashMap<>();
    final List<BundleOffer> bundles = new ArrayList<>();
    final List<VnCity> vnCities = new ArrayList<>();
    final List<Duration> durations = new ArrayList<>();
    final List<Product> products = new ArrayList<>();
    final Map<String, String> paymentMethods = new LinkedHashMap<>();

    /**
     * Loads from the setting belbelio.server.datadir, else ./stubs/server (Maven runs in the project root).
     */
    static Catalog load(String dataDir) throws IOException {
        File dir = new File(dataDir != null ? dataDir : "stubs/server");
        if (!new File(dir, "rates.csv").isFile()) {
            throw new IOException("server stand-in: no rates.csv in " + dir.getAbsolutePath()
                    + " (set belbelio.server.datadir)");
        }
        Catalog c = new Catalog();
        for (String[] r : rows(new File(dir, "rates.csv"))) {
            Country k = new Country();
            k.iso = r[0];
            k.name = r[1];
            k.callingCode = r[2];
            k.fixed = new BigDecimal(r[3]);
            k.mobile = new BigDecimal(r[4]);
            k.sms = new BigDecimal(r[5]);
            c.countries.put(k.iso, k);
        }
        for (String[] r : rows(new File(dir, "bundles.csv"))) {
            BundleOffer b = new BundleOffer();
            b.id = r[0];
            b.type = Integer.parseInt(r[1]);
            b.area = r[2];
            b.name = r[3];
            b.price = new BigDecimal(r[4]);
            b.minutes = Integer.parseInt(r[5]);
            b.sms = Integer.parseInt(r[6]);
            b.data = r[7];
            b.validityDays = Integer.parseInt(r[8]);
            c.bundles.add(b);
        }
        for (String[] r : rows(new File(dir, "vn.csv"))) {
            VnCity v = new VnCity();
            v.country = r[0];
            v.stateCode = r[1];
            v.stateName = r[2];
            v.cityCode = r[3];
            v.cityName = r[4];
            v.cityId = r[5];
            v.prefix = r[6];
            c.vnCities.add(v);
        }
        for (String[] r : rows(new File(dir, "durations.csv"))) {
            Duration d = new Duration();
            d.id = Integer.parseInt(r[0]);
            d.duration = Integer.parseInt(r[1]);
            d.unit = r[2];
            d.price = new BigDecimal(r[3]);
            d.iapid = r[4];
            c.durations.add(d);
        }
        for (String[] r : rows(new File(dir, "products.csv"))) {
            Product p = new Product();
            p.kind = r[0];
            p.id = r[1];
            p.description = r[2];
            p.currency = r[3];
            p.value = new BigDecimal(r[4]);
            c.products.add(p);
        }
        for (String[] r : rows(new File(dir, "payment-methods.csv"))) {
            c.paymentMethods.put(r[0], r[1]);
        }
        return c;
    }

    /** Data rows: '#' comments and the header line are skipped; fields are comma separated, trimmed. */
    private static List<String[]> rows(File f) throws IOException {
        List<String[]> out = new ArrayList<>();
        boolean header = true;
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            String t = line.trim();
            if (t.isEmpty() || t.startsWith("#")) {
                continue;
            }
            if (header) {
                header = false;
                continue;
            }
            String[] parts = t.split(",", -1);
            for (int i = 0; i < parts.length; i++) {
                parts[i] = parts[i].trim();
            }
            out.add(parts);
        }
        return out;
    }

    /** The country of a phone number (digits with calling code): the longest calling code it starts with. */
    Country countryOf(String number) {
        Country found = null;
        for (Country c : countries.values()) {
            if (number.startsWith(c.callingCode)
                    && (found == null || c.callingCode.length() > found.callingCode.length())) {
                found = c;
            }
        }
        return found;
    }

    Duration duration(Integer id) {
        if (id == null) {
            return null;
        }
        for (Duration d : durations) {
            if (d.id == id) {
                return d;
            }
        }
        return null;
    }

    BundleOffer bundle(String id) {
        for (BundleOffer b : bundles) {
            if (b.id.equals(id)) {
                return b;
            }
        }
        return null;
    }

    Product product(String kind, String id) {
        for (Product p : products) {
            if (p.kind.equals(kind) && p.id.equals(id)) {
                return p;
            }
        }
        return null;
    }

    /** The duration sold in-app under this Google Play product id, or null. */
    Duration durationByIap(String iapid) {
        for (Duration d : durations) {
            if (d.iapid.equals(iapid)) {
                return d;
            }
        }
        return null;
    }

    VnCity city(String country, String cityId) {
        for (VnCity v : vnCities) {
            if (v.country.equalsIgnoreCase(country) && (cityId == null || v.cityId.equals(cityId))) {
                return v;
            }
        }
        return null;
    }
}
