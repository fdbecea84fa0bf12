/*
 * Stand-in for the app's backend, part 2: the backend's data and the work behind every /api/... call.
 * In-memory state seeded from seed.json (users, linked Facebook/Google accounts, car makers and models,
 * products, news, mechanics, vouchers, places, bookings); one Store per BackendServer.start().
 * Field names and nesting follow what the app's callers read.
 */
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Store {
    static final String AUTH_ERROR = "Invalid authorization";
    static final String DATE_TIME = "dd-MM-yyyy HH:mm";
    static final String ISO = "yyyy-MM-dd'T'HH:mm:ss";

    static class User {
        int id;
        String username, email, password, name, phone, photo;
        boolean phoneVerified;
        Set<Integer> favourites = new LinkedHashSet<>();
        JSONObject membership;
    }

    static class Vehicle {
        int id, userId, modelId;
        String maker, model, plate, remarks, year;
    }

    static class Booking {
        int id, userId, packageId, mechanicId, requestedMechanicId, status, rating, feedbackStatus;
        double lat, lng, estFare, discount;
        String location, date, remarks, voucher, plate, connectionId, feedback = "";
        Date when;
        JSONArray items = new JSONArray();
    }

    static class Order {
        String number, voucher;
        int userId, productId, vehicleId;
        double total, discount;
        boolean paid;
    }

    static class Mechanic {
        JSONObject data;
        List<Integer> ratings = new ArrayList<>();
        List<String> feedbacks = new ArrayList<>();
    }

    private final BackendServer server;
    private final JSONObject seed;
    String base;
    int androidVersion;
    boolean gatewayPaid;

    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<String, Integer> facebook = new HashMap<>();
    private final Map<String, Integer> googleUsers = new HashMap<>();
    private final Map<String, String> googleAccounts = new HashMap<>();
    private final Map<String, String> pins = new HashMap<>();
    private final List<Vehicle> vehicles = new ArrayList<>();
    private final Map<Integer, Booking> bookings = new LinkedHashMap<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final Map<Integer, Mechanic> mechanics = new LinkedHashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final Random random = new Random();
    private int nextVehicleId = 1, nextBookingId = 1001, nextOrder = 1, nextUpload = 1;

    Store(BackendServer server, JSONObject seed, String base) throws JSONException {
        this.server = server;
        this.seed = seed;
        this.base = base;
        androidVersion = seed.getInt("android_version");
        for (JSONObject o : list(seed, "users")) {
            User u = new User();
            u.id = o.getInt("userId");
            u.username = o.getString("username");
            u.email = o.getString("email");
            u.password = o.getString("password");
            u.name = o.getString("name");
            u.phone = o.optString("phone");
            u.phoneVerified = !u.phone.isEmpty();
            u.photo = o.optString("photo").isEmpty() ? "" : o.getString("photo") + ".png";
            users.put(u.id, u);
        }
        for (JSONObject o : list(seed, "facebook")) facebook.put(o.getString("token"), o.getInt("userId"));
        for (JSONObject o : list(seed, "google")) {
            googleUsers.put(o.getString("token"), o.getInt("userId"));
            googleAccounts.put(o.getString("account").toLowerCase(Locale.US), o.getString("token"));
        }
        for (JSONObject o : list(seed, "favourites")) users.get(o.getInt("userId")).favourites.add(o.getInt("driverId"));
        for (JSONObject o : list(seed, "mechanics")) {
            Mechanic m = new Mechanic();
            m.data = o;
            JSONArray r = o.getJSONArray("ratings");
            for (int i = 0; i < r.length(); i++) m.ratings.add(r.getInt(i));
            JSONArray f = o.getJSONArray("feedbacks");
            for (int i = 0; i < f.length(); i++) m.feedbacks.add(f.getString(i));
            mechanics.put(o.getInt("driverId"), m);
        }
        for (JSONObject o : list(seed, "vehicles")) {
            JSONObject model = byId("models", "id", o.getInt("Car_Model_ID"));
            vehicles.add(newVehicle(o.getInt("userId"), model, o.getString("Car_Plate"), o.optString("Remarks"), o.optString("Car_ManufactureYear")));
        }
        for (JSONObject o : list(seed, "bookings")) {
            Booking b = new Booking();
            b.id = nextBookingId++;
            b.userId = o.getInt("userId");
            b.location = o.getString("servicelocation");
            b.lat = o.getDouble("servicelocation_lat");
            b.lng = o.getDouble("servicelocation_lng");
            b.date = o.getString("date");
            b.when = parse(DATE_TIME, b.date);
            b.remarks = o.optString("rmk");
            b.voucher = o.optString("voucher");
            b.packageId = o.getInt("package_id");
            b.estFare = o.getDouble("est_fare");
            b.plate = o.getString("client_carplate");
            b.mechanicId = o.optInt("mechanicId");
            b.status = o.getInt("status");
            b.rating = o.optInt("rating");
            b.feedback = o.optString("feedback");
            b.feedbackStatus = b.rating > 0 ? 1 : 0;
            b.connectionId = "Pre-Book";
            JSONObject v = voucher(b.voucher);
            if (v != null) b.discount = discountOf(v, byId("products", "Id", b.packageId).getDouble("product_price"));
            bookings.put(b.id, b);
        }
    }

    // ---- entry point for /api/... (null = no such route) ----

    synchronized JSONObject api(String path, String token, JSONObject in) throws JSONException {
        switch (path) {
            case "/api/login": return login(in);
            case "/api//loginwithfacebook": return tokenLogin(facebook.get(in.optString("accesstoken")), in, "This Facebook account is not linked to any user");
            case "/api/loginwithgoogle": return tokenLogin(googleUsers.get(in.optString("accesstoken")), in, "This Google account is not linked to any user");
            case "/api//systeminfo": return new JSONObject().put("android_version", androidVersion);
        }
        Integer userId = token == null ? null : tokens.get(token);
        if (userId == null) return err(AUTH_ERROR);
        User u = users.get(userId);
        switch (path) {
            case "/api/getservicerecords": return records(u);
            case "/api/updatemechanicrating": return rate(u, in);
            case "/api/activate": return activate(u, in);
            case "/api//resend": return resend(in);
            case "/api/who": return ok().put("result", userJson(u));
            case "/api/profile": return ok().put("result", userJson(u).put("membership", membership(u)));
            case "/api/update": return update(u, in);
            case "/api/news/list": return newsList(in);
            case "/api/uservehicle/list": return vehicleList(u);
            case "/api/uservehicle/add": return addVehicle(u, in);
            case "/api/uservehicle/delete": return deleteVehicle(u, in);
            case "/api//carmanufacturer/list": return makers();
            case "/api/products": return products(in);
            case "/api/Voucher/apply": return applyVoucher(in);
            case "/api/bookings": return book(u, in);
            case "/api/getnearbydrivers": return nearby(u, in);
            case "/api/alldrivers": return allDrivers(u);
            case "/api/order/add": return addOrder(u, in);
            case "/api/payment": return payment(u, in);
        }
        String id;
        if ((id = match(path, "/api/news/([^/]+)")) != null) return news(num(id));
        if ((id = match(path, "/api/carmodel/list/([^/]+)")) != null) return models(num(id));
        if ((id = match(path, "/api/products/([^/]+)/list")) != null) return subProducts(num(id));
        if ((id = match(path, "/api/bookings/([^/]+)")) != null) return booking(u, num(id));
        if ((id = match(path, "/api/booking/([^/]+)/items/add")) != null) return addItems(u, num(id), in);
        if ((id = match(path, "/api/cancelBooking/([^/]+)")) != null) return cancel(u, num(id));
        if ((id = match(path, "/api/getdriverprofile/([^/]+)")) != null) return driverProfile(u, num(id));
        if ((id = match(path, "/api//SetUserPreferredDriver/([^/]+)")) != null) return favourite(u, num(id));
        return null;
    }

    // ---- logins and profile ----

    private JSONObject login(JSONObject in) throws JSONException {
        String name = in.optString("username").trim();
        String password = in.optString("password");
        for (User u : users.values()) {
            if ((u.email.equalsIgnoreCase(name) || u.username.equalsIgnoreCase(name)) && u.password.equals(password)) {
                return session(u, in);
            }
        }
        return err("Invalid e-mail or password");
    }

    private JSONObject tokenLogin(Integer userId, JSONObject in, String error) throws JSONException {
        return userId == null ? err(error) : session(users.get(userId), in);
    }

    private JSONObject session(User u, JSONObject in) throws JSONException {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, u.id);
        JSONObject result = new JSONObject().put("userId", u.id).put("username", u.username).put("email", u.email)
                .put("name", u.name).put("phone", u.phone).put("status", 1).put("deviceId", in.optString("deviceId"));
        return ok().put("token", token).put("result", result);
    }

    private JSONObject userJson(User u) throws JSONException {
        return new JSONObject().put("userId", u.id).put("username", u.username).put("email", u.email)
                .put("phone", u.phone).put("name", u.name).put("photo_url", u.photo.isEmpty() ? "" : img(u.photo));
    }

    private JSONArray membership(User u) throws JSONException {
        JSONArray arr = new JSONArray();
        if (u.membership != null) arr.put(u.membership);
        return arr;
    }

    private JSONObject update(User u, JSONObject in) throws JSONException {
        String email = in.optString("email").trim();
        String name = in.optString("name").trim();
        String phone = in.optString("phone").trim();
        if (email.isEmpty()) return err("Please enter your e-mail address");
        if (name.isEmpty()) return err("Please enter your name");
        for (User other : users.values()) {
            if (other != u && other.email.equalsIgnoreCase(email)) return err("This e-mail address is already in use");
        }
        String image = in.optString("image");
        if (!image.isEmpty()) {
            byte[] bytes;
            try {
                bytes = Base64.getMimeDecoder().decode(image);
            } catch (IllegalArgumentException e) {
                return err("Invalid image");
            }
            String file = in.optString("image_filename").toLowerCase(Locale.US);
            String ext = file.endsWith(".jpg") || file.endsWith(".jpeg") ? ".jpg" : ".png";
            u.photo = "upload-" + u.id + "-" + (nextUpload++) + ext;
            uploads.put(u.photo, bytes);
        }
        u.email = email;
        u.name = name;
        boolean verify = !phone.isEmpty() && !(phone.equals(u.phone) && u.phoneVerified);
        if (!phone.equals(u.phone)) {
            u.phone = phone;
            u.phoneVerified = false;
        }
        if (verify) issuePin(phone);
        return ok().put("verify_phone", verify);
    }

    private JSONObject activate(User u, JSONObject in) throws JSONException {
        String phone = in.optString("phone").trim();
        String pin = in.optString("pin").trim();
        String expected = pins.get(phone);
        if (expected == null || !expected.equals(pin)) return err("Invalid PIN").put("verify_phone", true);
        pins.remove(phone);
        u.phone = phone;
        u.phoneVerified = true;
        return ok().put("verify_phone", false);
    }

    private JSONObject resend(JSONObject in) throws JSONException {
        String phone = in.optString("phone").trim();
        if (phone.isEmpty()) return err("Phone number is required");
        issuePin(phone);
        return ok();
    }

    private void issuePin(String phone) {
        pins.put(phone, String.format(Locale.US, "%04d", random.nextInt(10000)));
    }

    synchronized String pinFor(String phone) {
        return pins.get(phone);
    }

    /**
     * Unlike Google's sign-in, no credentials are checked: the token is looked up in the seed's
     * fixed account-to-token table, with the account name lower-cased so case does not matter, and
     * an account not in the seed gives null.
     */
    synchronized String googleToken(String account) {
        return account == null ? null : googleAccounts.get(account.toLowerCase(Locale.US));
    }

    // ---- catalogue: news, makers, models, products ----

    private JSONObject newsJson(JSONObject n) throws JSONException {
        return new JSONObject().put("newsid", n.getInt("newsid")).put("newstitle", n.getString("newstitle"))
                .put("newscontent", n.getString("newscontent")).put("status", n.getInt("status"))
                .put("statusstr", n.getString("statusstr")).put("created_date", n.getString("created_date"))
                .put("published_date", n.getString("published_date")).put("newsphoto", img(n.getString("photo") + ".png"))
                .put("created_datestr", n.getString("created_date"));
    }

    private JSONObject newsList(JSONObject in) throws JSONException {
        List<JSONObject> all = new ArrayList<>();
        for (JSONObject n : list(seed, "news")) if (n.getInt("status") == 1) all.add(n);
        all.sort((a, b) -> b.optString("published_date").compareTo(a.optString("published_date")));
        int length = in.optInt("displaylength", 0);
        int page = Math.max(1, in.optInt("page", 1));
        int from = length > 0 ? (page - 1) * length : 0;
        int to = length > 0 ? Math.min(all.size(), from + length) : all.size();
        JSONArray result = new JSONArray();
        for (int i = from; i < to; i++) result.put(newsJson(all.get(i)));
        return ok().put("result", result);
    }

    synchronized void unpublishNews() throws JSONException {
        for (JSONObject n : list(seed, "news")) n.put("status", 0);
    }

    private JSONObject news(int id) throws JSONException {
        JSONObject n = byId("news", "newsid", id);
        return n == null ? err("News not found") : ok().put("result", newsJson(n));
    }

    private JSONObject makers() throws JSONException {
        JSONArray result = new JSONArray();
        for (JSONObject m : list(seed, "makers")) {
            result.put(new JSONObject().put("id", m.getInt("id")).put("name", m.getString("name"))
                    .put("image_path", img(m.getString("logo") + ".png")).put("flag_featured", m.getBoolean("featured")));
        }
        return ok().put("result", result);
    }

    private JSONObject models(int makerId) throws JSONException {
        JSONArray result = new JSONArray();
        for (JSONObject m : list(seed, "models")) {
            if (m.getInt("makerId") != makerId) continue;
            result.put(new JSONObject().put("id", m.getInt("id")).put("name", m.getString("name")).put("type", m.getString("type"))
                    .put("carmake_id", m.getInt("makerId")).put("image_path", img(m.getString("logo") + ".png")));
        }
        return ok().put("result", result);
    }

    private JSONObject products(JSONObject in) throws JSONException {
        int category = in.optInt("categoryid");
        int carModel = in.optInt("carmodelid", 0);
        JSONArray result = new JSONArray();
        for (JSONObject p : list(seed, "products")) {
            if (p.getInt("categoryid") != category) continue;
            JSONArray models = p.optJSONArray("carmodels");
            if (models != null && carModel > 0 && !contains(models, carModel)) continue;
            result.put(new JSONObject().put("product_category", p.getString("product_category"))
                    .put("product_subcategory", p.getString("product_subcategory"))
                    .put("product_price_type", p.getString("product_price_type"))
                    .put("image_path", img(p.getString("image") + ".png")).put("Id", p.getInt("Id"))
                    .put("product_name", p.getString("product_name"))
                    .put("product_description", p.getString("product_description"))
                    .put("product_price", p.getDouble("product_price")));
        }
        return ok().put("result", result);
    }

    private JSONObject subProducts(int packageId) throws JSONException {
        JSONObject p = byId("products", "Id", packageId);
        if (p == null) return err("Package not found");
        JSONArray result = new JSONArray();
        for (JSONObject s : list(p, "subproducts")) {
            result.put(new JSONObject().put("product_level", s.getString("product_level"))
                    .put("product_name", s.getString("product_name")).put("product_description", s.getString("product_description"))
                    .put("product_id", s.getInt("product_id")).put("product_price", s.getDouble("product_price")));
        }
        return ok().put("result", result);
    }

    // ---- vouchers ----

    private JSONObject voucher(String code) throws JSONException {
        for (JSONObject v : list(seed, "vouchers")) if (v.getString("code").equalsIgnoreCase(code.trim())) return v;
        return null;
    }

    /** Why the voucher cannot be used for this package at this time, or null when it can. */
    private String voucherError(JSONObject v, int packageId, Date when) throws JSONException {
        Date start = parse(DATE_TIME, v.getString("start") + " " + v.getString("time_start"));
        Date end = parse(DATE_TIME, v.getString("end") + " " + v.getString("time_end"));
        if (when.before(start) || when.after(end)) return "This promo code is not valid for the selected date";
        JSONArray packages = v.getJSONArray("packages");
        if (packages.length() > 0 && !contains(packages, packageId)) return "This promo code is not valid for the selected package";
        return null;
    }

    /** A seed date (dd-MM-yyyy) as the API sends dates: yyyy-MM-dd, the form CommonHelper.getDateFromServerString reads. */
    private static String serverDate(String seedDate) {
        return format("yyyy-MM-dd", parse("dd-MM-yyyy", seedDate));
    }

    private double discountOf(JSONObject v, double price) throws JSONException {
        double value = v.getDouble("value");
        double d = v.getInt("discount_type") == 0 ? Math.min(value, price) : price * value / 100;
        return round(d);
    }

    private JSONObject applyVoucher(JSONObject in) throws JSONException {
        String code = in.optString("vouchercode").trim();
        if (code.isEmpty()) return err("Please enter a promo code");
        JSONObject v = voucher(code);
        if (v == null) return err("Invalid promo code");
        String date = in.optString("date").trim();
        Date when = date.isEmpty() ? new Date() : parse(DATE_TIME, date);
        if (when == null) return err("Please select a valid date and time");
        String error = voucherError(v, in.optInt("package_id"), when);
        if (error != null) return err(error);
        return ok().put("discount_type", v.getInt("discount_type")).put("voucher_discount", v.getDouble("value"))
                .put("booking_start", serverDate(v.getString("start"))).put("booking_end", serverDate(v.getString("end")))
                .put("time_start", v.getString("time_start")).put("time_end", v.getString("time_end"))
                .put("discount_message", v.getString("message"));
    }

    // ---- vehicles ----

    private Vehicle newVehicle(int userId, JSONObject model, String plate, String remarks, String year) throws JSONException {
        Vehicle v = new Vehicle();
        v.id = nextVehicleId++;
        v.userId = userId;
        v.modelId = model.getInt("id");
        v.model = model.getString("name");
        v.maker = byId("makers", "id", model.getInt("makerId")).getString("name");
        v.plate = plate;
        v.remarks = remarks;
        v.year = year;
        return v;
    }

    private JSONObject vehicleList(User u) throws JSONException {
        JSONArray result = new JSONArray();
        for (Vehicle v : vehicles) {
            if (v.userId != u.id) continue;
            result.put(new JSONObject().put("UserId", v.userId).put("UserVehicleId", v.id).put("Car_Manufacturer", v.maker)
                    .put("Car_Model", v.model).put("Car_Plate", v.plate).put("Remarks", v.remarks)
                    .put("Car_Model_ID", v.modelId).put("Car_ManufactureYear", v.year));
        }
        return ok().put("result", result);
    }

    private JSONObject addVehicle(User u, JSONObject in) throws JSONException {
        String plate = in.optString("Car_Plate").trim().toUpperCase(Locale.US);
        if (plate.isEmpty()) return err("Please enter the car plate number");
        JSONObject model = byId("models", "id", in.optInt("Car_Model_ID"));
        if (model == null) return err("Please select a car model");
        for (Vehicle v : vehicles) {
            if (v.userId == u.id && v.plate.equalsIgnoreCase(plate)) return err("This car plate is already in your list");
        }
        vehicles.add(newVehicle(u.id, model, plate, in.optString("Remarks").trim(), in.optString("Car_ManufactureYear")));
        return ok();
    }

    private JSONObject deleteVehicle(User u, JSONObject in) throws JSONException {
        int id = in.optInt("UserVehicleId");
        for (Vehicle v : vehicles) {
            if (v.id == id && v.userId == u.id) {
                vehicles.remove(v);
                return ok();
            }
        }
        return err("Vehicle not found");
    }

    // ---- bookings ----

    private static String statusStr(int status) {
        switch (status) {
            case -1: return "Cancelled";
            case 0: return "Pending";
            case 1: return "Assigned";
            case 2: return "Started";
            case 3: return "Completed";
            case 4: return "MechanicNoRespond";
            case 5: return "Pending Payment";
            default: return "";
        }
    }

    private static String driverStatusStr(int status) {
        switch (status) {
            case 1: return "Mechanic is on the way";
            case 2: return "Service in progress";
            case 5: return "Awaiting payment";
            default: return "";
        }
    }

    private JSONObject bookingJson(Booking b) throws JSONException {
        JSONObject pkg = byId("products", "Id", b.packageId);
        double packagePrice = pkg.getDouble("product_price");
        double discounted = round(Math.max(0, packagePrice - b.discount));
        double price = b.estFare > 0 ? round(b.estFare) : discounted;
        Mechanic m = mechanics.get(b.mechanicId);
        User u = users.get(b.userId);
        int driverRating = b.feedbackStatus == 1 ? b.rating : (m != null && b.status >= 0 && b.status <= 2 ? rating(m) : 0);
        return new JSONObject().put("bookingId", b.id).put("booking_status", b.status).put("booking_statusstr", statusStr(b.status))
                .put("booking_datetime", format(ISO, b.when)).put("booking_datetimestr", b.date)
                .put("driver_rating", driverRating).put("client_name", u.name).put("client_phone", u.phone)
                .put("client_carplate", b.plate).put("pricestr", String.format(Locale.US, "RM %.2f", price))
                .put("package_name", pkg.getString("product_name")).put("package_price", packagePrice)
                .put("voucher", b.voucher).put("discounted_price", discounted).put("booking_price", price)
                .put("assigned_driverId", b.mechanicId)
                .put("driver_name", m == null ? "" : m.data.getString("name"))
                .put("driver_phoneno", m == null ? "" : m.data.getString("phone"))
                .put("photo_url", m == null || m.data.getString("photo").isEmpty() ? "" : img(m.data.getString("photo") + ".png"))
                .put("ic", m == null ? "" : m.data.getString("ic"))
                .put("feedbackstatus", b.feedbackStatus).put("feedback", b.feedback)
                .put("driverstatusstr", driverStatusStr(b.status)).put("driverassignedstatus", m == null ? 0 : 1)
                .put("date", b.date).put("from", b.location).put("frompx", b.lat).put("frompy", b.lng)
                .put("remarks", b.remarks);
    }

    private JSONObject records(User u) throws JSONException {
        List<Booking> mine = new ArrayList<>();
        for (Booking b : bookings.values()) if (b.userId == u.id) mine.add(b);
        mine.sort((a, b) -> b.id - a.id);
        JSONArray result = new JSONArray();
        for (Booking b : mine) result.put(bookingJson(b));
        return ok().put("result", result);
    }

    private Booking own(User u, int id) {
        Booking b = bookings.get(id);
        return b != null && b.userId == u.id ? b : null;
    }

    private JSONObject booking(User u, int id) throws JSONException {
        Booking b = own(u, id);
        return b == null ? err("Booking not found") : ok().put("result", bookingJson(b));
    }

    private JSONObject book(User u, JSONObject in) throws JSONException {
        String plate = in.optString("client_carplate").trim();
        if (plate.isEmpty()) return err("Please select a vehicle");
        JSONObject pkg = byId("products", "Id", in.optInt("package_id"));
        if (pkg == null) return err("Please select a service package");
        Date when = parse(DATE_TIME, in.optString("date").trim());
        if (when == null) return err("Please select a valid date and time");
        String code = in.optString("voucher").trim();
        double discount = 0;
        if (!code.isEmpty()) {
            JSONObject v = voucher(code);
            if (v == null) return err("Invalid promo code");
            String error = voucherError(v, pkg.getInt("Id"), when);
            if (error != null) return err(error);
            discount = discountOf(v, pkg.getDouble("product_price"));
        }
        int mechanicId = in.optInt("Mechanic_Id");
        if (mechanicId > 0 && !mechanics.containsKey(mechanicId)) return err("Mechanic not found");
        Booking b = new Booking();
        b.id = nextBookingId++;
        b.userId = u.id;
        b.lat = in.optDouble("servicelocation_lat", 0);
        b.lng = in.optDouble("servicelocation_lng", 0);
        b.location = in.optString("servicelocation");
        b.date = in.optString("date").trim();
        b.when = when;
        b.remarks = in.optString("rmk");
        b.voucher = code;
        b.discount = discount;
        b.packageId = pkg.getInt("Id");
        b.estFare = in.optDouble("est_fare", 0);
        b.requestedMechanicId = mechanicId;
        b.connectionId = in.optString("connectionid");
        b.plate = plate;
        bookings.put(b.id, b);
        return ok().put("booking_id", b.id).put("result", bookingJson(b));
    }

    /** A booking made for the user with this e-mail as the app's booking call would make it (test hook). */
    synchronized int bookForTest(String email, JSONObject in) throws JSONException {
        for (User u : users.values()) if (u.email.equalsIgnoreCase(email)) return book(u, in).getInt("booking_id");
        throw new IllegalArgumentException("Unknown user " + email);
    }

    private JSONObject addItems(User u, int id, JSONObject in) throws JSONException {
        Booking b = own(u, id);
        if (b == null) return err("Booking not found");
        JSONArray items = in.optJSONArray("items");
        if (items != null) for (int i = 0; i < items.length(); i++) b.items.put(items.getJSONObject(i));
        return ok().put("result", new JSONObject().put("booking_id", b.id).put("items", b.items.length()));
    }

    private JSONObject cancel(User u, int id) throws JSONException {
        Booking b = own(u, id);
        if (b == null) return err("Booking not found");
        if (b.status != 0 && b.status != 1 && b.status != 4) return err("This booking can no longer be cancelled");
        b.status = -1;
        server.push(b.connectionId, b.status);
        return ok();
    }

    private JSONObject rate(User u, JSONObject in) throws JSONException {
        Booking b = own(u, in.optInt("bookingid"));
        if (b == null) return err("Booking not found");
        if (b.status != 3 && b.status != 5) return err("Only completed bookings can be rated");
        if (b.feedbackStatus == 1) return err("Rating already submitted");
        Mechanic m = mechanics.get(b.mechanicId);
        if (m == null) return err("No mechanic was assigned to this booking");
        int stars = (int) Math.round(in.optDouble("rating", 0));
        if (stars < 1 || stars > 5) return err("Please rate the mechanic from 1 to 5 stars");
        b.rating = stars;
        b.feedback = in.optString("feedbacks").trim();
        b.feedbackStatus = 1;
        m.ratings.add(stars);
        if (!b.feedback.isEmpty()) m.feedbacks.add(0, b.feedback);
        return ok();
    }

    /** Plays the mechanics' side: moves a booking to a status, assigns a mechanic, pushes BookingResponse. */
    synchronized JSONObject dispatch(int bookingId, String status, Integer mechanicId) throws JSONException {
        Booking b = bookings.get(bookingId);
        if (b == null) throw new IllegalArgumentException("Unknown booking " + bookingId);
        Integer code = STATUS_CODES.get(status == null ? "" : status.toLowerCase(Locale.US).replace(" ", "").replace("_", ""));
        if (code == null) throw new IllegalArgumentException("Unknown status " + status);
        if (mechanicId != null && !mechanics.containsKey(mechanicId)) throw new IllegalArgumentException("Unknown mechanic " + mechanicId);
        if (mechanicId != null) {
            b.mechanicId = mechanicId;
        } else if (b.mechanicId == 0 && (code == 1 || code == 2 || code == 3 || code == 5)) {
            b.mechanicId = b.requestedMechanicId > 0 ? b.requestedMechanicId : nearest(b.lat, b.lng);
        }
        b.status = code;
        server.push(b.connectionId, code);
        return bookingJson(b);
    }

    /** For tests: a pending booking for the user with this e-mail, posted as the wizard posts one (the user's first car, Basic Service, tomorrow 10:00). */
    synchronized int createBooking(String email) throws JSONException {
        for (User u : users.values()) {
            if (!u.email.equalsIgnoreCase(email)) continue;
            String plate = "";
            for (Vehicle v : vehicles) if (v.userId == u.id && plate.isEmpty()) plate = v.plate;
            Calendar tomorrow = Calendar.getInstance();
            tomorrow.add(Calendar.DAY_OF_MONTH, 1);
            tomorrow.set(Calendar.HOUR_OF_DAY, 10);
            tomorrow.set(Calendar.MINUTE, 0);
            JSONObject in = new JSONObject().put("client_carplate", plate).put("package_id", 11)
                    .put("date", format(DATE_TIME, tomorrow.getTime())).put("servicelocation", "Jalan Telawi, Bangsar Baru, 59100 Kuala Lumpur, Malaysia")
                    .put("servicelocation_lat", 3.13).put("servicelocation_lng", 101.671).put("connectionid", "Pre-Book");
            return book(u, in).getInt("booking_id");
        }
        throw new IllegalArgumentException("Unknown user " + email);
    }

    private static final Map<String, Integer> STATUS_CODES = new HashMap<>();
    static {
        STATUS_CODES.put("cancelled", -1);
        STATUS_CODES.put("canceled", -1);
        STATUS_CODES.put("pending", 0);
        STATUS_CODES.put("assigned", 1);
        STATUS_CODES.put("started", 2);
        STATUS_CODES.put("completed", 3);
        STATUS_CODES.put("noresponse", 4);
        STATUS_CODES.put("mechanicnorespond", 4);
        STATUS_CODES.put("pendingpayment", 5);
    }

    // ---- mechanics ----

    private static int rating(Mechanic m) {
        if (m.ratings.isEmpty()) return 0;
        double sum = 0;
        for (int r : m.ratings) sum += r;
        return (int) Math.round(sum / m.ratings.size());
    }

    private int activeBooking(int mechanicId) {
        for (Booking b : bookings.values()) if (b.mechanicId == mechanicId && (b.status == 1 || b.status == 2)) return b.id;
        return 0;
    }

    private int nearest(double lat, double lng) throws JSONException {
        int best = 0;
        double bestKm = Double.MAX_VALUE;
        for (Mechanic m : mechanics.values()) {
            double km = km(lat, lng, m.data.getDouble("lat"), m.data.getDouble("lng"));
            if (km < bestKm) {
                bestKm = km;
                best = m.data.getInt("driverId");
            }
        }
        return best;
    }

    /** Distance from the user's latest booking place, 0 when the user has no bookings. */
    private double distanceFromUser(User u, Mechanic m) throws JSONException {
        Booking last = null;
        for (Booking b : bookings.values()) if (b.userId == u.id && (last == null || b.id > last.id)) last = b;
        return last == null ? 0 : round(km(last.lat, last.lng, m.data.getDouble("lat"), m.data.getDouble("lng")));
    }

    private JSONObject nearby(User u, JSONObject in) throws JSONException {
        double lat = in.optDouble("lat", 0), lng = in.optDouble("lng", 0);
        List<Mechanic> near = new ArrayList<>();
        for (Mechanic m : mechanics.values()) {
            if (km(lat, lng, m.data.getDouble("lat"), m.data.getDouble("lng")) <= 30) near.add(m);
        }
        near.sort((a, b) -> Double.compare(kmTo(a, lat, lng), kmTo(b, lat, lng)));
        JSONArray result = new JSONArray();
        for (Mechanic m : near) {
            int id = m.data.getInt("driverId");
            String status = activeBooking(id) != 0 ? "red" : u.favourites.contains(id) ? "blue" : "green";
            result.put(new JSONObject().put("lat", m.data.getDouble("lat")).put("lng", m.data.getDouble("lng"))
                    .put("mechanicid", id).put("name", m.data.getString("name"))
                    .put("distance", round(kmTo(m, lat, lng))).put("nearbystatus", status));
        }
        return ok().put("result", result);
    }

    private JSONObject allDrivers(User u) throws JSONException {
        JSONArray result = new JSONArray();
        for (Mechanic m : mechanics.values()) {
            JSONObject d = m.data;
            result.put(new JSONObject().put("driverId", d.getInt("driverId")).put("name", d.getString("name"))
                    .put("ic", d.getString("ic")).put("gender", d.getInt("gender")).put("car_Plate", d.getString("car_Plate"))
                    .put("photo_url", d.getString("photo").isEmpty() ? "" : img(d.getString("photo") + ".png")).put("car_Type", d.getInt("car_Type"))
                    .put("distance", distanceFromUser(u, m)).put("currentDriverBookingDriverId", activeBooking(d.getInt("driverId"))));
        }
        return ok().put("result", result);
    }

    private JSONObject driverProfile(User u, int id) throws JSONException {
        Mechanic m = mechanics.get(id);
        if (m == null) return err("Mechanic not found");
        JSONObject d = m.data;
        return ok().put("result", new JSONObject().put("driverId", id).put("name", d.getString("name"))
                .put("ic", d.getString("ic")).put("photo_url", d.getString("photo").isEmpty() ? "" : img(d.getString("photo") + ".png"))
                .put("distance", distanceFromUser(u, m)).put("currentDriverBookingDriverId", activeBooking(id))
                .put("phone", d.getString("phone")).put("UserRating", rating(m))
                .put("description", d.getString("description")).put("Feedbacks_list", new JSONArray(m.feedbacks)));
    }

    private JSONObject favourite(User u, int id) throws JSONException {
        if (!mechanics.containsKey(id)) return err("Mechanic not found");
        u.favourites.add(id);
        return ok();
    }

    // ---- membership orders and the payment gateway ----

    private JSONObject addOrder(User u, JSONObject in) throws JSONException {
        JSONObject product = byId("products", "Id", in.optInt("product_id"));
        if (product == null || !"membership".equals(product.getString("product_subcategory"))) return err("Please select a membership");
        int vehicleId = in.optInt("uservehicle_id");
        boolean ownsVehicle = false;
        for (Vehicle v : vehicles) if (v.id == vehicleId && v.userId == u.id) ownsVehicle = true;
        if (!ownsVehicle) return err("Please select a vehicle");
        String code = in.optString("voucher_code").trim();
        double price = product.getDouble("product_price");
        double discount = 0;
        if (!code.isEmpty()) {
            JSONObject v = voucher(code);
            if (v == null) return err("Invalid promo code");
            String error = voucherError(v, product.getInt("Id"), new Date());
            if (error != null) return err(error);
            discount = discountOf(v, price);
        }
        if (Math.abs(in.optDouble("discount_amount", 0) - discount) >= 0.005) return err("The discount does not match the promo code");
        Order o = new Order();
        o.number = String.format(Locale.US, "ORD%06d", nextOrder++);
        o.userId = u.id;
        o.productId = product.getInt("Id");
        o.vehicleId = vehicleId;
        o.total = price;
        o.discount = discount;
        o.voucher = code;
        orders.put(o.number, o);
        return ok().put("order_number", o.number).put("total_amount", price).put("discount_amount", discount)
                .put("amount_payable", round(price - discount));
    }

    private JSONObject payment(User u, JSONObject in) throws JSONException {
        Order o = orders.get(in.optString("order_number"));
        if (o == null || o.userId != u.id) return err("Order not found");
        if (o.paid) return err("This order has already been paid");
        return ok().put("url", base + "/gateway/pay?order=" + o.number);
    }

    /** The gateway page's verdict: the result path to redirect to, or null for an unknown order. */
    synchronized String gateway(String number) throws JSONException {
        Order o = number == null ? null : orders.get(number);
        if (o == null) return null;
        if (!gatewayPaid) return "/gateway/Fail";
        if (!o.paid) {
            o.paid = true;
            JSONObject product = byId("products", "Id", o.productId);
            Calendar c = Calendar.getInstance();
            String start = format("dd/MM/yyyy", c.getTime());
            c.add(Calendar.MONTH, product.getInt("duration_months"));
            users.get(o.userId).membership = new JSONObject().put("ClassTypeId", product.getInt("class_type_id"))
                    .put("start_date", start).put("end_date", format("dd/MM/yyyy", c.getTime()));
        }
        return "/gateway/Success";
    }

    // ---- geocoder and uploads ----

    synchronized String nearestAddress(double lat, double lng) throws JSONException {
        String address = null;
        double bestKm = Double.MAX_VALUE;
        for (JSONObject p : list(seed, "places")) {
            double km = km(lat, lng, p.getDouble("lat"), p.getDouble("lng"));
            if (km < bestKm) {
                bestKm = km;
                address = p.getString("address");
            }
        }
        return address;
    }

    synchronized byte[] upload(String name) {
        return uploads.get(name);
    }

    // ---- small helpers ----

    static JSONObject ok() throws JSONException {
        return new JSONObject().put("sts", "0");
    }

    /** A failure as every caller reads it: "msg", and ResponseStatus.Message (checked first by most callers). */
    static JSONObject err(String msg) {
        try {
            return new JSONObject().put("msg", msg).put("ResponseStatus", new JSONObject().put("Message", msg));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private String img(String name) {
        return base + "/img/" + name;
    }

    private static List<JSONObject> list(JSONObject o, String key) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        JSONArray arr = o.optJSONArray(key);
        if (arr != null) for (int i = 0; i < arr.length(); i++) out.add(arr.getJSONObject(i));
        return out;
    }

    private JSONObject byId(String listKey, String idKey, int id) throws JSONException {
        for (JSONObject o : list(seed, listKey)) if (o.getInt(idKey) == id) return o;
        return null;
    }

    private static boolean contains(JSONArray arr, int value) throws JSONException {
        for (int i = 0; i < arr.length(); i++) if (arr.getInt(i) == value) return true;
        return false;
    }

    private static String match(String path, String regex) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m.group(1) : null;
    }

    private static int num(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static Date parse(String pattern, String text) {
        try {
            SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
            f.setLenient(false);
            return f.parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    private static String format(String pattern, Date date) {
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    private static double round(double v) {
        return Math.round(v * 100) / 100.0;
    }

    private double kmTo(Mechanic m, double lat, double lng) {
        return km(lat, lng, m.data.optDouble("lat"), m.data.optDouble("lng"));
    }

    private static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
