// Stand-in for the app's backend: the API's endpoints over in-memory state loaded from /seed.json.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valrenix.afrimus.Utilities.GlobalVars;

import java.io.InputStream;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;
import java.util.Set;

class Api {
    static final int PAGE_SIZE = 5;
    static final int MAX_SMS = 100;
    private static final List<String> ANONYMOUS = Arrays.asList("users/login", "users/signup",
            "users/new_signup_confirm", "users/reset_password", "users/reset_password_confirm",
            "users/change_password", "upload_credentials");
    private static final String[] EDITABLE = {"first_name", "last_name", "username", "phone_number",
            "gender", "birthday", "location", "email", "brand_name"};

    static class Reply {
        final int code;
        final JsonObject body;

        Reply(int code, JsonObject body) {
            this.code = code;
            this.body = body;
        }
    }

    private final StubServer server;
    private final Random random = new Random();
    private final Map<Long, JsonObject> users = new LinkedHashMap<>();
    private final Map<Long, Set<Long>> following = new HashMap<>();
    final List<JsonObject> polls = new ArrayList<>();
    private final Map<Long, Map<Long, Long>> votes = new HashMap<>();
    private final Map<Long, Map<Long, Integer>> ratings = new HashMap<>();
    private final Map<Long, Set<Long>> likes = new HashMap<>();
    private final Map<Long, Set<Long>> hidden = new HashMap<>();
    private final List<JsonObject> comments = new ArrayList<>();
    private final List<JsonObject> notifications = new ArrayList<>();
    private final JsonArray sponsors;
    private final JsonArray ads;
    private final Map<String, String> resetCodes = new HashMap<>();
    private final Set<String> resetConfirmed = new HashSet<>();
    private final Map<String, JsonObject> payments = new HashMap<>();
    private long nextId = 10000;

    Api(StubServer server) {
        this.server = server;
        InputStream in = Api.class.getResourceAsStream("/seed.json");
        String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        JsonObject seed = JsonParser.parseString(text.replace("{media}", server.s3Url() + "media")).getAsJsonObject();
        for (JsonElement e : seed.getAsJsonArray("users")) {
            users.put(id(e.getAsJsonObject()), e.getAsJsonObject());
            following.put(id(e.getAsJsonObject()), new HashSet<Long>());
        }
        for (JsonElement e : seed.getAsJsonArray("follows")) {
            following.get(e.getAsJsonArray().get(0).getAsLong()).add(e.getAsJsonArray().get(1).getAsLong());
        }
        for (JsonElement e : seed.getAsJsonArray("polls")) {
            polls.add(e.getAsJsonObject());
        }
        for (JsonElement e : seed.getAsJsonArray("comments")) {
            comments.add(e.getAsJsonObject());
        }
        for (JsonElement e : seed.getAsJsonArray("notifications")) {
            notifications.add(e.getAsJsonObject());
        }
        sponsors = seed.getAsJsonArray("sponsors");
        ads = seed.getAsJsonArray("ads");
    }

    synchronized Reply handle(String method, String path, Map<String, String> query, String token, JsonObject body) {
        List<String> segments = new ArrayList<>();
        for (String part : path.split("/")) {
            if (!part.isEmpty()) {
                segments.add(part);
            }
        }
        String route = String.join("/", segments);
        JsonObject me = null;
        for (JsonObject u : users.values()) {
            if (token != null && token.equals(str(u, "auth_token"))) {
                me = u;
            }
        }
        if (ANONYMOUS.contains(route)) {
            if (me == null && !GlobalVars.DEFAULT_TOKEN.equals(token)) {
                return detail(401, "Invalid token.");
            }
            return anonymous(route, body);
        }
        if (me == null) {
            return detail(401, token == null ? "Authentication credentials were not provided." : "Invalid token.");
        }
        long meId = id(me);
        switch (route) {
            case "users/me":
                if (method.equals("PUT")) {
                    String phone = str(body, "phone_number");
                    if (phone != null && !phone.equals(str(me, "phone_number")) && userByPhone(phone) != null) {
                        return detail(400, "A user with this phone number already exists.");
                    }
                    for (String key : EDITABLE) {
                        if (body.has(key) && !body.get(key).isJsonNull()) {
                            me.add(key, body.get(key));
                        }
                    }
                }
                return success(meView(me));
            case "users/save_player_id":
                me.addProperty("player_id", str(body, "player_id"));
                return done("Player id saved.");
            case "users/upload_avatar_url": {
                if (str(body, "avatar") == null) {
                    return detail(400, "avatar is required.");
                }
                me.addProperty("avatar", str(body, "avatar"));
                me.addProperty("avatar_thumb", str(body, "avatar"));
                JsonObject images = new JsonObject();
                images.addProperty("avatar", str(me, "avatar"));
                images.addProperty("avatar_thumb", str(me, "avatar_thumb"));
                return success(images);
            }
            case "users/update_background_image": {
                if (str(body, "avatar") == null) {
                    return detail(400, "avatar is required.");
                }
                me.addProperty("background_image", str(body, "avatar"));
                JsonObject images = new JsonObject();
                images.addProperty("background_image", str(me, "background_image"));
                return success(images);
            }
            case "merchant_polls":
            case "new_search_poll": {
                String text = route.equals("new_search_poll") && str(body, "search_text") != null
                        ? str(body, "search_text").trim().toLowerCase(Locale.ROOT) : "";
                List<JsonObject> rows = new ArrayList<>();
                for (JsonObject p : polls) {
                    if (!hidden.getOrDefault(meId, Collections.<Long>emptySet()).contains(id(p))
                            && str(p, "question").toLowerCase(Locale.ROOT).contains(text)) {
                        rows.add(pollView(p, meId));
                    }
                }
                return ok(page(rows, route, query));
            }
            case "get_ad": {
                JsonObject list = new JsonObject();
                list.add("results", ads);
                return ok(list);
            }
            case "sponsors": {
                List<JsonObject> rows = new ArrayList<>();
                for (JsonElement e : sponsors) {
                    rows.add(e.getAsJsonObject());
                }
                return ok(page(rows, route, query));
            }
            case "notifications": {
                List<JsonObject> rows = new ArrayList<>();
                for (JsonObject n : notifications) {
                    if (n.get("to").getAsLong() == meId) {
                        JsonObject v = n.deepCopy();
                        v.remove("to");
                        v.add("action_user", n.has("action_user") ? userView(users.get(n.get("action_user").getAsLong()), meId) : null);
                        JsonObject poll = n.has("poll") ? findPoll(n.get("poll").getAsLong()) : null;
                        v.add("poll", poll == null ? null : pollView(poll, meId));
                        rows.add(v);
                    }
                }
                return ok(page(rows, route, query));
            }
            case "check_sms_credits": {
                JsonObject poll = findPoll(lng(body, "poll_id"));
                Long quantity = lng(body, "sms_quantity");
                JsonObject reply = new JsonObject();
                reply.addProperty("status", "success");
                reply.addProperty("results", poll != null && "sms_poll".equals(str(poll, "poll_type"))
                        && quantity != null && quantity >= 1 && quantity <= MAX_SMS);
                return ok(reply);
            }
            case "get_paidpoll_url": {
                JsonObject poll = findPoll(lng(body, "poll_id"));
                if (poll == null || !"paid_poll".equals(str(poll, "poll_type"))) {
                    return detail(400, "This is not a paid poll.");
                }
                JsonObject choice = choice(poll, lng(body, "choice_id"));
                Long quantity = lng(body, "quantity");
                if (choice == null || quantity == null || quantity < 1) {
                    return detail(400, "A valid choice and quantity are required.");
                }
                String payId = String.valueOf(nextId++);
                JsonObject payment = new JsonObject();
                payment.addProperty("question", str(poll, "question"));
                payment.addProperty("choice", str(choice, "choice_text"));
                payment.addProperty("quantity", quantity);
                payment.addProperty("amount", String.format(Locale.US, "%.2f", quantity * poll.get("price_per_sms").getAsDouble()));
                payments.put(payId, payment);
                JsonObject reply = new JsonObject();
                reply.addProperty("status", "success");
                reply.addProperty("redirect_url", server.s3Url() + "pay/" + payId + "/");
                return ok(reply);
            }
        }
        if (segments.size() >= 2 && segments.get(0).equals("users") && lng(segments.get(1)) != null) {
            JsonObject user = users.get(lng(segments.get(1)));
            if (user == null) {
                return detail(404, "Not found.");
            }
            if (segments.size() == 2) {
                return ok(userView(user, meId));
            }
            if (segments.size() == 3 && (segments.get(2).equals("follow") || segments.get(2).equals("unfollow"))) {
                if (id(user) != meId) {
                    return detail(403, "You can only change whom you follow.");
                }
                Long target = lng(body, "user_id");
                if (target == null || !users.containsKey(target)) {
                    return detail(404, "User not found.");
                }
                if (target == meId) {
                    return detail(400, "You cannot follow yourself.");
                }
                if (segments.get(2).equals("unfollow")) {
                    following.get(meId).remove(target);
                } else if (following.get(meId).add(target)) {
                    notify(target, meId, "started following you", null);
                }
                return success(userView(users.get(target), meId));
            }
        }
        if (segments.size() == 3 && segments.get(0).equals("polls") && lng(segments.get(1)) != null) {
            return pollAction(findPoll(lng(segments.get(1))), segments.get(2), me, query, body);
        }
        return detail(404, "Not found.");
    }

    private Reply anonymous(String route, JsonObject body) {
        String phone = str(body, "phone_number");
        JsonObject user = userByPhone(phone);
        switch (route) {
            case "users/login":
                if (user == null || !str(user, "pin").equals(str(body, "password"))) {
                    return detail(400, "Unable to log in with the given phone number and PIN.");
                }
                return success(meView(user));
            case "users/signup": {
                if (phone == null || str(body, "username") == null || str(body, "password") == null
                        || str(body, "password").isEmpty()) {
                    return detail(400, "phone_number, username and password are required.");
                }
                if (user != null) {
                    return detail(400, "A user with this phone number already exists.");
                }
                String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
                user = new JsonObject();
                user.addProperty("id", nextId++);
                user.addProperty("username", str(body, "username"));
                user.addProperty("first_name", "");
                user.addProperty("last_name", "");
                user.addProperty("email", "");
                user.addProperty("phone_number", phone);
                user.addProperty("pin", str(body, "password"));
                user.addProperty("gender", str(body, "gender"));
                user.addProperty("birthday", str(body, "birthday"));
                user.addProperty("location", "");
                user.addProperty("created", today);
                user.addProperty("last_seen", today);
                user.addProperty("auth_token", String.format("%040x", new BigInteger(160, random)));
                user.addProperty("unique_code", String.format("%06d", random.nextInt(1000000)));
                users.put(id(user), user);
                following.put(id(user), new HashSet<Long>());
                server.sendSms(phone, "ValreNix verification code - " + str(user, "unique_code"));
                return success(meView(user));
            }
            case "users/new_signup_confirm":
                for (JsonObject u : users.values()) {
                    if (str(body, "unique_code") != null && str(body, "unique_code").equals(str(u, "unique_code"))) {
                        u.remove("unique_code");
                        return success(meView(u));
                    }
                }
                return detail(400, "Invalid verification code.");
            case "users/reset_password": {
                if (user == null) {
                    return detail(400, "No user has this phone number.");
                }
                String code = String.format("%06d", random.nextInt(1000000));
                resetCodes.put(phone, code);
                server.sendSms(phone, "ValreNix PIN reset code - " + code);
                return done("A reset code has been sent by SMS.");
            }
            case "users/reset_password_confirm":
                if (resetCodes.get(phone) == null || !resetCodes.get(phone).equalsIgnoreCase(str(body, "code"))) {
                    return detail(400, "Invalid reset code.");
                }
                resetCodes.remove(phone);
                resetConfirmed.add(phone);
                return done("Reset code confirmed.");
            case "users/change_password":
                if (user == null || str(body, "password") == null || str(body, "password").isEmpty()
                        || !resetConfirmed.remove(phone)) {
                    return detail(400, "Confirm the reset code before choosing a new PIN.");
                }
                user.addProperty("pin", str(body, "password"));
                return done("PIN changed.");
            default: {
                JsonObject credentials = new JsonObject();
                credentials.addProperty("AWS_ACCESS_KEY_ID", StubServer.ACCESS_KEY);
                credentials.addProperty("AWS_SECRET_ACCESS_KEY", StubServer.SECRET_KEY);
                credentials.addProperty("AWS_BUCKET_NAME", StubServer.BUCKET);
                return ok(credentials);
            }
        }
    }

    private Reply pollAction(JsonObject poll, String action, JsonObject me, Map<String, String> query, JsonObject body) {
        if (poll == null) {
            return detail(404, "Not found.");
        }
        long id = id(poll), meId = id(me);
        String type = str(poll, "poll_type");
        switch (action) {
            case "vote": {
                JsonObject choice = choice(poll, lng(body, "choice_id"));
                if (!type.equals("poll") && !type.equals("survey") || choice == null) {
                    return detail(400, "Invalid choice for this poll.");
                }
                if (votes.containsKey(id) && votes.get(id).containsKey(meId)) {
                    return detail(200, "You have already voted on this poll.");
                }
                if (!votes.containsKey(id)) {
                    votes.put(id, new HashMap<Long, Long>());
                }
                votes.get(id).put(meId, id(choice));
                return success(pollView(poll, meId));
            }
            case "rate": {
                Long value = lng(body, "rating_value");
                if (!type.equals("ratings") || value == null || value < 1 || value > 5) {
                    return detail(400, "A rating from 1 to 5 is required.");
                }
                if (ratings.containsKey(id) && ratings.get(id).containsKey(meId)) {
                    return detail(200, "You have already rated this.");
                }
                if (!ratings.containsKey(id)) {
                    ratings.put(id, new HashMap<Long, Integer>());
                }
                ratings.get(id).put(meId, value.intValue());
                return success(pollView(poll, meId));
            }
            case "like":
                if (!likes.containsKey(id)) {
                    likes.put(id, new HashSet<Long>());
                }
                likes.get(id).add(meId);
                return success(pollView(poll, meId));
            case "unlike":
                if (likes.containsKey(id)) {
                    likes.get(id).remove(meId);
                }
                return success(pollView(poll, meId));
            case "remove_poll":
                if (!poll.get("is_sponsored").getAsBoolean()) {
                    return detail(400, "Only sponsored polls can be removed.");
                }
                if (!hidden.containsKey(meId)) {
                    hidden.put(meId, new HashSet<Long>());
                }
                hidden.get(meId).add(id);
                return done("Poll removed.");
            case "delete_poll":
                if (poll.get("author").getAsLong() != meId) {
                    return detail(403, "You can only delete your own polls.");
                }
                polls.remove(poll);
                return done("Poll deleted.");
            case "comment": {
                String text = str(body, "user_comment");
                if (text == null || text.trim().isEmpty()) {
                    return detail(400, "A comment cannot be empty.");
                }
                JsonObject comment = new JsonObject();
                comment.addProperty("id", nextId++);
                comment.addProperty("poll", id);
                comment.addProperty("author", meId);
                comment.addProperty("comment", text.trim());
                comment.addProperty("elapsed_time", "just now");
                comments.add(0, comment);
                notify(poll.get("author").getAsLong(), meId, "commented on your poll", id);
                JsonObject reply = new JsonObject();
                reply.add("detail", commentView(comment, meId));
                return ok(reply);
            }
            case "comments": {
                List<JsonObject> rows = new ArrayList<>();
                for (JsonObject c : comments) {
                    if (c.get("poll").getAsLong() == id) {
                        rows.add(commentView(c, meId));
                    }
                }
                return ok(page(rows, "polls/" + id + "/comments", query));
            }
            case "sms_vote": {
                JsonObject choice = choice(poll, lng(body, "choice_id"));
                Long quantity = lng(body, "quantity");
                if (!type.equals("sms_poll") || choice == null || quantity == null || quantity < 1) {
                    return detail(400, "A valid choice and quantity are required.");
                }
                choice.addProperty("num_of_votes", intOf(choice, "num_of_votes") + quantity);
                return success(pollView(poll, meId));
            }
        }
        return detail(404, "Not found.");
    }

    synchronized String playerId(long userId) {
        return str(users.get(userId), "player_id");
    }

    String payPage(String payId) {
        JsonObject p;
        synchronized (this) {
            p = payments.get(payId);
        }
        if (p == null) {
            return null;
        }
        return "<html><head><title>Payment not made</title></head><body><h1>Payment not made</h1>"
                + "<p>" + str(p, "quantity") + " vote(s) for \"" + str(p, "choice") + "\": GHS " + str(p, "amount") + ".</p>"
                + "<p>This is a stand-in for the payment provider. It takes no payment, "
                + "so the votes are not counted.</p></body></html>";
    }

    private JsonObject pollView(JsonObject p, long viewer) {
        JsonObject v = p.deepCopy();
        long id = id(p);
        // A poll whose author's account is gone is sent with author null.
        v.add("author", p.has("author") ? userView(users.get(p.get("author").getAsLong()), viewer) : null);
        Map<Long, Long> pv = votes.getOrDefault(id, Collections.<Long, Long>emptyMap());
        Long mine = pv.get(viewer);
        if (v.has("poll_choices")) {
            int total = 0;
            for (JsonElement e : v.getAsJsonArray("poll_choices")) {
                JsonObject c = e.getAsJsonObject();
                int n = intOf(c, "num_of_votes");
                for (Long chosen : pv.values()) {
                    if (chosen == id(c)) {
                        n++;
                    }
                }
                c.addProperty("num_of_votes", n);
                c.addProperty("has_voted", mine != null && mine == id(c));
                if (mine != null && mine == id(c)) {
                    v.addProperty("voted_option", String.valueOf(mine));
                    v.addProperty("choices_voted", str(c, "choice_text"));
                }
                total += n;
            }
            for (JsonElement e : v.getAsJsonArray("poll_choices")) {
                int n = intOf(e.getAsJsonObject(), "num_of_votes");
                e.getAsJsonObject().addProperty("result_percent", total == 0 ? 0f : Math.round(n * 1000f / total) / 10f);
            }
            v.addProperty("total_votes", total);
            v.addProperty("has_voted", mine != null);
        }
        if ("ratings".equals(str(p, "poll_type"))) {
            Map<Long, Integer> pr = ratings.getOrDefault(id, Collections.<Long, Integer>emptyMap());
            int n = intOf(p, "total_rating_votes");
            double sum = n * p.get("total_average_rating").getAsDouble();
            for (int r : pr.values()) {
                sum += r;
            }
            n += pr.size();
            v.addProperty("total_average_rating", n == 0 ? 0f : Math.round(sum * 100 / n) / 100f);
            v.addProperty("total_rating_votes", n);
            v.addProperty("total_votes", n);
            v.addProperty("has_rated", pr.containsKey(viewer));
            v.addProperty("has_voted", pr.containsKey(viewer));
            if (pr.containsKey(viewer)) {
                v.addProperty("ratingValue", pr.get(viewer));
                v.addProperty("rated_option", String.valueOf(pr.get(viewer)));
            }
        }
        Set<Long> pl = likes.getOrDefault(id, Collections.<Long>emptySet());
        v.addProperty("num_of_likes", intOf(p, "num_of_likes") + pl.size());
        v.addProperty("has_liked", pl.contains(viewer));
        int count = 0;
        for (JsonObject c : comments) {
            if (c.get("poll").getAsLong() == id) {
                count++;
            }
        }
        v.addProperty("num_of_comments", count);
        return v;
    }

    private JsonObject userView(JsonObject u, long viewer) {
        JsonObject v = u.deepCopy();
        for (String key : new String[]{"pin", "auth_token", "unique_code", "player_id"}) {
            v.remove(key);
        }
        long id = id(u);
        if (id != viewer) {
            v.remove("phone_number");
            v.remove("email");
        }
        int count = 0, followers = 0;
        for (JsonObject p : polls) {
            if (p.has("author") && p.get("author").getAsLong() == id) {
                count++;
            }
        }
        for (Set<Long> f : following.values()) {
            if (f.contains(id)) {
                followers++;
            }
        }
        v.addProperty("num_of_polls", count);
        v.addProperty("num_of_following", following.get(id).size());
        v.addProperty("num_of_followers", followers);
        v.addProperty("is_friend", following.getOrDefault(viewer, Collections.<Long>emptySet()).contains(id));
        return v;
    }

    private JsonObject meView(JsonObject u) {
        JsonObject v = userView(u, id(u));
        v.addProperty("auth_token", str(u, "auth_token"));
        return v;
    }

    private JsonObject commentView(JsonObject c, long viewer) {
        JsonObject v = c.deepCopy();
        v.add("author", userView(users.get(c.get("author").getAsLong()), viewer));
        return v;
    }

    private void notify(long to, long from, String message, Long pollId) {
        if (to == from) {
            return;
        }
        JsonObject n = new JsonObject();
        n.addProperty("id", nextId++);
        n.addProperty("to", to);
        n.addProperty("action_user", from);
        n.addProperty("message", message);
        n.addProperty("elapsed_time", "just now");
        if (pollId != null) {
            n.addProperty("poll", pollId);
        }
        notifications.add(0, n);
    }

    // A page of rows as {count, next, results}; next is the absolute URL of the following page.
    private JsonObject page(List<JsonObject> rows, String route, Map<String, String> query) {
        Long asked = lng(query.get("page"));
        int page = asked == null || asked < 1 ? 1 : asked.intValue();
        int from = (page - 1) * PAGE_SIZE;
        JsonArray results = new JsonArray();
        for (int i = from; i < rows.size() && i < from + PAGE_SIZE; i++) {
            results.add(rows.get(i));
        }
        String next = from + PAGE_SIZE < rows.size() ? server.baseUrl() + route + "/?page=" + (page + 1) : null;
        JsonObject o = new JsonObject();
        o.addProperty("count", rows.size());
        o.addProperty("next", next);
        o.add("results", results);
        return o;
    }

    private JsonObject findPoll(Long id) {
        for (JsonObject p : polls) {
            if (id != null && id(p) == id) {
                return p;
            }
        }
        return null;
    }

    private static JsonObject choice(JsonObject poll, Long choiceId) {
        if (poll.has("poll_choices")) {
            for (JsonElement e : poll.getAsJsonArray("poll_choices")) {
                if (choiceId != null && id(e.getAsJsonObject()) == choiceId) {
                    return e.getAsJsonObject();
                }
            }
        }
        return null;
    }

    private JsonObject userByPhone(String phone) {
        for (JsonObject u : users.values()) {
            if (phone != null && phone.equals(str(u, "phone_number"))) {
                return u;
            }
        }
        return null;
    }

    private static long id(JsonObject o) {
        return o.get("id").getAsLong();
    }

    private static int intOf(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsInt() : 0;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static Long lng(JsonObject o, String key) {
        return lng(str(o, key));
    }

    private static Long lng(String s) {
        try {
            return s == null ? null : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Reply ok(JsonObject body) {
        return new Reply(200, body);
    }

    private static Reply success(JsonElement results) {
        JsonObject o = new JsonObject();
        o.addProperty("status", "success");
        o.add("results", results);
        return ok(o);
    }

    private static Reply done(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", "success");
        o.addProperty("detail", message);
        return ok(o);
    }

    private static Reply detail(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("detail", message);
        return new Reply(code, o);
    }
}
