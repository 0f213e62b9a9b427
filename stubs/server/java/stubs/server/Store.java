/*
 * STAND-IN (test/dev only, not product code): part of the local replacement for the SDK's web API server.
 * In-memory state of the stand-in (accounts, pending validations, profiles, credit, bundles, purchases).
 * Everything is lost when the process ends. All access is synchronized on the Store instance.
 */
package stubs.server;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/** Server-side records. Numbers are kept as digits only (see {@link #digits(String)}). */
final class Store {

    static final class User {
        String id;
        String number;
        String name;
        String country;
        String email;
        boolean emailVerified;
        String nickname;
        String token;
        long tokenExpire;
        String deviceId;
        String pushToken;
        String imPassword;
        String voipPassword;
        BigDecimal balance = BigDecimal.ZERO;
        long creditExpiry;
        final List<OwnedBundle> bundles = new ArrayList<>();
        final Map<String, Profile> profiles = new LinkedHashMap<>();
        final Set<String> blocked = new LinkedHashSet<>();
        final List<String> invited = new ArrayList<>();
        final Set<String> contacts = new HashSet<>();
        final List<Map<String, Object>> ratings = new ArrayList<>();
    }

    static final class Profile {
        String id;
        String phoneNumber;
        String country = "";
        String state = "";
        String city = "";
        String name = "";
        String email = "";
        String avatar = "";
        String thumbnail = "";
        String vmPath = "";
        int voiceMail;
        /** Availability status the app sets: 0 on, 1 off, 2 do not disturb (the SDK's ordinals). */
        int available;
        long expiry;
        int durationId = -1;
        boolean principal;
    }

    static final class OwnedBundle {
        Catalog.BundleOffer offer;
        long expiry;
    }

    static final class Validation {
        String token;
        String number;
        String name;
        String country;
        String code;
        String type;
        /** register, change (number change of userId) or email (email of userId). */
        String purpose;
        String userId;
        String email;
        int digits;
        /** The device that asked for the code. */
        String deviceId;
    }

    /** A payment web page opened through products/buy. */
    static final class PayTicket {
        String userId;
        String productId;
    }

    final Map<String, User> usersById = new HashMap<>();
    final Map<String, User> usersByNumber = new HashMap<>();
    final Map<String, Validation> validations = new HashMap<>();
    final Map<String, String> lastCode = new HashMap<>();
    final Set<String> paidPurchaseTokens = new HashSet<>();
    final Set<String> usedPurchaseTokens = new HashSet<>();
    final Map<String, BigDecimal> vouchers = new HashMap<>();
    final Map<String, PayTicket> payTickets = new HashMap<>();
    /** Texts the SMS gateway handed to the phone network, by number (digits). */
    final Map<String, List<String>> textsOut = new HashMap<>();

    private final SecureRandom random = new SecureRandom();

    /** Digits only: "+49 (151) 23" -> "4915123". */
    static String digits(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9') {
                b.append(c);
            }
        }
        return b.toString();
    }

    /** A code of n random decimal digits. */
    String randomDigits(int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) {
            b.append((char) ('0' + random.nextInt(10)));
        }
        return b.toString();
    }

    /** An unguessable URL-safe token of the given number of random bytes. */
    String randomToken(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    /** A new customer id (12 digits, not starting with 0, unused). */
    String newUserId() {
        String id;
        do {
            id = (1 + random.nextInt(9)) + randomDigits(11);
        } while (usersById.containsKey(id));
        return id;
    }

    String newProfileId(User u) {
        String id;
        do {
            id = randomDigits(8);
        } while (u.profiles.containsKey(id));
        return id;
    }

    /** A phone number that no user or profile has yet: prefix + random digits, 11 digits at least. */
    String newVirtualNumber(String prefix) {
        String n;
        do {
            int len = Math.max(11, prefix.length() + 6);
            n = prefix + randomDigits(len - prefix.length());
        } while (numberTaken(n));
        return n;
    }

    boolean numberTaken(String n) {
        if (usersByNumber.containsKey(n)) {
            return true;
        }
        for (User u : usersById.values()) {
            for (Profile p : u.profiles.values()) {
                if (n.equals(p.phoneNumber)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The user whose own number or one of whose virtual numbers is n (digits); null if none. */
    User ownerOf(String n) {
        User u = usersByNumber.get(n);
        if (u != null) {
            return u;
        }
        for (User o : usersById.values()) {
            for (Profile p : o.profiles.values()) {
                if (n.equals(p.phoneNumber)) {
                    return o;
                }
            }
        }
        return null;
    }

    /** Credit older than its validity is gone: sets the balance to zero once the expiry has passed. */
    static void settleCredit(User u) {
        if (u.creditExpiry > 0 && System.currentTimeMillis() > u.creditExpiry
                && u.balance.signum() > 0) {
            u.balance = BigDecimal.ZERO;
        }
    }

    /** Adds credit; the credit's validity restarts from now. */
    static void addCredit(User u, BigDecimal amount, int validityDays) {
        settleCredit(u);
        u.balance = u.balance.add(amount);
        u.creditExpiry = System.currentTimeMillis() + validityDays * 86_400_000L;
    }

    /** Takes credit if there is enough; false (nothing taken) otherwise. */
    static boolean debit(User u, BigDecimal amount) {
        settleCredit(u);
        if (u.balance.compareTo(amount) < 0) {
            return false;
        }
        u.balance = u.balance.subtract(amount);
        return true;
    }

    static String money(BigDecimal d) {
        return d.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /** {@code yyyy-MM-dd'T'HH:mm:ss} in UTC, the form the app parses for profile and bundle expiry. */
    static String isoLocal(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    /** {@code yyyy-MM-dd'T'HH:mm:ss'Z'}, the form the SDK reads for the token expiry. */
    static String isoZulu(long ms) {
        return isoLocal(ms) + "Z";
    }

    /** Adds a rental period to a start time. */
    static long plus(long start, int amount, String unit) {
        java.util.Calendar c = java.util.Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(start);
        String u = unit == null ? "" : unit.toLowerCase(Locale.ROOT);
        if (u.startsWith("year")) {
            c.add(java.util.Calendar.YEAR, amount);
        } else if (u.equals("m") || u.startsWith("month")) {
            c.add(java.util.Calendar.MONTH, amount);
        } else if (u.startsWith("week")) {
            c.add(java.util.Calendar.DAY_OF_MONTH, 7 * amount);
        } else {
            c.add(java.util.Calendar.DAY_OF_MONTH, amount);
        }
        return c.getTimeInMillis();
    }
}
