// Stand-in for the booking service (its SOAP web service, and the maps directions the app asks for through a proxy):
// a small working replacement written from the app's requests.
package stub.booking;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import stub.booking.BookingStore.Booking;
import stub.booking.BookingStore.Favourite;
import stub.booking.BookingStore.Street;
import stub.booking.BookingStore.User;

/**
 * Answers the app's SOAP 1.1 operations at /BookingService.asmx, a help page at /help.html, and,
 * as an HTTP proxy, the maps.google.com directions requests (JSON and KML). State lives in memory
 * until the server stops. Run with an optional port (default 8642) from the project root.
 */
public class BookingServiceStub {

    static final String NS = "http://bookingservice.example";
    static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    static final List<String> OPERATIONS = Arrays.asList("SynchroniseStaticData", "SaveUserDetails",
            "CreateBooking", "GetBookingStatus", "GetBooking", "GetBookings", "Rebook", "CancelBooking",
            "GetFavourites", "SaveFavourite", "DeleteFavourite", "SearchLandmarks", "RegisterPushNotification",
            "UnRegisterPushNotification", "GetFareEstimatorParams", "EstimateFare");
    static final Pattern EMAIL = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,4}$", Pattern.CASE_INSENSITIVE);
    /** Minutes a booking may wait for a driver before a rebook is offered. */
    static final int REBOOK_AFTER_MINUTES = 5;

    private static HttpServer sServer;
    private static ExecutorService sExecutor;
    private static BookingStore sStore;

    /** A CcnError other than success, raised by an operation. */
    static class Fail extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    public static void main(String[] args) throws Exception {
        int port = (args.length > 0) ? Integer.parseInt(args[0]) : 8642;
        start(port);
        System.out.println("Booking service stand-in on http://localhost:" + port + "/BookingService.asmx");
        Thread.currentThread().join();
    }

    /** Starts a fresh server (stopping one already running) with empty state, on localhost. */
    public static synchronized void start(int port) throws IOException {
        stop();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        sStore = BookingStore.load(server.getAddress().getPort());
        sExecutor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "booking-service-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(sExecutor);
        server.createContext("/", BookingServiceStub::handle);
        server.start();
        sServer = server;
    }

    public static synchronized void stop() {
        if (sServer != null) {
            sServer.stop(0);
            sExecutor.shutdownNow();
            sServer = null;
        }
    }

    // ---------------------------------------------------------------- HTTP

    private static void handle(HttpExchange ex) throws IOException {
        try {
            // A proxied request carries an absolute URI; a direct one only a path and a Host header.
            URI uri = ex.getRequestURI();
            String path = (uri.getPath() == null) ? "/" : uri.getPath();
            String host = uri.getHost();
            if (host == null) {
                String header = ex.getRequestHeaders().getFirst("Host");
                host = (header == null) ? "" : header.replaceFirst(":\\d+$", "");
            }
            host = host.toLowerCase(Locale.ROOT);
            boolean local = host.isEmpty() || host.equals("localhost") || host.equals("127.0.0.1") || host.equals("[::1]");
            if (path.startsWith("/maps") && (local || host.equals("maps.google.com"))) {
                directions(ex, uri, path);
            } else if (!local) {
                reply(ex, 502, "text/plain", "This stand-in proxy answers only maps.google.com directions, not " + host);
            } else if (path.equals("/BookingService.asmx")) {
                soap(ex);
            } else if (path.equals("/help.html")) {
                reply(ex, 200, "text/html; charset=utf-8", helpPage());
            } else {
                reply(ex, 404, "text/plain", "Not found: " + path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(ex, 500, "text/plain", "Stand-in error: " + e);
        } finally {
            ex.close();
        }
    }

    private static void reply(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String helpPage() {
        StringBuilder sb = new StringBuilder("<!DOCTYPE html>\n<html><head><title>Booking help</title></head><body>\n"
                + "<h1>Booking help</h1>\n<p>" + esc(sStore.parameters.get("message_of_the_day")) + "</p>\n"
                + "<p>If you can't sign in, check the email address and password in My Details, "
                + "or call the booking line for your region:</p>\n<ul>\n");
        for (String[] r : sStore.regions) {
            if (Boolean.parseBoolean(r[4])) {
                sb.append("<li>").append(esc(r[1])).append(": ").append(esc(r[6])).append("</li>\n");
            }
        }
        return sb.append("</ul>\n</body></html>\n").toString();
    }

    // ---------------------------------------------------------------- SOAP

    private static void soap(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            reply(ex, 405, "text/plain", "POST a SOAP 1.1 request here");
            return;
        }
        Element op;
        try (InputStream in = ex.getRequestBody()) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            try {
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (Exception e) {
                // A parser without the feature still reads the app's envelopes.
            }
            Document doc = factory.newDocumentBuilder().parse(in);
            Element envelope = doc.getDocumentElement();
            Element body = ENV.equals(envelope.getNamespaceURI()) ? child(envelope, "Body") : null;
            op = (body == null) ? null : firstChild(body);
        } catch (Exception e) {
            fault(ex, "Client", "Unreadable request: " + e.getMessage());
            return;
        }
        if (op == null || !NS.equals(op.getNamespaceURI()) || !OPERATIONS.contains(op.getLocalName())) {
            fault(ex, "Client", "Unknown operation " + ((op == null) ? "" : "{" + op.getNamespaceURI() + "}" + op.getLocalName()));
            return;
        }
        String name = op.getLocalName();
        String action = ex.getRequestHeaders().getFirst("SOAPAction");
        if (action != null && !action.replace("\"", "").isEmpty() && !action.replace("\"", "").equals(NS + "/" + name)) {
            fault(ex, "Client", "SOAPAction " + action + " does not match the operation " + name);
            return;
        }

        StringBuilder fields = new StringBuilder();
        int code = 0;
        String message = "OK";
        try {
            synchronized (sStore) {
                call(name, op, fields);
            }
        } catch (Fail f) {
            fields.setLength(0);
            code = f.code;
            message = f.getMessage();
        }
        System.out.println("[booking service] " + name + " " + text(child(op, "Authentication"), "EmailAddress")
                + " -> " + code + " " + message);

        reply(ex, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"" + ENV + "\"><soap:Body><" + name + "Response xmlns=\"" + NS + "\">"
                + "<" + name + "Result><CcnError><ErrorCode>" + code + "</ErrorCode><ErrorMessage>" + esc(message)
                + "</ErrorMessage></CcnError>" + fields + "</" + name + "Result></" + name + "Response>"
                + "</soap:Body></soap:Envelope>");
    }

    private static void fault(HttpExchange ex, String code, String message) throws IOException {
        System.out.println("[booking service] fault: " + message);
        reply(ex, 500, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"" + ENV + "\"><soap:Body><soap:Fault><faultcode>soap:" + code
                + "</faultcode><faultstring>" + esc(message) + "</faultstring></soap:Fault></soap:Body></soap:Envelope>");
    }

    private static void call(String name, Element req, StringBuilder out) throws Fail {
        Element auth = child(req, "Authentication");
        LocalDateTime now = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS);
        if (name.equals("SynchroniseStaticData")) {
            synchroniseStaticData(auth, now, out);
            return;
        }
        if (name.equals("SaveUserDetails")) {
            saveUserDetails(auth, child(req, "UserDetails"));
            return;
        }
        User user = authenticate(auth);
        switch (name) {
            case "CreateBooking": {
                Booking booking = addBooking(user, required(req, "Booking"), now);
                leaf(out, "BookingID", booking.id);
                break;
            }
            case "GetBookingStatus": {
                if (child(req, "BookingID") == null) {
                    throw new Fail(-1, "GetBookingStatus needs a BookingID");
                }
                Booking booking = booking(user, req);
                booking.advance(now);
                writeStatus(out, booking, now);
                break;
            }
            case "GetBooking":
                out.append("<Bookings>");
                writeBooking(out, booking(user, req), now);
                out.append("</Bookings>");
                break;
            case "GetBookings": {
                int limit = intOf(req, "CountLimit", 0);
                List<Booking> mine = new ArrayList<Booking>();
                for (Booking b : sStore.bookings.values()) {
                    if (b.owner == user) {
                        mine.add(0, b);
                    }
                }
                out.append("<Bookings>");
                for (int i = 0; i < mine.size() && (limit <= 0 || i < limit); i++) {
                    writeBooking(out, mine.get(i), now);
                }
                out.append("</Bookings>");
                break;
            }
            case "Rebook":
                rebook(user, booking(user, req), text(req, "AgentName"), now, out);
                break;
            case "CancelBooking": {
                Booking booking = booking(user, req);
                if (booking.cancelled) {
                    throw new Fail(15, "Booking " + booking.id + " has already been cancelled");
                }
                if (booking.stage >= 2) {
                    throw new Fail(-1, "Booking " + booking.id + " can no longer be cancelled");
                }
                booking.cancelled = true;
                booking.statusTime = now;
                break;
            }
            case "GetFavourites":
                out.append("<Favourites>");
                for (Favourite f : sStore.favourites.values()) {
                    if (f.owner == user) {
                        echo(out, f.details, "item");
                    }
                }
                out.append("</Favourites>");
                break;
            case "SaveFavourite":
                leaf(out, "FavouriteID", saveFavourite(user, required(req, "Favourite")));
                break;
            case "DeleteFavourite": {
                long id = longOf(req, "FavouriteID", 0);
                Favourite f = sStore.favourites.get(id);
                if (f == null || f.owner != user) {
                    throw new Fail(-1, "Favourite " + id + " was not found");
                }
                sStore.favourites.remove(id);
                break;
            }
            case "SearchLandmarks":
                searchLandmarks(req, out);
                break;
            case "RegisterPushNotification": {
                String token = text(req, "NotificationToken");
                if (isEmpty(token)) {
                    throw new Fail(-1, "A notification token is required");
                }
                user.notificationToken = token;
                user.deviceID = text(auth, "DeviceID");
                break;
            }
            case "UnRegisterPushNotification":
                user.notificationToken = null;
                break;
            case "GetFareEstimatorParams":
                for (Map.Entry<String, String> fee : sStore.fees.entrySet()) {
                    leaf(out, fee.getKey(), fee.getValue());
                }
                break;
            case "EstimateFare":
                leaf(out, "EstimatedFare", String.format(Locale.ROOT, "%.2f", estimateFare(required(req, "Booking"), now)));
                break;
            default:
                throw new Fail(-1, "Unsupported operation " + name);
        }
    }

    // ---------------------------------------------------------------- users

    /** Empty or unknown credentials are accepted (the first sync comes before registration); a wrong password is not. */
    private static void synchroniseStaticData(Element auth, LocalDateTime now, StringBuilder out) throws Fail {
        String email = text(auth, "EmailAddress");
        String password = text(auth, "UserPassword");
        User user = isEmpty(email) ? null : sStore.users.get(email.toLowerCase(Locale.ROOT));
        if (user != null && !isEmpty(password) && !user.passwordHash.equals(hash(password))) {
            throw new Fail(12, "The password for " + email + " is incorrect");
        }

        out.append("<Parameters>");
        Map<String, String> parameters = new LinkedHashMap<String, String>(sStore.parameters);
        parameters.put("LastSync", TIME.format(now));
        for (Map.Entry<String, String> p : parameters.entrySet()) {
            out.append("<item>");
            leaf(out, "ParameterName", p.getKey());
            leaf(out, "ParameterValue", p.getValue());
            out.append("</item>");
        }
        out.append("</Parameters><Remarks>");
        for (String[] r : sStore.remarks) {
            out.append("<item>");
            leaf(out, "RemarkID", r[0]);
            leaf(out, "RemarkText", r[1]);
            out.append("</item>");
        }
        out.append("</Remarks><Landmarks>");
        for (String[] l : sStore.landmarks) {
            writeLandmark(out, l);
        }
        out.append("</Landmarks><Ranks>");
        for (String[] r : sStore.ranks) {
            out.append("<item>");
            leaf(out, "RankID", r[0]);
            leaf(out, "RankName", r[1]);
            leaf(out, "IsActive", r[6]);
            leaf(out, "RegionID", r[2]);
            leaf(out, "SuburbID", r[3]);
            leaf(out, "Latitude", r[4]);
            leaf(out, "Longitude", r[5]);
            out.append("</item>");
        }
        out.append("</Ranks><Regions>");
        for (String[] r : sStore.regions) {
            out.append("<item>");
            leaf(out, "RegionID", r[0]);
            leaf(out, "RegionName", r[1]);
            leaf(out, "Latitude", r[2]);
            leaf(out, "Longitude", r[3]);
            leaf(out, "IsActive", r[4]);
            leaf(out, "StandardFleetID", r[5]);
            leaf(out, "StandardPhoneNumber", r[6]);
            out.append("</item>");
        }
        out.append("</Regions><SuburbAlias>");
        for (String[] a : sStore.aliases) {
            out.append("<item>");
            leaf(out, "RegionID", a[0]);
            leaf(out, "SuburbID", a[1]);
            leaf(out, "SuburbName", a[2]);
            out.append("</item>");
        }
        out.append("</SuburbAlias><SuburbStreets>");
        for (Street s : sStore.streets) {
            out.append("<item>");
            leaf(out, "RegionID", s.regionID);
            leaf(out, "SuburbID", s.suburbID);
            leaf(out, "SuburbName", s.suburbName);
            leaf(out, "StreetID", s.streetID);
            leaf(out, "StreetName", s.streetName);
            out.append("</item>");
        }
        out.append("</SuburbStreets><PopularSuburbs>");
        for (String[] p : sStore.popularSuburbs) {
            out.append("<item>");
            leaf(out, "RegionID", p[0]);
            leaf(out, "SuburbID", p[1]);
            leaf(out, "SuburbName", sStore.suburbName(Integer.parseInt(p[0]), Integer.parseInt(p[1])));
            out.append("</item>");
        }
        out.append("</PopularSuburbs>");
    }

    /**
     * Registers a new email address, or updates a known one when UserDetails carries its password,
     * or Authentication (the stored details) does for a password change.
     */
    private static void saveUserDetails(Element auth, Element details) throws Fail {
        if (details == null) {
            throw new Fail(-1, "UserDetails is required");
        }
        String email = text(details, "EmailAddress");
        String password = text(details, "UserPassword");
        String phone = text(details, "PhoneNumber");
        String name = text(details, "ContactName");
        if (isEmpty(email) || !EMAIL.matcher(email).matches()) {
            throw new Fail(13, "The email address is not valid");
        }
        if (isEmpty(password)) {
            throw new Fail(16, "A password is required");
        }
        if (!isValidPhone(phone)) {
            throw new Fail(14, "The phone number is not valid");
        }
        if (isEmpty(name)) {
            throw new Fail(-1, "A contact name is required");
        }
        String key = email.toLowerCase(Locale.ROOT);
        User user = sStore.users.get(key);
        if (user == null) {
            user = new User();
            user.email = email;
            sStore.users.put(key, user);
        } else {
            String oldPassword = email.equalsIgnoreCase(text(auth, "EmailAddress")) ? text(auth, "UserPassword") : null;
            if (!user.passwordHash.equals(hash(password)) && (isEmpty(oldPassword) || !user.passwordHash.equals(hash(oldPassword)))) {
                throw new Fail(12, "The password for " + email + " is incorrect");
            }
        }
        user.passwordHash = hash(password);
        user.contactName = name;
        user.phoneNumber = phone;
        user.deviceID = text(isEmpty(text(details, "DeviceID")) ? auth : details, "DeviceID");
    }

    private static User authenticate(Element auth) throws Fail {
        String email = text(auth, "EmailAddress");
        String password = text(auth, "UserPassword");
        if (isEmpty(email)) {
            throw new Fail(13, "No user ID was sent. Please enter your details in My Details");
        }
        if (isEmpty(password)) {
            throw new Fail(16, "No password was sent. Please enter your details in My Details");
        }
        User user = sStore.users.get(email.toLowerCase(Locale.ROOT));
        if (user == null) {
            throw new Fail(17, "No account was found for " + email + ". Please register in My Details");
        }
        if (!user.passwordHash.equals(hash(password))) {
            throw new Fail(12, "The password for " + email + " is incorrect");
        }
        return user;
    }

    /** The app's rule: at least 8 characters once spaces are removed, and a whole number. */
    private static boolean isValidPhone(String phone) {
        if (phone == null) {
            return false;
        }
        String digits = phone.trim().replace(" ", "");
        try {
            Long.parseLong(digits);
            return digits.length() >= 8;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** The app's password is already a digest; it is kept only as a further SHA-256 of it. */
    private static String hash(String password) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- bookings

    private static Booking addBooking(User user, Element details, LocalDateTime now) throws Fail {
        Booking booking = new Booking();
        booking.isAsap = boolOf(details, "IsAsap", true);
        if (!booking.isAsap) {
            String time = text(details, "TimeRequired");
            if (isEmpty(time)) {
                throw new Fail(-1, "A pickup time is required for a booking in advance");
            }
            try {
                booking.timeRequired = LocalDateTime.parse(time).truncatedTo(ChronoUnit.SECONDS);
            } catch (DateTimeParseException e) {
                throw new Fail(-1, "The pickup time " + time + " is not in the form yyyy-MM-ddTHH:mm:ss");
            }
            if (booking.timeRequired.isBefore(now.minusMinutes(10))) {
                throw new Fail(-1, "The pickup time " + time + " has already passed");
            }
            set(details, "TimeRequired", TIME.format(booking.timeRequired));
        }
        Element pickup = location(details, true);
        if (pickup == null || intOf(pickup, "SuburbID", 0) == 0) {
            throw new Fail(-1, "A pickup suburb is required");
        }
        booking.pickup = position(pickup);
        booking.destination = position(location(details, false));
        booking.details = details;
        booking.owner = user;
        booking.id = ++sStore.lastBookingID;
        booking.statusTime = now;
        sStore.bookings.put(booking.id, booking);
        return booking;
    }

    /** The caller's booking named by the request's BookingID. */
    private static Booking booking(User user, Element req) throws Fail {
        long id = longOf(req, "BookingID", 0);
        Booking booking = sStore.bookings.get(id);
        if (booking == null || booking.owner != user) {
            throw new Fail(-1, "Booking " + id + " was not found");
        }
        return booking;
    }

    /**
     * A new booking copied from the old one (as soon as possible when the old time has passed). An
     * old booking still waiting for a driver is cancelled in its favour.
     */
    private static void rebook(User user, Booking old, String agent, LocalDateTime now, StringBuilder out) throws Fail {
        Element details = (Element) old.details.cloneNode(true);
        set(details, "SourceBookingID", Long.toString(old.id));
        if (!isEmpty(agent)) {
            set(details, "CreationAgent", agent);
        }
        if (!old.isAsap && old.timeRequired.isBefore(now)) {
            set(details, "IsAsap", "true");
            details.removeChild(child(details, "TimeRequired"));
        }
        Booking booking = addBooking(user, details, now);
        if (!old.cancelled && old.stage == 0) {
            old.cancelled = true;
            old.statusTime = now;
        }
        old.rebookedAs = booking.id;
        out.append("<Bookings>");
        writeBooking(out, booking, now);
        out.append("</Bookings>");
    }

    private static void writeBooking(StringBuilder out, Booking booking, LocalDateTime now) {
        out.append("<item>");
        leaf(out, "BookingID", booking.id);
        echo(out, booking.details, "Booking");
        writeStatus(out, booking, now);
        out.append("</item>");
    }

    private static void writeStatus(StringBuilder out, Booking b, LocalDateTime now) {
        String status = b.cancelled ? "Cancelled" : BookingStore.STAGES[b.stage];
        String text;
        String rebookText = null;
        if (b.cancelled) {
            text = (b.rebookedAs != 0) ? "Cancelled, rebooked as " + b.rebookedAs : "Cancelled";
            if (b.rebookedAs == 0) {
                rebookText = "This booking was cancelled. Would you like to book the same trip again?";
            }
        } else if (b.stage == 0) {
            text = b.isWaitingForTime(now) ? "Booked, Awaiting Dispatch" : "Waiting For Driver To Accept";
            if (b.rebookedAs == 0 && !b.isWaitingForTime(now) && b.statusTime.plusMinutes(REBOOK_AFTER_MINUTES).isBefore(now)) {
                rebookText = "No driver has accepted this booking yet. Would you like to refresh it?";
            }
        } else if (b.stage == 1) {
            text = "Accepted By Car # " + b.vehicleNumber();
        } else if (b.stage == 2) {
            text = "Picked Up Booked Passenger";
        } else {
            text = "Completed";
        }

        out.append("<BookingStatus>");
        leaf(out, "Status", status);
        leaf(out, "StatusText", text);
        leaf(out, "StatusTime", TIME.format(b.statusTime));
        leaf(out, "AllowRebook", rebookText != null);
        leaf(out, "RebookText", rebookText);
        leaf(out, "IsTerminated", b.isTerminated());
        double[] car = carPosition(b);
        if (car != null) {
            leaf(out, "VehicleNumber", b.vehicleNumber());
            leaf(out, "VehicleLatitude", String.format(Locale.ROOT, "%.6f", car[0]));
            leaf(out, "VehicleLongitude", String.format(Locale.ROOT, "%.6f", car[1]));
        }
        out.append("</BookingStatus>");
    }

    /**
     * Assigned: about 700 m from the pickup, in a direction taken from the booking ID. Picked up:
     * half way to the destination. Completed: at the destination. Otherwise none.
     */
    private static double[] carPosition(Booking b) {
        if (b.cancelled || b.stage == 0 || b.pickup == null) {
            return null;
        }
        double[] end = (b.destination == null) ? b.pickup : b.destination;
        if (b.stage == 1) {
            double angle = Math.toRadians((b.id * 47) % 360);
            return new double[] {b.pickup[0] + 0.0063 * Math.cos(angle),
                    b.pickup[1] + 0.0063 * Math.sin(angle) / Math.cos(Math.toRadians(b.pickup[0]))};
        }
        if (b.stage == 2) {
            return new double[] {(b.pickup[0] + end[0]) / 2, (b.pickup[1] + end[1]) / 2};
        }
        return end;
    }

    /** The last pickup (or the last other) location of a Booking or Favourite element. */
    private static Element location(Element details, boolean pickup) throws Fail {
        Element found = null;
        Element locations = child(details, "Locations");
        for (Element l = (locations == null) ? null : firstChild(locations); l != null; l = nextSibling(l)) {
            if (boolOf(l, "IsPickup", true) == pickup) {
                found = l;
            }
        }
        return found;
    }

    private static double[] position(Element location) throws Fail {
        if (location == null || intOf(location, "SuburbID", 0) == 0) {
            return null;
        }
        return sStore.position(intOf(location, "RegionID", 0), intOf(location, "SuburbID", 0), intOf(location, "StreetID", 0));
    }

    /**
     * Booking fee and flag fall plus the km rate over the straight-line distance from pickup to
     * destination; the distance charge carries the night surcharge (a percentage) from 22:00 to 06:00.
     */
    private static double estimateFare(Element details, LocalDateTime now) throws Fail {
        Element pickup = location(details, true);
        Element destination = location(details, false);
        // The fare estimator sends the destination without a region: it lies in the pickup's.
        if (pickup != null && destination != null && intOf(destination, "RegionID", 0) == 0) {
            set(destination, "RegionID", text(pickup, "RegionID"));
        }
        double[] from = position(pickup);
        double[] to = position(destination);
        if (from == null || to == null) {
            throw new Fail(-1, "A fare estimate needs a pickup and a destination suburb");
        }
        LocalDateTime when = now;
        if (!boolOf(details, "IsAsap", true) && !isEmpty(text(details, "TimeRequired"))) {
            try {
                when = LocalDateTime.parse(text(details, "TimeRequired"));
            } catch (DateTimeParseException e) {
                throw new Fail(-1, "The pickup time is not in the form yyyy-MM-ddTHH:mm:ss");
            }
        }
        double distanceCharge = BookingStore.distanceKm(from[0], from[1], to[0], to[1]) * fee("KmRate");
        if (when.getHour() >= 22 || when.getHour() < 6) {
            distanceCharge *= 1 + fee("NightSurchargeRate") / 100;
        }
        return distanceCharge + fee("BookingFee") + fee("FlagfallFee");
    }

    private static double fee(String name) {
        String value = sStore.fees.get(name);
        return (value == null) ? 0 : Double.parseDouble(value);
    }

    // ---------------------------------------------------------------- favourites and landmarks

    private static long saveFavourite(User user, Element details) throws Fail {
        if (isEmpty(text(details, "FavouriteName"))) {
            throw new Fail(-1, "A favourite needs a name");
        }
        if (location(details, true) == null) {
            throw new Fail(-1, "A favourite needs a pickup location");
        }
        long id = longOf(details, "FavouriteID", 0);
        Favourite favourite;
        if (id == 0) {
            favourite = new Favourite();
            favourite.id = ++sStore.lastFavouriteID;
            favourite.owner = user;
            sStore.favourites.put(favourite.id, favourite);
        } else {
            favourite = sStore.favourites.get(id);
            if (favourite == null || favourite.owner != user) {
                throw new Fail(-1, "Favourite " + id + " was not found");
            }
        }
        set(details, "FavouriteID", Long.toString(favourite.id));
        favourite.details = details;
        return favourite.id;
    }

    /** Case-insensitive phrase match on the landmark names of a region, by name, one page at a time. */
    private static void searchLandmarks(Element req, StringBuilder out) throws Fail {
        String region = Integer.toString(intOf(req, "RegionID", 0));
        String phrase = text(req, "SearchPhrase");
        phrase = (phrase == null) ? "" : phrase.toLowerCase(Locale.ROOT);
        int page = Math.max(1, intOf(req, "PageNumber", 1));
        int perPage = intOf(req, "LandmarksPerPage", 10);
        if (perPage <= 0) {
            perPage = 10;
        }
        List<String[]> found = new ArrayList<String[]>();
        for (String[] l : sStore.landmarks) {
            if (l[2].equals(region) && l[1].toLowerCase(Locale.ROOT).contains(phrase)) {
                found.add(l);
            }
        }
        found.sort(Comparator.comparing((String[] l) -> l[1].toLowerCase(Locale.ROOT)));
        out.append("<Landmarks>");
        for (int i = (page - 1) * perPage; i < found.size() && i < page * perPage; i++) {
            writeLandmark(out, found.get(i));
        }
        out.append("</Landmarks>");
    }

    private static void writeLandmark(StringBuilder out, String[] l) {
        out.append("<item>");
        leaf(out, "LandmarkID", l[0]);
        leaf(out, "LandmarkName", l[1]);
        leaf(out, "RegionID", l[2]);
        leaf(out, "SuburbID", l[3]);
        leaf(out, "StreetID", l[4]);
        leaf(out, "StreetNumber", l[5]);
        leaf(out, "IsPickup", l[6]);
        leaf(out, "Details", l[7]);
        leaf(out, "IsActive", true);
        out.append("</item>");
    }

    // ---------------------------------------------------------------- XML helpers

    static Element firstChild(Node parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }

    static Element nextSibling(Node node) {
        for (Node n = node.getNextSibling(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }

    /** The direct child element with that local name, or null. */
    static Element child(Element parent, String name) {
        for (Element e = (parent == null) ? null : firstChild(parent); e != null; e = nextSibling(e)) {
            if (name.equals(e.getLocalName())) {
                return e;
            }
        }
        return null;
    }

    private static Element required(Element parent, String name) throws Fail {
        Element e = child(parent, name);
        if (e == null || isNil(e)) {
            throw new Fail(-1, name + " is required");
        }
        return e;
    }

    static boolean isNil(Element e) {
        return "true".equals(e.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "nil"))
                || "true".equals(e.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "null"));
    }

    /** The trimmed text of a child element; null when it is absent or nil. */
    static String text(Element parent, String name) {
        Element e = child(parent, name);
        return (e == null || isNil(e)) ? null : e.getTextContent().trim();
    }

    static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static long longOf(Element parent, String name, long dflt) throws Fail {
        String s = text(parent, name);
        try {
            return isEmpty(s) ? dflt : Long.parseLong(s);
        } catch (NumberFormatException e) {
            throw new Fail(-1, name + " must be a whole number, not " + s);
        }
    }

    private static int intOf(Element parent, String name, int dflt) throws Fail {
        return (int) longOf(parent, name, dflt);
    }

    private static boolean boolOf(Element parent, String name, boolean dflt) {
        String s = text(parent, name);
        return isEmpty(s) ? dflt : (s.equalsIgnoreCase("true") || s.equals("1"));
    }

    /** Sets (or adds) a child element's text, clearing a nil mark. */
    private static void set(Element parent, String name, String value) {
        Element e = child(parent, name);
        if (e == null) {
            e = parent.getOwnerDocument().createElementNS(parent.getNamespaceURI(), name);
            parent.appendChild(e);
        }
        e.removeAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "nil");
        e.removeAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "null");
        e.setTextContent(value);
    }

    /** Writes an element when its value is non-empty (the app reads empty elements as "anyType{}"). */
    static void leaf(StringBuilder out, String name, Object value) {
        if (value != null && !value.toString().isEmpty()) {
            out.append('<').append(name).append('>').append(esc(value.toString())).append("</").append(name).append('>');
        }
    }

    /**
     * Writes a request element back unqualified under a new name, without attributes, and without
     * its nil or empty descendants.
     */
    static void echo(StringBuilder out, Element e, String name) {
        if (isNil(e)) {
            return;
        }
        if (firstChild(e) == null) {
            leaf(out, name, e.getTextContent().trim());
            return;
        }
        StringBuilder inner = new StringBuilder();
        for (Element c = firstChild(e); c != null; c = nextSibling(c)) {
            echo(inner, c, c.getLocalName());
        }
        if (inner.length() > 0) {
            out.append('<').append(name).append('>').append(inner).append("</").append(name).append('>');
        }
    }

    static String esc(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---------------------------------------------------------------- directions (maps.google.com through the proxy)

    private static void directions(HttpExchange ex, URI uri, String path) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        if (uri.getRawQuery() != null) {
            for (String pair : uri.getRawQuery().split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        if (path.equals("/maps/api/directions/json")) {
            // Origin and destination must be LAT,LNG; the real Directions API also accepts place
            // names, but here anything else gives INVALID_REQUEST.
            directionsJson(ex, point(query.get("origin")), point(query.get("destination")), "walking".equals(query.get("mode")));
        } else if (path.equals("/maps") && "kml".equals(query.get("output"))) {
            directionsKml(ex, point(query.get("saddr")), point(query.get("daddr")), "w".equals(query.get("dirflg")));
        } else {
            reply(ex, 404, "text/plain", "The stand-in answers only directions/json and output=kml");
        }
    }

    /** "LAT,LNG" as numbers, or null. */
    private static double[] point(String s) {
        String[] parts = (s == null) ? new String[0] : s.split(",");
        try {
            double[] p = {Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
            return (parts.length == 2 && Math.abs(p[0]) <= 90 && Math.abs(p[1]) <= 180) ? p : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** One step of a route: its points (lat, lng), length in metres and instruction. */
    private static class Step {
        List<double[]> points = new ArrayList<double[]>();
        double metres;
        String instruction;
    }

    /**
     * A route that goes north or south to the destination's latitude, then east or west to it: one
     * step per leg, each drawn with a few points.
     */
    private static List<Step> route(double[] from, double[] to) {
        // The real Directions service follows roads; this stub draws two straight legs meeting at
        // the destination's latitude and the origin's longitude, so a trip from (0,0) to (1,1)
        // heads north to (1,0), then turns right to head east.
        double[] corner = {to[0], from[1]};
        List<Step> steps = new ArrayList<Step>();
        String[][] legs = {{(to[0] >= from[0]) ? "north" : "south"}, {(to[1] >= from[1]) ? "east" : "west"}};
        double[][][] ends = {{from, corner}, {corner, to}};
        for (int leg = 0; leg < 2; leg++) {
            double[] a = ends[leg][0];
            double[] b = ends[leg][1];
            double metres = 1000 * BookingStore.distanceKm(a[0], a[1], b[0], b[1]);
            if (metres < 1) {
                continue;
            }
            Step step = new Step();
            for (int i = 0; i <= 3; i++) {
                step.points.add(new double[] {a[0] + (b[0] - a[0]) * i / 3, a[1] + (b[1] - a[1]) * i / 3});
            }
            step.metres = metres;
            if (steps.isEmpty()) {
                step.instruction = "Head <b>" + legs[leg][0] + "</b>";
            } else {
                boolean right = legs[0][0].equals("north") == legs[1][0].equals("east");
                step.instruction = "Turn <b>" + (right ? "right" : "left") + "</b> and head <b>" + legs[leg][0] + "</b>";
            }
            steps.add(step);
        }
        return steps;
    }

    private static long seconds(double metres, boolean walking) {
        // Times come from fixed speeds, not from road or traffic data as in the real service: 40
        // km/h driving (about 11.1 m/s, so 1000 m takes 90 s) and 5 km/h walking.
        return Math.round(metres / ((walking ? 5.0 : 40.0) / 3.6));
    }

    private static String durationText(long seconds) {
        long minutes = Math.max(1, Math.round(seconds / 60.0));
        String m = minutes % 60 + ((minutes % 60 == 1) ? " min" : " mins");
        if (minutes < 60) {
            return m;
        }
        return minutes / 60 + ((minutes / 60 == 1) ? " hour " : " hours ") + m;
    }

    private static String distanceText(double metres) {
        return (metres < 1000) ? Math.round(metres) + " m" : String.format(Locale.ROOT, "%.1f km", metres / 1000);
    }

    /** The nearest known street within 1.5 km, else the coordinates. */
    private static String address(double[] p) {
        // The real service gives a geocoded address; this stub names only the nearest known street
        // and suburb within 1.5 km, or else prints the coordinates.
        Street s = sStore.nearestStreet(p[0], p[1], 1.5);
        return (s == null) ? String.format(Locale.ROOT, "%.6f,%.6f", p[0], p[1]) : s.streetName + ", " + s.suburbName;
    }

    private static void directionsJson(HttpExchange ex, double[] from, double[] to, boolean walking) throws IOException {
        String type = "application/json; charset=UTF-8";
        if (from == null || to == null) {
            reply(ex, 200, type, "{\"status\":\"INVALID_REQUEST\",\"routes\":[]}");
            return;
        }
        List<Step> steps = route(from, to);
        if (steps.isEmpty()) {
            reply(ex, 200, type, "{\"status\":\"ZERO_RESULTS\",\"routes\":[]}");
            return;
        }
        String mode = walking ? "WALKING" : "DRIVING";
        double metres = 0;
        List<double[]> all = new ArrayList<double[]>();
        StringBuilder json = new StringBuilder();
        for (Step step : steps) {
            json.append((json.length() == 0) ? "" : ",").append("{\"travel_mode\":\"").append(mode)
                    .append("\",\"start_location\":").append(latLng(step.points.get(0)))
                    .append(",\"end_location\":").append(latLng(step.points.get(step.points.size() - 1)))
                    .append(",\"html_instructions\":\"").append(step.instruction).append('"')
                    .append(",\"distance\":").append(textValue(distanceText(step.metres), Math.round(step.metres)))
                    .append(",\"duration\":").append(textValue(durationText(seconds(step.metres, walking)), seconds(step.metres, walking)))
                    .append(",\"polyline\":{\"points\":\"").append(jsonEsc(encodePolyline(step.points))).append("\"}}");
            metres += step.metres;
            all.addAll(all.isEmpty() ? step.points : step.points.subList(1, step.points.size()));
        }
        // The real response also gives each route its bounds and waypoint_order, which this stub
        // leaves out.
        reply(ex, 200, type, "{\"status\":\"OK\",\"routes\":[{\"summary\":\"Stand-in route\","
                + "\"overview_polyline\":{\"points\":\"" + jsonEsc(encodePolyline(all)) + "\"},"
                + "\"legs\":[{\"distance\":" + textValue(distanceText(metres), Math.round(metres))
                + ",\"duration\":" + textValue(durationText(seconds(metres, walking)), seconds(metres, walking))
                + ",\"start_address\":\"" + jsonEsc(address(from)) + "\",\"end_address\":\"" + jsonEsc(address(to))
                + "\",\"start_location\":" + latLng(from) + ",\"end_location\":" + latLng(to)
                + ",\"steps\":[" + json + "]}],\"warnings\":[],\"copyrights\":\"Booking service stand-in\"}]}");
    }

    private static String latLng(double[] p) {
        return String.format(Locale.ROOT, "{\"lat\":%.6f,\"lng\":%.6f}", p[0], p[1]);
    }

    private static String textValue(String text, long value) {
        return "{\"text\":\"" + text + "\",\"value\":" + value + "}";
    }

    private static String jsonEsc(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /** The encoded polyline format: each coordinate ×1e5, as a delta from the previous one, in 5-bit chunks. */
    static String encodePolyline(List<double[]> points) {
        StringBuilder sb = new StringBuilder();
        long lastLat = 0;
        long lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5);
            long lng = Math.round(p[1] * 1e5);
            encodeValue(sb, lat - lastLat);
            encodeValue(sb, lng - lastLng);
            lastLat = lat;
            lastLng = lng;
        }
        return sb.toString();
    }

    private static void encodeValue(StringBuilder sb, long value) {
        long v = (value < 0) ? ~(value << 1) : (value << 1);
        while (v >= 0x20) {
            sb.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        sb.append((char) (v + 63));
    }

    private static void directionsKml(HttpExchange ex, double[] from, double[] to, boolean walking) throws IOException {
        if (from == null || to == null) {
            reply(ex, 400, "text/plain", "saddr and daddr must be LAT,LON");
            return;
        }
        List<Step> steps = route(from, to);
        StringBuilder kml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<kml xmlns=\"http://earth.google.com/kml/2.0\"><Document><name>" + esc(address(from)) + " to "
                + esc(address(to)) + "</name>\n");
        double metres = 0;
        StringBuilder line = new StringBuilder();
        for (Step step : steps) {
            double[] start = step.points.get(0);
            kml.append("<Placemark><name>").append(esc(step.instruction.replaceAll("</?b>", "")))
                    .append("</name><description>").append(esc(distanceText(step.metres) + " (about "
                            + durationText(seconds(step.metres, walking)) + ")"))
                    .append("</description><Point><coordinates>").append(lonLat(start)).append("</coordinates></Point></Placemark>\n");
            for (int i = (line.length() == 0) ? 0 : 1; i < step.points.size(); i++) {
                line.append((line.length() == 0) ? "" : " ").append(lonLat(step.points.get(i)));
            }
            metres += step.metres;
        }
        if (line.length() == 0) {
            line.append(lonLat(from)).append(' ').append(lonLat(to));
        }
        kml.append("<Placemark><name>Arrive at ").append(esc(address(to))).append("</name><description></description>"
                + "<Point><coordinates>").append(lonLat(to)).append("</coordinates></Point></Placemark>\n");
        String distance = (metres < 2000) ? String.format(Locale.ROOT, "%,dm", Math.round(metres))
                : String.format(Locale.ROOT, "%.1fkm", metres / 1000);
        kml.append("<Placemark><name>Route</name><description>Distance: ").append(distance).append(" (about ")
                .append(durationText(seconds(metres, walking))).append(")</description><GeometryCollection><LineString>"
                + "<coordinates>").append(line).append("</coordinates></LineString></GeometryCollection></Placemark>\n"
                + "</Document></kml>\n");
        reply(ex, 200, "application/vnd.google-earth.kml+xml; charset=UTF-8", kml.toString());
    }

    private static String lonLat(double[] p) {
        return String.format(Locale.ROOT, "%.6f,%.6f,0", p[1], p[0]);
    }
}
