// Handlers of the backend stand-in for the app's current API (the /v2 paths io.STRequest sends): accounts, people, feeds, posts, notifications, requests, invites.
package backend;

import static backend.BackendServer.*;
import static backend.Store.obj;

import backend.Store.Comment;
import backend.Store.Link;
import backend.Store.Notif;
import backend.Store.Post;
import backend.Store.Reaction;
import backend.Store.SongRequest;
import backend.Store.User;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

final class Api {
    static final Pattern USERNAME = Pattern.compile("[A-Za-z0-9_]{1,30}");
    static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    static final int FEED_PAGE = 10, GRID_PAGE = 18, USER_PAGE = 20;
    static final List<String> PROVIDERS = Arrays.asList("facebook", "twitter", "foursquare");

    private Api() {}

    static Res ok(String message) { return json(obj("success", message)); }

    static Fail notFound(String what) { return new Fail(404, "not_found", what + " not found"); }

    static <T> List<T> slice(List<T> all, int from, int size) {
        int f = Math.min(Math.max(0, from), all.size());
        return new ArrayList<>(all.subList(f, Math.min(all.size(), f + size)));
    }

    /** Offset paging: lower_bound is the offset of the next page, absent on the last page. */
    static ObjectNode boundPagination(int total, int from, int size) {
        return from + size < total ? obj("lower_bound", String.valueOf(from + size), "next_position", String.valueOf(from + size)) : obj();
    }

    static ObjectNode pagePagination(int total, int page, int size) {
        return obj("current_page", page, "is_last_page", page * size >= total);
    }

    static int offset(Req r) { return r.pInt("lower_bound", 0); }

    static User user(Store st, Req r, String idOrSelf) {
        User u = "self".equals(idOrSelf) ? r.me() : st.findUser(idOrSelf);
        if (u == null) throw notFound("User");
        return u;
    }

    static Post post(Store st, Req r, String id) {
        Post p = st.post(id);
        if (p == null || st.blockedBetween(r.me, p.userId)) throw notFound("Post");
        return p;
    }

    /** Newest first, leaving out posts between blocked users. */
    static List<Post> posts(Store st, User me, Predicate<Post> keep) {
        List<Post> out = new ArrayList<>();
        for (int i = st.posts.size() - 1; i >= 0; i--) {
            Post p = st.posts.get(i);
            if (keep.test(p) && !st.blockedBetween(me, p.userId)) out.add(p);
        }
        return out;
    }

    static Res feedPage(Store st, Req r, List<Post> all, int size) {
        int from = offset(r);
        return json(st.feed(slice(all, from, size), r.me, boundPagination(all.size(), from, size), false));
    }

    static ObjectNode userList(Store st, Req r, List<User> page, ObjectNode pagination) {
        ArrayNode users = Store.M.createArrayNode();
        for (User u : page) users.add(st.listUserJson(u));
        return obj("users", users, "current_user", st.currentUser(r.me), "pagination", pagination);
    }

    static List<User> visibleUsers(Store st, User me, Predicate<User> keep) {
        return st.users.values().stream().filter(u -> keep.test(u) && !st.blockedBetween(me, u.id)).collect(Collectors.toList());
    }

    static boolean matches(User u, String q) {
        return u.username.toLowerCase().contains(q) || (u.name != null && u.name.toLowerCase().contains(q));
    }

    static User newUser(Store st, String username) {
        User u = new User();
        u.id = st.nextId();
        u.username = username;
        u.name = username;
        st.users.put(u.id, u);
        return u;
    }

    /** The provider account a token stands for, as the provider's identity service would name it. */
    static String identity(String provider, String token) {
        return provider.substring(0, 2) + Integer.toHexString(token.hashCode());
    }

    static User linkedTo(Store st, String provider, String uid) {
        for (User u : st.users.values()) {
            Link l = u.links.get(provider);
            if (l != null && l.uid.equals(uid)) return u;
        }
        return null;
    }

    static void link(Store st, User u, String provider, String token, String secret, String uid) {
        if (!PROVIDERS.contains(provider)) throw new Fail(400, "invalid_provider", "Unknown provider " + provider);
        User other = linkedTo(st, provider, uid);
        if (other != null && other != u) throw new Fail(409, "already_linked", "This " + provider + " account is linked to another user");
        Link l = new Link();
        l.uid = uid; l.token = token; l.secret = secret; l.name = u.name;
        u.links.put(provider, l);
        u.publicLinks.add(provider);
    }

    static String storePhoto(Store st, byte[] bytes) {
        String id = st.nextId();
        st.photos.put(id, bytes);
        return id;
    }

    static ObjectNode requestJson(SongRequest q) {
        return obj("id", q.id, "user_id", q.userId, "requester_id", q.requesterId, "post_id", q.postId, "created_at", q.created, "updated_at", q.updated);
    }

    static ObjectNode tile(String id, String header, String title, String subtitle, String target, ObjectNode images) {
        return obj("id", id, "header", header, "title", title, "subtitle", subtitle, "target_url", target, "image_urls", images);
    }

    static void register(BackendServer s) {
        accounts(s, s.store);
        people(s, s.store);
        feeds(s, s.store);
        posts(s, s.store);
    }

    private static void accounts(BackendServer s, Store st) {
        s.on("POST", "/v2/users", r -> {
            String username = r.p("username", ""), email = r.p("email", ""), password = r.p("password", "");
            if (!USERNAME.matcher(username).matches()) throw new Fail(400, "invalid_username", "Usernames use only letters, numbers and underscores, up to 30 characters");
            if (!EMAIL.matcher(email).matches()) throw new Fail(400, "invalid_email", "Please enter a valid email address");
            if (password.length() < 4) throw new Fail(400, "invalid_password", "Passwords need at least 4 characters");
            if (st.findUser(username) != null) throw new Fail(409, "username_taken", "The username " + username + " is taken");
            if (st.byEmail(email) != null) throw new Fail(409, "email_taken", "An account already uses " + email);
            String provider = r.p("provider", ""), token = r.p("token", "");
            if (PROVIDERS.contains(provider) && !token.isEmpty() && linkedTo(st, provider, r.p("uid", identity(provider, token))) != null)
                throw new Fail(409, "already_linked", "This " + provider + " account is linked to another user");
            User u = newUser(st, username);
            u.email = email;
            u.password = password;
            if (PROVIDERS.contains(provider) && !token.isEmpty()) link(st, u, provider, token, r.p("secret"), r.p("uid", identity(provider, token)));
            return json(obj("access_token", st.issueToken(u), "user", st.accountJson(u)));
        });
        s.on("POST", "/v2/oauth/token", r -> {
            String login = r.p("login", "");
            User u = login.contains("@") ? st.byEmail(login) : st.findUser(login);
            if (u == null || u.password == null) throw new Fail(401, "invalid_credentials", "No account matches " + login);
            if (!u.password.equals(r.p("password"))) throw new Fail(401, "invalid_credentials", "Wrong password");
            return json(obj("access_token", st.issueToken(u), "user", st.accountJson(u)));
        });
        s.on("POST", "/v2/users/password_reset", r -> {
            User u = st.byEmail(r.p("email", ""));
            if (u == null) throw new Fail(404, "not_found", "No account uses that email");
            u.settings.put("password_reset_requested_at", Store.now());
            return ok("Password reset instructions were sent to " + u.email);
        });
        s.on("GET", "/v2/users/available", r -> {
            String name = r.p("username", "");
            return json(obj("username", name, "available", USERNAME.matcher(name).matches() && st.findUser(name) == null));
        });
        s.on("POST", "/v2/authentications", r -> {
            String provider = r.p("provider", ""), token = r.p("token", "");
            if (token.isEmpty()) throw new Fail(400, "invalid_token", "The " + provider + " sign-in gave no token");
            String uid = identity(provider, token);
            if (!"sign_in".equals(r.p("mode", "sign_in"))) {
                link(st, r.me(), provider, token, r.p("secret"), uid);
                return json(obj("user", st.accountJson(r.me)));
            }
            User u = linkedTo(st, provider, uid);
            if (u == null && r.me != null) link(st, u = r.me, provider, token, r.p("secret"), uid);
            boolean created = u == null;
            if (created) {
                String name = provider.substring(0, 2) + "_" + uid.substring(2, Math.min(uid.length(), 10));
                for (int i = 2; st.findUser(name) != null; i++) name = name.substring(0, Math.min(name.length(), 12)) + i;
                u = newUser(st, name);
                link(st, u, provider, token, r.p("secret"), uid);
            } else {
                u.links.get(provider).token = token;
            }
            return json(obj("access_token", st.issueToken(u), "user", st.accountJson(u), "new_user", created));
        });
        s.on("GET", "/v2/users/([^/]+)/account", r -> {
            User u = user(st, r, r.g(1));
            if (u != r.me()) throw new Fail(403, "forbidden", "Only your own account can be read");
            return json(obj("user", st.accountJson(u)));
        });
        s.on("GET", "/v2/facebook/permissions", r ->
                json(obj("permissions", Arrays.asList("email", "user_likes", "user_friends", "offline_access"))));
        s.on("GET", "/v2/facebook/pages", r -> {
            Link fb = r.me().links.get("facebook");
            if (fb == null) throw new Fail(403, "unlinked_account", "Link your Facebook account first");
            return json(obj("facebook_pages", Collections.singletonList(obj("id", "pg" + fb.uid, "name", fb.name + " Music"))));
        });
        Handler fbSettings = r -> {
            User me = r.me();
            if (r.method.equals("PUT")) {
                me.fbNotifications.clear();
                for (String kind : r.p("allowed_facebook_notifications", "").split(","))
                    if (kind.equals("reaction") || kind.equals("comment")) me.fbNotifications.add(kind);
            }
            return json(obj("allowed_facebook_notifications",
                    obj("reaction", me.fbNotifications.contains("reaction"), "comment", me.fbNotifications.contains("comment"))));
        };
        s.on("GET", "/v2/users/self/facebook_settings", fbSettings);
        s.on("PUT", "/v2/users/self/facebook_settings", fbSettings);
        s.on("PUT", "/v2/users/self/settings", r -> {
            for (String k : new String[]{"time_zone", "locale", "language", "country"})
                if (r.p(k) != null) r.me().settings.put(k, r.p(k));
            return ok("settings updated");
        });
        s.on("PUT", "/v2/users/self/devices", r -> {
            if (r.p("device_token", "").isEmpty()) throw new Fail(400, "invalid_params", "device_token is required");
            r.me().settings.put("device_token", r.p("device_token"));
            return ok("device was saved");
        });
        s.on("PUT", "/v2/users/self", r -> {
            User me = r.me();
            if (r.p("name") != null) me.name = r.p("name");
            if (r.p("bio") != null) me.bio = r.p("bio");
            if (r.p("website_url") != null) me.website = r.p("website_url");
            if (r.p("public_linked_accounts") != null) {
                me.publicLinks.clear();
                for (String prov : r.p("public_linked_accounts").replaceAll("[\\[\\]\" ]", "").split(","))
                    if (me.links.containsKey(prov)) me.publicLinks.add(prov);
            }
            if (r.files.containsKey("profile_image")) me.profilePhoto = storePhoto(st, r.files.get("profile_image"));
            if (r.files.containsKey("cover_image")) me.coverPhoto = storePhoto(st, r.files.get("cover_image"));
            return json(obj("user", st.userJson(me)));
        });
        s.on("GET", "/v2/mmid/bundle", r -> json(obj("bundle", obj("url", BASE + "/bundles/mmid-bundle-3.zip", "version", 3))));
        s.on("POST", "/v2/invites", r -> {
            String service = r.p("service", "");
            if ((service.equals("facebook") || service.equals("twitter")) && !r.me().links.containsKey(service))
                throw new Fail(403, "unlinked_account", "Link your " + service + " account first");
            if (service.equals("email") && r.p("emails", "").isEmpty()) throw new Fail(400, "invalid_params", "Add at least one email address");
            st.invites.add(obj("user_id", r.me.id, "service", service, "message", r.p("message"), "emails", r.p("emails"), "created_at", Store.now()));
            return json(obj());
        });
        s.on("GET", "/v2/invites/copy", r -> {
            String url = BASE + "/users/" + r.me().username;
            return json(obj("default_invite_messages", obj(
                    "email", "Hi! I'm sharing the music I love on SoundTracking. Follow me at " + url,
                    "sms", "Follow my music on SoundTracking: " + url,
                    "twitter", "Follow my music on SoundTracking " + url)));
        });
        s.on("GET", "/v2/invites/sms", r -> text("text/plain; charset=utf-8", "Follow " + r.me().username + " on SoundTracking: " + BASE + "/users/" + r.me.username));
    }

    private static void people(BackendServer s, Store st) {
        s.on("GET", "/v2/users/search", r -> {
            String q = r.p("q", "").toLowerCase();
            int page = Math.max(1, r.pInt("page", 1));
            List<User> all = visibleUsers(st, r.me, u -> u != r.me && matches(u, q));
            return json(userList(st, r, slice(all, (page - 1) * USER_PAGE, USER_PAGE), pagePagination(all.size(), page, USER_PAGE)));
        });
        s.on("GET", "/v2/users/suggested", r -> {
            User me = r.me();
            List<String> pool = st.pools.get(r.p("pool_id", ""));
            String poolId = r.p("pool_id", "");
            if (pool == null) {
                Comparator<User> rank = r.p("type", "featured").equals("newbies") ? Comparator.comparingLong((User u) -> Long.parseLong(u.id)).reversed()
                        : Comparator.comparingInt((User u) -> st.userJson(u).path("counts").path("followers").asInt()
                        + st.userJson(u).path("counts").path("likes_received").asInt()).reversed();
                pool = visibleUsers(st, me, u -> u != me).stream().sorted(rank).map(u -> u.id).collect(Collectors.toList());
                poolId = st.nextId();
                st.pools.put(poolId, pool);
            }
            int from = offset(r);
            List<User> page = slice(pool, from, USER_PAGE).stream().map(st.users::get).collect(Collectors.toList());
            ObjectNode o = userList(st, r, page, boundPagination(pool.size(), from, USER_PAGE));
            o.put("pool_id", poolId);
            return json(o);
        });
        s.on("GET", "/v2/users/mentions", r -> {
            String q = r.p("q", "").replace("@", "").toLowerCase();
            User me = r.me();
            List<String> names = visibleUsers(st, me, u -> u != me && u.username.toLowerCase().startsWith(q)).stream()
                    .sorted(Comparator.comparing(u -> !me.follows.contains(u.id))).limit(10).map(u -> u.username).collect(Collectors.toList());
            return json(obj("users", names));
        });
        s.on("GET", "/v2/users/self/followers/search", r -> {
            String q = r.p("q", "").toLowerCase();
            User me = r.me();
            List<User> friends = visibleUsers(st, me, u -> (u.follows.contains(me.id) || me.follows.contains(u.id)) && matches(u, q));
            return json(userList(st, r, friends, obj()));
        });
        s.on("GET", "/v2/users/self/friends/([^/]+)", r -> {
            String service = r.g(1);
            User me = r.me();
            if (!me.links.containsKey(service)) throw new Fail(403, "unlinked_account", "Link your " + service + " account first");
            int page = Math.max(1, r.pInt("page", 1));
            List<User> all = visibleUsers(st, me, u -> u != me && u.links.containsKey(service));
            return json(userList(st, r, slice(all, (page - 1) * USER_PAGE, USER_PAGE), pagePagination(all.size(), page, USER_PAGE)));
        });
        s.on("GET", "/v2/users/self/blocks", r -> {
            User me = r.me();
            ArrayNode users = Store.M.createArrayNode();
            for (String id : me.blocks) if (st.users.containsKey(id)) users.add(st.userJson(st.users.get(id)));
            List<String> blockedBy = st.users.values().stream().filter(u -> u.blocks.contains(me.id)).map(u -> u.id).collect(Collectors.toList());
            return json(obj("current_user", obj("blocked_user_ids", me.blocks, "blocked_by_user_ids", blockedBy), "users", users));
        });
        s.on("GET", "/v2/users/([^/]+)", r -> {
            if (!"self".equals(r.g(1)) && st.findUser(r.g(1)) == null) return new Res(404, "text/plain; charset=utf-8", "User not found".getBytes(StandardCharsets.UTF_8));
            User u = user(st, r, r.g(1)), me = r.me;
            boolean follows = me != null && me.follows.contains(u.id), followedBy = me != null && u.follows.contains(me.id);
            return json(obj("user", st.userJson(u), "current_user", obj(
                    "followed_user_ids", follows ? Collections.singletonList(u.id) : Collections.emptyList(),
                    "is_followed_by", followedBy ? Collections.singletonList(me.id) : Collections.emptyList(),
                    "blocked_user_ids", me != null && me.blocks.contains(u.id) ? Collections.singletonList(u.id) : Collections.emptyList())));
        });
        s.on("POST", "/v2/users/([^/]+)/follow", r -> {
            User me = r.me(), u = user(st, r, r.g(1));
            if (u == me) throw new Fail(400, "invalid_params", "You can't follow yourself");
            if (st.blockedBetween(me, u.id)) throw new Fail(403, "blocked", "You can't follow " + u.username);
            if (me.follows.add(u.id)) st.notify(u.id, "follow", me, null, null, "started following you");
            return json(obj("success", "followed", "user", st.userJson(u)));
        });
        s.on("DELETE", "/v2/users/([^/]+)/follow", r -> {
            r.me().follows.remove(user(st, r, r.g(1)).id);
            return ok("unfollowed");
        });
        s.on("POST", "/v2/users/([^/]+)/block", r -> {
            User me = r.me(), u = user(st, r, r.g(1));
            if (u == me) throw new Fail(400, "invalid_params", "You can't block yourself");
            me.blocks.add(u.id);
            me.follows.remove(u.id);
            u.follows.remove(me.id);
            return ok("blocked");
        });
        s.on("DELETE", "/v2/users/([^/]+)/block", r -> {
            r.me().blocks.remove(user(st, r, r.g(1)).id);
            return ok("unblocked");
        });
        s.on("GET", "/v2/users/([^/]+)/(followers|followees)", r -> {
            User u = user(st, r, r.g(1));
            List<User> all = r.g(2).equals("followers") ? visibleUsers(st, r.me, o -> o.follows.contains(u.id))
                    : visibleUsers(st, r.me, o -> u.follows.contains(o.id));
            int from = offset(r);
            return json(userList(st, r, slice(all, from, USER_PAGE), boundPagination(all.size(), from, USER_PAGE)));
        });
        s.on("POST", "/v2/users/([^/]+)/requests", r -> {
            User me = r.me(), u = user(st, r, r.g(1));
            if (u == me) throw new Fail(400, "invalid_params", "You can't request a post from yourself");
            if (st.blockedBetween(me, u.id)) throw new Fail(403, "blocked", "You can't request a post from " + u.username);
            for (SongRequest q : st.requests)
                if (q.requesterId.equals(me.id) && q.userId.equals(u.id) && q.postId == null)
                    throw new Fail(409, "already_requested", "You've already requested a post from " + u.username);
            SongRequest q = new SongRequest();
            q.id = st.nextId(); q.userId = u.id; q.requesterId = me.id; q.created = q.updated = Store.now();
            st.requests.add(0, q);
            return json(obj("request", requestJson(q)));
        });
        s.on("GET", "/v2/requests", r -> {
            User me = r.me();
            int page = Math.max(1, r.pInt("page", 1));
            List<SongRequest> all = st.requests.stream().filter(q -> (q.userId.equals(me.id) && q.postId == null)
                    || (q.requesterId.equals(me.id) && q.postId != null)).sorted((a, b) -> b.updated.compareTo(a.updated)).collect(Collectors.toList());
            ArrayNode open = Store.M.createArrayNode(), replies = Store.M.createArrayNode(), users = Store.M.createArrayNode(), posts = Store.M.createArrayNode();
            Set<String> userIds = new LinkedHashSet<>();
            for (SongRequest q : slice(all, (page - 1) * USER_PAGE, USER_PAGE)) {
                (q.postId == null ? open : replies).add(requestJson(q));
                userIds.add(q.userId);
                userIds.add(q.requesterId);
                if (q.postId != null && st.post(q.postId) != null) posts.add(st.postJson(st.post(q.postId), 3));
            }
            for (String id : userIds) if (st.users.containsKey(id)) users.add(st.userJson(st.users.get(id)));
            return json(obj("requests", open, "replies", replies, "users", users, "posts", posts, "pagination", pagePagination(all.size(), page, USER_PAGE)));
        });
        s.on("DELETE", "/v2/requests/([^/]+)", r -> {
            User me = r.me();
            SongRequest q = st.requests.stream().filter(x -> x.id.equals(r.g(1))).findFirst().orElseThrow(() -> notFound("Request"));
            if (!q.userId.equals(me.id) && !q.requesterId.equals(me.id)) throw new Fail(403, "forbidden", "Not your request");
            st.requests.remove(q);
            return ok("request deleted");
        });
        s.on("GET", "/v2/notifications", r -> {
            User me = r.me();
            List<Notif> all = st.notifs.stream().filter(n -> n.userId.equals(me.id) && !st.blockedBetween(me, n.actorId)).collect(Collectors.toList());
            int from = offset(r);
            ArrayNode notes = Store.M.createArrayNode(), users = Store.M.createArrayNode(), posts = Store.M.createArrayNode();
            Set<String> userIds = new LinkedHashSet<>(), postIds = new LinkedHashSet<>();
            for (Notif n : slice(all, from, USER_PAGE)) {
                User actor = st.users.get(n.actorId);
                notes.add(obj("id", n.id, "created_at", n.created, "action", n.action, "actor_id", n.actorId, "post_id", n.postId,
                        "message", n.message, "message_template", n.message.replace(actor.username, "{{actor}}"),
                        "comment", n.comment == null ? null : st.commentJson(n.comment)));
                userIds.add(n.actorId);
                if (n.postId != null) postIds.add(n.postId);
            }
            for (String id : userIds) users.add(st.userJson(st.users.get(id)));
            for (String id : postIds) if (st.post(id) != null) posts.add(st.postJson(st.post(id), 3));
            return json(obj("notifications", notes, "users", users, "posts", posts, "pagination", boundPagination(all.size(), from, USER_PAGE)));
        });
    }

    private static void feeds(BackendServer s, Store st) {
        s.on("GET", "/v2/feeds/friends", r -> {
            User me = r.me();
            return feedPage(st, r, posts(st, me, p -> p.userId.equals(me.id) || me.follows.contains(p.userId)), FEED_PAGE);
        });
        s.on("GET", "/v2/users/([^/]+)/posts", r -> {
            User u = user(st, r, r.g(1));
            return feedPage(st, r, posts(st, r.me, p -> p.userId.equals(u.id)), FEED_PAGE);
        });
        s.on("GET", "/v2/users/([^/]+)/favorites", r -> {
            User u = user(st, r, r.g(1));
            List<Post> all = posts(st, r.me, p -> p.reactions.stream().anyMatch(x -> x.userId.equals(u.id)));
            all.sort(Comparator.comparingLong((Post p) -> p.reactions.stream().filter(x -> x.userId.equals(u.id))
                    .mapToLong(x -> Long.parseLong(x.id)).max().orElse(0)).reversed());
            return feedPage(st, r, all, FEED_PAGE);
        });
        s.on("GET", "/v2/users/([^/]+)/popular", r -> {
            User u = user(st, r, r.g(1));
            List<Post> all = posts(st, r.me, p -> p.userId.equals(u.id) && p.score() > 0);
            all.sort(Comparator.comparingInt(Post::score).reversed());
            return feedPage(st, r, all, FEED_PAGE);
        });
        s.on("GET", "/v2/hashtags/search", r -> {
            String q = r.p("q", "").replace("#", "").toLowerCase();
            Map<String, Integer> counts = new HashMap<>();
            for (Post p : posts(st, r.me, p -> true)) for (String t : p.hashtags()) if (t.contains(q)) counts.merge(t, 1, Integer::sum);
            List<String> tags = counts.entrySet().stream().sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                    .map(e -> "#" + e.getKey()).collect(Collectors.toList());
            return json(obj("hashtags", tags));
        });
        s.on("GET", "/v2/hashtags/([^/]+)/posts", r -> {
            String tag = r.g(1).replace("#", "").toLowerCase();
            return feedPage(st, r, posts(st, r.me, p -> p.hashtags().contains(tag)), FEED_PAGE);
        });
        s.on("GET", "/v2/places/([^/]+)/posts", r -> {
            String pid = r.g(1);
            ObjectNode place = st.placeJson(pid);
            if (place == null) throw notFound("Place");
            List<Post> all = posts(st, r.me, p -> atPlace(st, p, pid));
            int from = offset(r);
            ObjectNode feed = st.feed(slice(all, from, FEED_PAGE), r.me, boundPagination(all.size(), from, FEED_PAGE), false);
            boolean listed = false;
            for (JsonNode n : feed.get("places")) listed |= n.path("id").asText().equals(pid);
            if (!listed) ((ArrayNode) feed.get("places")).add(place);
            return json(feed);
        });
        s.on("GET", "/v2/(venues|regions)/([^/]+)/tracks", r -> {
            String pid = (r.g(1).equals("venues") ? "f" : "g") + r.g(2);
            if (st.placeJson(pid) == null) throw notFound("Place");
            int page = Math.max(1, r.pInt("page", 1));
            List<Post> all = posts(st, r.me, p -> atPlace(st, p, pid));
            ArrayNode tracks = Store.M.createArrayNode();
            for (Post p : slice(all, (page - 1) * GRID_PAGE, GRID_PAGE)) {
                ObjectNode post = st.postJson(p, 0);
                tracks.add(obj("track", obj("id", p.id, "created_at", p.created, "description", p.description, "user_id", p.userId,
                        "song_id", p.songId, "image_small", post.path("image_urls").path("small").asText(),
                        "image_large", post.path("image_urls").path("large").asText())));
            }
            return json(obj("tracks", tracks, "page", page, "total", all.size()));
        });
        s.on("GET", "/v2/posts/trending", r -> {
            List<Post> all = posts(st, r.me, p -> p.score() > 0);
            if (all.isEmpty()) throw new Fail(404, "not_found", "Nothing is trending yet");
            all.sort(Comparator.comparingInt(Post::score).reversed());
            int page = Math.max(1, r.pInt("page", 1));
            return json(st.feed(slice(all, (page - 1) * GRID_PAGE, GRID_PAGE), r.me, pagePagination(all.size(), page, GRID_PAGE), false));
        });
        s.on("GET", "/v2/posts/nearby", r -> {
            double lat = r.pDouble("lat"), lng = r.pDouble("lng");
            List<Post> all = posts(st, r.me, p -> {
                double[] c = st.coordsOf(p.placeId);
                return c != null && Store.km(lat, lng, c[0], c[1]) <= 30;
            });
            if (all.isEmpty()) throw new Fail(404, "not_found", "Nothing was posted nearby yet");
            all.sort(Comparator.comparingInt(Post::score).reversed());
            int page = Math.max(1, r.pInt("page", 1));
            return json(st.feed(slice(all, (page - 1) * GRID_PAGE, GRID_PAGE), r.me, pagePagination(all.size(), page, GRID_PAGE), false));
        });
        s.on("GET", "/v2/discover", r -> {
            List<Post> all = posts(st, r.me, p -> true);
            ArrayNode tiles = Store.M.createArrayNode();
            Optional<Post> top = all.stream().filter(p -> p.score() > 0).max(Comparator.comparingInt(Post::score));
            top.ifPresent(p -> tiles.add(tile("trending", "Trending", "What people love right now", "The most liked and loved posts",
                    "sdtk://posts/trending", (ObjectNode) st.postJson(p, 0).get("image_urls"))));
            all.stream().filter(p -> p.placeId != null).findFirst().ifPresent(p -> tiles.add(tile("nearby", "Nearby", "Music around you",
                    "Posts from places near you", "sdtk://posts/nearby", (ObjectNode) st.postJson(p, 0).get("image_urls"))));
            Map<String, List<Post>> byTag = new LinkedHashMap<>();
            for (Post p : all) for (String t : p.hashtags()) byTag.computeIfAbsent(t, k -> new ArrayList<>()).add(p);
            byTag.entrySet().stream().sorted((a, b) -> b.getValue().size() - a.getValue().size()).limit(3).forEach(e ->
                    tiles.add(tile("hashtag-" + e.getKey(), "Hashtag", "#" + e.getKey(), countText(e.getValue().size()),
                            "sdtk://hashtags/" + e.getKey(), (ObjectNode) st.postJson(e.getValue().get(0), 0).get("image_urls"))));
            Map<String, List<Post>> byPlace = new LinkedHashMap<>();
            for (Post p : all) if (p.placeId != null) byPlace.computeIfAbsent(p.placeId, k -> new ArrayList<>()).add(p);
            byPlace.entrySet().stream().max(Comparator.comparingInt(e -> e.getValue().size())).ifPresent(e -> {
                String name = st.placeJson(e.getKey()).path("name").asText();
                tiles.add(tile("place-" + e.getKey(), "Place", name, countText(e.getValue().size()),
                        "sdtk://places/" + e.getKey() + "-" + name.toLowerCase().replaceAll("[^a-z0-9]+", "-"),
                        (ObjectNode) st.postJson(e.getValue().get(0), 0).get("image_urls")));
            });
            tiles.add(tile("whats-new", "SoundTracking", "What's new", "See the latest features", BASE + "/whatsnew", st.imageUrls(null, "tiles/whats_new")));
            return json(obj("discover_tiles", tiles));
        });
    }

    static String countText(int n) { return n + (n == 1 ? " post" : " posts"); }

    static boolean atPlace(Store st, Post p, String pid) {
        return pid.equals(p.placeId) || (pid.startsWith("g") && st.regionIdsOf(p.placeId).contains(pid.substring(1)));
    }

    private static void posts(BackendServer s, Store st) {
        s.on("POST", "/v2/posts", r -> {
            User me = r.me();
            ObjectNode song = null;
            if (r.p("song_id") != null) song = st.song(r.p("song_id"));
            else if (!r.p("song_name", "").isEmpty()) {
                String name = r.p("song_name"), artist = r.p("song_artist_name", "");
                for (ObjectNode x : st.songs)
                    if (x.path("name").asText().equalsIgnoreCase(name) && x.path("artist_display_name").asText().equalsIgnoreCase(artist)) song = x;
                if (song == null) {
                    String id = "c" + st.nextId();
                    song = obj("id", id, "name", name, "artist_display_name", artist, "album_name", "", "album_art_urls", st.imageUrls(null, "art/" + id));
                    st.songs.add(song);
                }
            }
            if (song == null) return json(422, obj("errors", Collections.singletonList(obj("message", "Song can't be blank"))));
            Post p = new Post();
            p.id = st.nextId(); p.userId = me.id; p.songId = song.path("id").asText(); p.created = Store.now();
            p.description = r.p("description", ""); p.imageSource = r.p("image_source"); p.songSource = r.p("song_source");
            if (r.files.containsKey("image")) p.photo = storePhoto(st, r.files.get("image"));
            String fsq = r.p("foursquare_venue_id"), pid = r.p("place_id", "");
            if (fsq != null && st.venueByFsq(fsq) != null) p.placeId = "f" + fsq;
            else if (pid.startsWith("g") && st.region(pid.substring(1)) != null) p.placeId = pid;
            else for (String rid : r.p("region_ids", "").replaceAll("[\\[\\]\" ]", "").split(","))
                if (p.placeId == null && st.region(rid) != null) p.placeId = "g" + rid;
            for (String id : r.p("tagged_user_ids", "").split(","))
                if (st.users.containsKey(id) && p.tagged.size() < 8 && !p.tagged.contains(id)) p.tagged.add(id);
            if (st.users.containsKey(r.p("dedicated_user_id", ""))) p.dedicatedTo = r.p("dedicated_user_id");
            for (SongRequest q : st.requests)
                if (q.id.equals(r.p("request_id")) && q.userId.equals(me.id)) { q.postId = p.id; q.updated = Store.now(); }
            for (String prov : PROVIDERS) if ("true".equals(r.p("post_to_" + prov)) && me.links.containsKey(prov)) p.shares.add(prov);
            st.posts.add(p);
            st.notify(p.dedicatedTo, "dedication", me, p, null, "dedicated a song to you");
            for (String id : p.tagged) if (!id.equals(p.dedicatedTo)) st.notify(id, "tag", me, p, null, "tagged you in a post");
            st.atMentions(Collections.singletonList(p.description)).fields().forEachRemaining(e -> {
                if (!p.tagged.contains(e.getValue().asText()) && !e.getValue().asText().equals(p.dedicatedTo))
                    st.notify(e.getValue().asText(), "at_mention", me, p, null, "mentioned you in a post");
            });
            return json(st.feed(Collections.singletonList(p), me, obj(), true));
        });
        s.on("GET", "/v2/posts/([^/]+)", r -> json(st.feed(Collections.singletonList(post(st, r, r.g(1))), r.me, obj(), true)));
        s.on("DELETE", "/v2/posts/([^/]+)", r -> {
            Post p = post(st, r, r.g(1));
            if (!p.userId.equals(r.me().id)) throw new Fail(403, "forbidden", "Only your own posts can be deleted");
            st.posts.remove(p);
            st.notifs.removeIf(n -> p.id.equals(n.postId));
            return ok("post deleted");
        });
        s.on("GET", "/v2/posts/([^/]+)/comments", r -> {
            Post p = post(st, r, r.g(1));
            ArrayNode comments = Store.M.createArrayNode(), users = Store.M.createArrayNode();
            Set<String> ids = new LinkedHashSet<>();
            List<String> texts = new ArrayList<>();
            for (Comment c : p.comments) { comments.add(st.commentJson(c)); ids.add(c.userId); texts.add(c.body); }
            for (String id : ids) if (st.users.containsKey(id)) users.add(st.userJson(st.users.get(id)));
            return json(obj("comments", comments, "users", users, "at_mentions", st.atMentions(texts)));
        });
        s.on("POST", "/v2/posts/([^/]+)/comments", r -> {
            User me = r.me();
            Post p = post(st, r, r.g(1));
            String body = r.p("body", "").trim();
            if (body.isEmpty()) throw new Fail(400, "invalid_params", "A comment needs some text");
            Comment c = new Comment();
            c.id = st.nextId(); c.userId = me.id; c.postId = p.id; c.body = body; c.created = Store.now();
            p.comments.add(c);
            Set<String> told = new HashSet<>(Collections.singleton(me.id));
            if (told.add(p.userId)) st.notify(p.userId, "comment", me, p, c, "commented on your post");
            ObjectNode mentions = st.atMentions(Collections.singletonList(body));
            mentions.fields().forEachRemaining(e -> { if (told.add(e.getValue().asText())) st.notify(e.getValue().asText(), "at_mention", me, p, c, "mentioned you in a comment"); });
            for (String id : p.tagged) if (told.add(id)) st.notify(id, "tag_comment", me, p, c, "commented on a post you were tagged in");
            for (Comment o : p.comments) if (told.add(o.userId)) st.notify(o.userId, "reply", me, p, c, "also commented on a post");
            return json(obj("comment", st.commentJson(c), "users", Collections.singletonList(st.userJson(me)), "at_mentions", mentions));
        });
        s.on("DELETE", "/v2/posts/([^/]+)/comments/([^/]+)", r -> {
            User me = r.me();
            Post p = post(st, r, r.g(1));
            Comment c = p.comments.stream().filter(x -> x.id.equals(r.g(2))).findFirst().orElseThrow(() -> notFound("Comment"));
            if (!c.userId.equals(me.id) && !p.userId.equals(me.id)) throw new Fail(403, "forbidden", "Only your own comments can be deleted");
            p.comments.remove(c);
            st.notifs.removeIf(n -> n.comment == c);
            return ok("comment deleted");
        });
        s.on("POST", "/v2/posts/([^/]+)/reactions", r -> {
            User me = r.me();
            Post p = post(st, r, r.g(1));
            String type = r.p("reaction_type", "");
            if (!type.equals("like") && !type.equals("love")) throw new Fail(400, "invalid_params", "reaction_type must be like or love");
            p.reactions.removeIf(x -> x.userId.equals(me.id));
            Reaction x = new Reaction();
            x.id = st.nextId(); x.userId = me.id; x.postId = p.id; x.type = type; x.created = Store.now();
            p.reactions.add(x);
            st.notify(p.userId, type, me, p, null, type + "d your post");
            return json(obj("reaction", st.reactionJson(x)));
        });
        s.on("DELETE", "/v2/posts/([^/]+)/reactions(?:/([^/]+))?", r -> {
            User me = r.me();
            Post p = post(st, r, r.g(1));
            p.reactions.removeIf(x -> x.userId.equals(me.id) && (r.g(2) == null || x.id.equals(r.g(2))));
            return ok("reaction removed");
        });
        s.on("GET", "/v2/posts/([^/]+)/reactions", r -> {
            Post p = post(st, r, r.g(1));
            ArrayNode reactions = Store.M.createArrayNode(), users = Store.M.createArrayNode();
            for (Reaction x : p.reactions) {
                reactions.add(st.reactionJson(x));
                if (st.users.containsKey(x.userId)) users.add(st.userJson(st.users.get(x.userId)));
            }
            return json(obj("reactions", reactions, "users", users, "current_user", st.currentUser(r.me)));
        });
        s.on("GET", "/v2/posts/([^/]+)/share_strings", r -> {
            Post p = post(st, r, r.g(1));
            ObjectNode song = st.song(p.songId);
            String title = song.path("name").asText() + " by " + song.path("artist_display_name").asText(), url = BASE + "/p/" + p.id;
            return json(obj("share_strings", obj("twitter", "Listening to " + title + " " + url + " #SoundTracking",
                    "sms", "Check out " + title + " on SoundTracking: " + url,
                    "email_subject", st.users.get(p.userId).username + " shared a song on SoundTracking",
                    "email", "<b>" + title + "</b><br/><a href=\"" + url + "\">" + url + "</a>")));
        });
        s.on("POST", "/v2/posts/([^/]+)/shares", r -> {
            User me = r.me();
            Post p = post(st, r, r.g(1));
            String service = r.p("service", "");
            if (PROVIDERS.contains(service) && !me.links.containsKey(service))
                throw new Fail(403, "unlinked_account", "Link your " + service + " account first");
            if (service.equals("foursquare") && (p.placeId == null || !p.placeId.startsWith("f")))
                throw new Fail(400, "invalid_place", "Only posts from a venue can be shared to Foursquare");
            if (!("true".equals(r.p("automatic")) && p.shares.contains(service))) p.shares.add(service);
            return json(obj());
        });
        s.on("POST", "/v2/posts/([^/]+)/instagram_shares", r -> {
            post(st, r, r.g(1)).shares.add("instagram");
            return json(obj());
        });
        s.on("POST", "/v2/posts/([^/]+)/smart_plays", r -> {
            post(st, r, r.g(1)).shares.add("smart_play:" + r.p("provider", ""));
            return ok("smart play recorded");
        });
        s.on("POST", "/v2/posts/([^/]+)/plays", r -> {
            Post p = post(st, r, r.g(1));
            p.views++;
            return json(obj("post_id", p.id, "views", p.views));
        });
        s.on("GET", "/v2/songs/([^/]+)/fans", r -> {
            if (st.song(r.g(1)) == null) throw notFound("Song");
            boolean self = !"false".equals(r.p("include_self"));
            Set<String> ids = new LinkedHashSet<>();
            for (Post p : posts(st, r.me, p -> p.songId.equals(r.g(1)))) if (self || r.me == null || !p.userId.equals(r.me.id)) ids.add(p.userId);
            List<User> fans = ids.stream().map(st.users::get).collect(Collectors.toList());
            int page = Math.max(1, r.pInt("page", 1)), limit = Math.max(1, r.pInt("limit", USER_PAGE));
            ObjectNode o = userList(st, r, slice(fans, (page - 1) * limit, limit), pagePagination(fans.size(), page, limit));
            o.put("users_count", fans.size());
            return json(o);
        });
        s.on("GET", "/v2/songs/([^/]+)/artist", r -> {
            ObjectNode song = st.song(r.g(1));
            if (song == null) throw notFound("Song");
            ObjectNode artist = st.artist(song.path("artist_display_name").asText());
            if (artist == null || artist.path("twitter_screen_name").isNull() || !artist.has("twitter_screen_name"))
                throw new Fail(404, "not_found", "The artist is not on Twitter");
            return json(obj("artist", obj("name", artist.path("name").asText(), "twitter_screen_name", artist.path("twitter_screen_name").asText())));
        });
    }
}
