// Part of the stand-in of the remote fax service (stubs/server): its in-memory accounts, mailboxes, inventory and outbox.
package faxserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.Collectors;

/** Everything the service knows; FaxServer works on it under its lock. Public members are for tests. */
public final class State {
    public static final String INBOX = "Inbox", SENT = "Sent", TRASH = "Trash", SIGNED = "Signed_Docs";
    static final List<String> SYSTEM_FOLDERS = List.of(INBOX, SENT, TRASH, SIGNED);
    private static final DateTimeFormatter SEED_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    public static final class Account {
        /** The fax numbers (mailboxes); the first one names the account. */
        public final List<String> numbers = new ArrayList<>();
        public String pin, firstName = "", lastName = "", email = "", plan = "FREE", offer = "", csid = "", machineUuid = "";
        public String brand = "EFAX";
        public boolean active = true, marketingEmails;
        public int sentPages;
        public final LocalDate created = LocalDate.now();
        public final List<String> receiveEmails = new ArrayList<>(), sendEmails = new ArrayList<>();
        /** Send addresses waiting for verification: email, status, pendingKey, id. */
        public final List<Map<String, Object>> pendingSendEmails = new ArrayList<>();
        public final List<Contact> contacts = new ArrayList<>();
        public final List<Signature> signatures = new ArrayList<>();
        /** Push tokens of the handsets that logged in (their j2-handset-token header). */
        public final List<String> handsets = new ArrayList<>();

        public String customerKey() {
            return "C" + numbers.get(0);
        }

        public String inboxKey() {
            return "IN" + numbers.get(0);
        }

        public String sendKey() {
            return "SND" + numbers.get(0);
        }
    }

    public static final class Message {
        public final int mid;
        public String did, folder, from, to, subject, body;
        public LocalDateTime date = LocalDateTime.now().withNano(0);
        public boolean read;
        public final List<String> tags = new ArrayList<>();
        /** One PNG per page. */
        public final List<byte[]> pages = new ArrayList<>();

        Message(int mid) {
            this.mid = mid;
        }
    }

    public static final class Contact {
        public String id, firstName, lastName, company, country, fax, email;
    }

    public static final class Signature {
        public String id, name;
        public byte[] image;
    }

    /** A number of the inventory: paid (with a city) or free (with a country only). */
    public static final class Num {
        public String number, city, country, intl, formatted;
        public boolean free, reserved;
    }

    public static final class Session {
        final String id;
        final Account account;
        /** The number logged in with. */
        final String did;
        /** The message the viewer opened last (init); saveNewDoc and sendEmailDoc work on it. */
        Integer doc;

        Session(String id, Account account, String did) {
            this.id = id;
            this.account = account;
            this.did = did;
        }
    }

    public final List<Account> accounts = new ArrayList<>();
    public final List<Message> messages = new ArrayList<>();
    public final List<Num> inventory = new ArrayList<>();
    /** What the service "sent" by e-mail: to, subject, body. */
    public final List<Map<String, String>> outbox = new ArrayList<>();
    /** What the service pushed to handsets: token (j2-handset-token of the request), body. */
    public final List<Map<String, String>> pushes = new ArrayList<>();
    /** Signup orders by encrypted order number: order_number, email, offer_code, first_name, last_name, account number. */
    public final Map<String, Map<String, String>> orders = new LinkedHashMap<>();
    final Map<String, List<String>> folders = new HashMap<>();
    /** Rows of the fixed tables of the seed (country, region, city, billing, payment, offer, tscs) by kind. */
    final Map<String, List<String[]>> rows = new HashMap<>();
    public final Map<String, Session> sessions = new HashMap<>();
    /** Page download tokens: mid and page number. */
    final Map<String, int[]> pageTokens = new HashMap<>();
    final Random random = new Random();
    private int nextId = 1000;

    State(Path seed) throws IOException {
        for (String line : Files.readAllLines(seed, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            Account a = List.of("receive", "send", "csid", "contact", "signature").contains(f[0]) ? account(f[1]) : null;
            switch (f[0]) {
                case "account":
                    a = new Account();
                    for (String n : f[1].split(",")) addNumber(a, n);
                    a.pin = f[2];
                    a.firstName = f[3];
                    a.lastName = f[4];
                    a.email = f[5];
                    a.plan = f[6];
                    a.offer = f[7];
                    accounts.add(a);
                    break;
                case "receive":
                    a.receiveEmails.addAll(List.of(f[2].split(",")));
                    break;
                case "send":
                    if ("V".equals(f[3])) a.sendEmails.add(f[2]);
                    else pendingEmail(a, f[2]);
                    break;
                case "csid":
                    a.csid = f[2];
                    break;
                case "folder":
                    folders(f[1]).add(f[2]);
                    break;
                case "fax": {
                    Message m = add(f[1], f[2], f[3], f[4], f[5]);
                    m.date = LocalDateTime.parse(f[6], SEED_DATE);
                    m.read = "1".equals(f[8]);
                    if (!f[9].isEmpty()) m.tags.addAll(List.of(f[9].split(",")));
                    int count = Integer.parseInt(f[7]);
                    for (int p = 1; p <= count; p++) {
                        m.pages.add(Pages.fax(m.mid, p, count, m.from, m.to, m.subject, f[6]));
                    }
                    break;
                }
                case "contact": {
                    Contact c = new Contact();
                    c.id = String.valueOf(nextId());
                    c.firstName = f[2];
                    c.lastName = f[3];
                    c.company = f[4];
                    c.country = f[5];
                    c.fax = f[6];
                    c.email = f[7];
                    a.contacts.add(c);
                    break;
                }
                case "signature": {
                    Signature s = new Signature();
                    s.id = String.valueOf(nextId());
                    s.name = f[2];
                    s.image = Pages.signature(f[2]);
                    a.signatures.add(s);
                    break;
                }
                case "number":
                case "free": {
                    Num n = new Num();
                    n.free = f[0].equals("free");
                    n.city = n.free ? null : f[1];
                    n.country = n.free ? f[1] : row("city", f[1])[2];
                    n.number = f[2];
                    n.intl = f[3];
                    n.formatted = f.length > 4 ? f[4] : f[3];
                    inventory.add(n);
                    break;
                }
                default:
                    rows.computeIfAbsent(f[0], k -> new ArrayList<>()).add(f);
            }
        }
    }

    synchronized int nextId() {
        return nextId++;
    }

    String randomKey() {
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }

    // ------------------------------------------------------------------ accounts and sessions

    /** The account owning the number; a number given with a country code in front also matches. */
    public Account account(String number) {
        String digits = number.replaceAll("\\D", "");
        if (digits.isEmpty()) return null;
        for (Account a : accounts) {
            for (String n : a.numbers) {
                if (digits.equals(n) || digits.endsWith(n) && digits.length() - n.length() <= 3) return a;
            }
        }
        return null;
    }

    String numberOf(Account a, String number) {
        String digits = number.replaceAll("\\D", "");
        return a.numbers.stream().filter(digits::endsWith).findFirst().orElse(a.numbers.get(0));
    }

    Account accountByEmail(String email) {
        return accounts.stream().filter(a -> a.email.equalsIgnoreCase(email)).findFirst().orElse(null);
    }

    void addNumber(Account a, String number) {
        a.numbers.add(number);
        folders(number);
    }

    void pendingEmail(Account a, String email) {
        a.pendingSendEmails.add(Json.obj("email", email, "status", "P", "pendingKey", randomKey(), "id", String.valueOf(nextId())));
        mail(email, "Verify your send address",
                "Confirm that faxes may be sent from " + email + " for fax number " + a.numbers.get(0) + ".");
    }

    Session login(Account a, String did) {
        Session s = new Session(randomKey(), a, did);
        sessions.put(s.id, s);
        return s;
    }

    /** The session named by the first part of the sidc cookie (id!!did!!inboxKey!!sendKey). */
    Session session(String sidc) {
        return sidc == null ? null : sessions.get(sidc.replace("\"", "").split("!!")[0]);
    }

    // ------------------------------------------------------------------ folders and messages

    /** The folders of a mailbox: the system ones, then the custom ones. */
    public List<String> folders(String did) {
        return folders.computeIfAbsent(did, k -> new ArrayList<>(SYSTEM_FOLDERS));
    }

    /** The mailbox's folder with this name (case, spaces and underscores aside), or null. */
    String folder(String did, String name) {
        String key = name.replace(' ', '_');
        return folders(did).stream().filter(f -> f.replace(' ', '_').equalsIgnoreCase(key)).findFirst().orElse(null);
    }

    /** The messages of a folder, newest first. */
    public List<Message> messages(String did, String folder) {
        return messages.stream().filter(m -> m.did.equals(did) && m.folder.equals(folder))
                .sorted(Comparator.comparing((Message m) -> m.date).reversed().thenComparing(m -> -m.mid))
                .collect(Collectors.toList());
    }

    /** A message in one of the account's mailboxes, or null. */
    Message message(Account a, String mid) {
        return messages.stream().filter(m -> String.valueOf(m.mid).equals(mid.trim()) && a.numbers.contains(m.did))
                .findFirst().orElse(null);
    }

    public Message add(String did, String folder, String from, String to, String subject) {
        Message m = new Message(nextId());
        m.did = did;
        m.folder = folder;
        m.from = from;
        m.to = to;
        m.subject = subject;
        messages.add(m);
        return m;
    }

    /** A fax arrives in the mailbox's Inbox; the account's handsets get a push about it. */
    public synchronized Message receive(String did, String from, int count) {
        Message m = add(did, INBOX, from, did, "Fax from " + from);
        String date = m.date.format(SEED_DATE);
        for (int p = 1; p <= count; p++) m.pages.add(Pages.fax(m.mid, p, count, m.from, m.to, m.subject, date));
        for (String token : account(did).handsets) {
            Map<String, String> push = new LinkedHashMap<>();
            push.put("token", token);
            push.put("body", "Fax message for " + did + " from " + from + " pages: " + count);
            pushes.add(push);
        }
        return m;
    }

    // ------------------------------------------------------------------ inventory, tables, outbox

    /** The inventory number with these digits (a country code in front allowed), or null. */
    Num num(String number, boolean free) {
        String digits = number.replaceAll("\\D", "");
        return inventory.stream().filter(n -> n.free == free && !digits.isEmpty()
                && (digits.equals(n.number) || digits.endsWith(n.number) && digits.length() - n.number.length() <= 3))
                .findFirst().orElse(null);
    }

    boolean taken(Num n) {
        return account(n.number) != null;
    }

    List<String[]> rows(String kind) {
        return rows.getOrDefault(kind, List.of());
    }

    String[] row(String kind, String key) {
        return rows(kind).stream().filter(r -> r[1].equalsIgnoreCase(key)).findFirst().orElse(null);
    }

    void mail(String to, String subject, String body) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("to", to);
        m.put("subject", subject);
        m.put("body", body);
        outbox.add(m);
    }
}
