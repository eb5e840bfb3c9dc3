// In-memory state of the backend stand-in (users, posts, reactions, comments, notifications, requests) plus the catalog read from stubs/data, and the JSON shapes the app reads.
package backend;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Store {
    static final ObjectMapper M = new ObjectMapper().enable(JsonParser.Feature.ALLOW_COMMENTS);
    static final Pattern HASHTAG = Pattern.compile("#([\\p{L}\\p{N}_]+)");
    static final Pattern MENTION = Pattern.compile("@(\\w+)");

    final String base;
    final List<ObjectNode> songs = new ArrayList<>(), places = new ArrayList<>(), regions = new ArrayList<>(), artists = new ArrayList<>();
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, String> tokens = new HashMap<>();
    final List<Post> posts = new ArrayList<>();
    final List<Notif> notifs = new ArrayList<>();
    final List<SongRequest> requests = new ArrayList<>();
    final List<ObjectNode> invites = new ArrayList<>();
    final Map<String, byte[]> photos = new HashMap<>();
    final List<ObjectNode> tweets = new ArrayList<>(), checkins = new ArrayList<>();
    final Map<String, List<String>> pools = new HashMap<>();
    private long seq = 1000;

    static class Link { String uid, name, token, secret; }

    static class User {
        String id, username, email, password, name, bio, website, profilePhoto, coverPhoto;
        final Map<String, Link> links = new LinkedHashMap<>();
        final Set<String> publicLinks = new LinkedHashSet<>(), follows = new LinkedHashSet<>(), blocks = new LinkedHashSet<>();
        final Set<String> fbNotifications = new LinkedHashSet<>(Arrays.asList("reaction", "comment"));
        final Map<String, String> settings = new HashMap<>();
    }

    static class Reaction { String id, userId, postId, type, created; }

    static class Comment { String id, userId, postId, body, created; }

    static class Post {
        String id, userId, songId, placeId, description, photo, imageSource, songSource, dedicatedTo, created;
        final List<String> tagged = new ArrayList<>(), shares = new ArrayList<>();
        final List<Reaction> reactions = new ArrayList<>();
        final List<Comment> comments = new ArrayList<>();
        int views;

        int count(String type) {
            int n = 0;
            for (Reaction r : reactions) if (r.type.equals(type)) n++;
            return n;
        }

        int score() { return count("like") + 2 * count("love") + comments.size(); }

        Set<String> hashtags() {
            Set<String> tags = new LinkedHashSet<>();
            Matcher m = HASHTAG.matcher(description == null ? "" : description);
            while (m.find()) tags.add(m.group(1).toLowerCase());
            return tags;
        }
    }

    static class Notif { String id, userId, action, actorId, postId, created, message; Comment comment; }

    static class SongRequest { String id, userId, requesterId, postId, created, updated; }

    Store(File dataDir, String base) throws IOException {
        this.base = base;
        load(new File(dataDir, "songs.json"), songs);
        load(new File(dataDir, "places.json"), places);
        load(new File(dataDir, "regions.json"), regions);
        load(new File(dataDir, "artists.json"), artists);
    }

    private static void load(File f, List<ObjectNode> into) throws IOException {
        for (JsonNode n : M.readTree(f)) into.add((ObjectNode) n);
    }

    String nextId() { return String.valueOf(++seq); }

    static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    // ---------- lookups ----------

    User byToken(String token) { return token == null ? null : users.get(tokens.get(token)); }

    /** An id, or a username in any case. */
    User findUser(String idOrName) {
        if (idOrName == null) return null;
        if (users.containsKey(idOrName)) return users.get(idOrName);
        for (User u : users.values()) if (u.username.equalsIgnoreCase(idOrName)) return u;
        return null;
    }

    User byEmail(String email) {
        for (User u : users.values()) if (u.email != null && u.email.equalsIgnoreCase(email)) return u;
        return null;
    }

    Post post(String id) {
        for (Post p : posts) if (p.id.equals(id)) return p;
        return null;
    }

    ObjectNode song(String id) {
        for (ObjectNode s : songs) if (s.path("id").asText().equals(id)) return s;
        return null;
    }

    ObjectNode venueByFsq(String fsq) {
        for (ObjectNode v : places) if (v.path("foursquare_venue_id").asText().equals(fsq)) return v;
        return null;
    }

    ObjectNode region(String id) {
        for (ObjectNode r : regions) if (r.path("id").asText().equals(id)) return r;
        return null;
    }

    ObjectNode artist(String name) {
        for (ObjectNode a : artists) if (a.path("name").asText().equalsIgnoreCase(name)) return a;
        return null;
    }

    String issueToken(User u) {
        String t = UUID.randomUUID().toString().replace("-", "");
        tokens.put(t, u.id);
        return t;
    }

    boolean blockedBetween(User a, String otherId) {
        User b = users.get(otherId);
        return a != null && b != null && (a.blocks.contains(b.id) || b.blocks.contains(a.id));
    }

    void notify(String to, String action, User actor, Post post, Comment comment, String message) {
        if (to == null || actor == null || to.equals(actor.id) || !users.containsKey(to) || blockedBetween(actor, to)) return;
        Notif n = new Notif();
        n.id = nextId(); n.userId = to; n.action = action; n.actorId = actor.id; n.postId = post == null ? null : post.id;
        n.comment = comment; n.created = now(); n.message = actor.username + " " + message + ".";
        notifs.add(0, n);
    }

    /** Region ids of a post's place ("f" venue or "g" region). */
    List<String> regionIdsOf(String placeId) {
        List<String> ids = new ArrayList<>();
        if (placeId == null) return ids;
        if (placeId.startsWith("f")) {
            ObjectNode v = venueByFsq(placeId.substring(1));
            if (v != null) for (JsonNode r : v.path("region_ids")) ids.add(r.asText());
        } else if (placeId.startsWith("g")) {
            ObjectNode r = region(placeId.substring(1));
            if (r != null) {
                ids.add(r.path("id").asText());
                if (r.has("parent_id")) ids.add(r.path("parent_id").asText());
            }
        }
        return ids;
    }

    /** [lat, lng] of a place, or null. */
    double[] coordsOf(String placeId) {
        ObjectNode n = placeId == null ? null : placeId.startsWith("f") ? venueByFsq(placeId.substring(1))
                : placeId.startsWith("g") ? region(placeId.substring(1)) : null;
        return n == null ? null : new double[]{n.path("lat").asDouble(), n.path("lng").asDouble()};
    }

    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ---------- JSON ----------

    /** Builds an object from key/value pairs, leaving out null values. */
    static ObjectNode obj(Object... kv) {
        ObjectNode o = M.createObjectNode();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            String k = (String) kv[i];
            if (v == null) continue;
            if (v instanceof JsonNode) o.set(k, (JsonNode) v);
            else if (v instanceof Collection) o.set(k, arr((Collection<?>) v));
            else if (v instanceof Boolean) o.put(k, (Boolean) v);
            else if (v instanceof Integer) o.put(k, (Integer) v);
            else if (v instanceof Double) o.put(k, (Double) v);
            else o.put(k, v.toString());
        }
        return o;
    }

    static ArrayNode arr(Collection<?> items) {
        ArrayNode a = M.createArrayNode();
        for (Object x : items) {
            if (x instanceof JsonNode) a.add((JsonNode) x);
            else a.add(String.valueOf(x));
        }
        return a;
    }

    /** thumb/small/medium/large/original URLs of one stored photo or one placeholder image. */
    ObjectNode imageUrls(String photoId, String placeholder) {
        ObjectNode o = M.createObjectNode();
        for (String size : new String[]{"thumb", "small", "medium", "large", "original"}) {
            o.put(size, photoId != null ? base + "/photos/" + photoId + ".jpg?size=" + size : base + "/images/" + placeholder + "_" + size + ".png");
        }
        return o;
    }

    ObjectNode userJson(User u) {
        int likes = 0, received = 0, postsCount = 0, popular = 0, comments = 0, reactions = 0, followers = 0;
        for (Post p : posts) {
            for (Reaction r : p.reactions) if (r.userId.equals(u.id)) { reactions++; if (r.type.equals("like")) likes++; }
            for (Comment c : p.comments) if (c.userId.equals(u.id)) comments++;
            if (p.userId.equals(u.id)) { postsCount++; received += p.reactions.size(); if (p.score() > 0) popular++; }
        }
        for (User o : users.values()) if (o.follows.contains(u.id)) followers++;
        ObjectNode linked = M.createObjectNode();
        for (String prov : u.publicLinks) {
            Link l = u.links.get(prov);
            if (l != null) linked.set(prov, obj("provider_user_id", l.uid, "profile_url", profileUrl(prov, l)));
        }
        return obj("id", u.id, "username", u.username, "name", u.name, "fullname", u.name, "bio", u.bio, "website_url", u.website, "verified", false,
                "profile_image_urls", imageUrls(u.profilePhoto, "avatars/" + u.id),
                "cover_image_urls", imageUrls(u.coverPhoto, "covers/" + u.id),
                "counts", obj("likes", likes, "likes_received", received, "followers", followers, "followees", u.follows.size(),
                        "posts", postsCount, "popular_posts", popular, "comments", comments, "reactions", reactions),
                "public_linked_accounts", linked);
    }

    /** A user row of a user list: the user, with a nested "user" holding the id as the list taps read it. */
    ObjectNode listUserJson(User u) {
        ObjectNode o = userJson(u);
        o.set("user", obj("id", u.id));
        return o;
    }

    ObjectNode accountJson(User u) {
        ObjectNode o = userJson(u);
        o.put("email", u.email == null ? "" : u.email);
        ArrayNode auths = o.putArray("authentications");
        for (Map.Entry<String, Link> e : u.links.entrySet())
            auths.add(obj("provider", e.getKey(), "name", e.getValue().name, "provider_user_id", e.getValue().uid));
        return o;
    }

    String profileUrl(String provider, Link l) {
        return base + "/ext/" + (provider.equals("facebook") ? "www.facebook.com" : provider.equals("twitter") ? "twitter.com" : "foursquare.com/user") + "/" + l.uid;
    }

    ObjectNode placeJson(String placeId) {
        if (placeId == null) return null;
        if (placeId.startsWith("f")) {
            ObjectNode v = venueByFsq(placeId.substring(1));
            if (v == null) return null;
            return obj("id", placeId, "name", v.path("name").asText(), "formatted_address", v.path("formatted_address").asText(),
                    "icon_url", v.path("icon_url").asText(), "foursquare_venue_id", v.path("foursquare_venue_id").asText(),
                    "region_ids", v.path("region_ids"), "category", v.path("category").asText(), "is_venue", true, "is_neighborhood", false,
                    "coordinates", M.createArrayNode().add(v.path("lng").asDouble()).add(v.path("lat").asDouble()));
        }
        ObjectNode r = placeId.startsWith("g") ? region(placeId.substring(1)) : null;
        if (r == null) return null;
        return obj("id", placeId, "name", r.path("name").asText(), "formatted_address", r.path("formatted_address").asText(),
                "icon_url", base + "/images/icons/region.png", "region_ids", regionIdsOf(placeId),
                "is_neighborhood", r.path("is_neighborhood").asBoolean(), "is_venue", false,
                "coordinates", M.createArrayNode().add(r.path("lng").asDouble()).add(r.path("lat").asDouble()));
    }

    ObjectNode reactionJson(Reaction r) {
        return obj("id", r.id, "user_id", r.userId, "post_id", r.postId, "reaction_type", r.type, "created_at", r.created);
    }

    ObjectNode commentJson(Comment c) {
        return obj("id", c.id, "user_id", c.userId, "post_id", c.postId, "body", c.body, "created_at", c.created);
    }

    ObjectNode postJson(Post p, int maxComments) {
        ArrayNode reactions = M.createArrayNode(), comments = M.createArrayNode();
        for (Reaction r : p.reactions) reactions.add(reactionJson(r));
        for (Comment c : p.comments.subList(Math.max(0, p.comments.size() - maxComments), p.comments.size())) comments.add(commentJson(c));
        ObjectNode song = song(p.songId);
        ObjectNode images = p.photo != null ? imageUrls(p.photo, null)
                : song != null && song.has("album_art_urls") ? song.get("album_art_urls").deepCopy() : imageUrls(null, "art/" + p.songId);
        return obj("id", p.id, "created_at", p.created, "description", p.description, "url", base + "/posts/" + p.id,
                "short_url", base + "/p/" + p.id, "user_id", p.userId, "song_id", p.songId, "place_id", p.placeId,
                "image_type", p.photo != null ? "photo" : "album_art", "image_source", p.imageSource, "dedicated_user_id", p.dedicatedTo,
                "image_urls", images,
                "counts", obj("likes", p.count("like"), "loves", p.count("love"), "comments", p.comments.size(), "views", p.views),
                "tagged_user_ids", p.tagged, "reactions", reactions, "comments", comments);
    }

    /** username -> id of every existing user named with @ in the texts. */
    ObjectNode atMentions(Collection<String> texts) {
        ObjectNode o = M.createObjectNode();
        for (String t : texts) {
            Matcher m = MENTION.matcher(t == null ? "" : t);
            while (m.find()) {
                User u = findUser(m.group(1));
                if (u != null && u.username.equalsIgnoreCase(m.group(1))) o.put(m.group(1), u.id);
            }
        }
        return o;
    }

    ObjectNode currentUser(User me) {
        ObjectNode o = M.createObjectNode();
        if (me == null) return o;
        o.set("followed_user_ids", arr(me.follows));
        o.set("blocked_user_ids", arr(me.blocks));
        return o;
    }

    /** A feed page: posts and the users, songs, places, mentions and own reactions they refer to. */
    ObjectNode feed(List<Post> page, User me, ObjectNode pagination, boolean single) {
        ArrayNode postsJson = M.createArrayNode(), myReactions = M.createArrayNode();
        Set<String> userIds = new LinkedHashSet<>(), songIds = new LinkedHashSet<>(), placeIds = new LinkedHashSet<>();
        List<String> texts = new ArrayList<>();
        for (Post p : page) {
            postsJson.add(postJson(p, single ? Integer.MAX_VALUE : 3));
            userIds.add(p.userId); userIds.addAll(p.tagged);
            if (p.dedicatedTo != null) userIds.add(p.dedicatedTo);
            songIds.add(p.songId);
            if (p.placeId != null) placeIds.add(p.placeId);
            texts.add(p.description);
            for (Reaction r : p.reactions) {
                userIds.add(r.userId);
                if (me != null && r.userId.equals(me.id)) myReactions.add(reactionJson(r));
            }
            for (Comment c : p.comments) { userIds.add(c.userId); texts.add(c.body); }
        }
        ObjectNode mentions = atMentions(texts);
        mentions.fields().forEachRemaining(e -> userIds.add(e.getValue().asText()));
        ArrayNode usersJson = M.createArrayNode(), songsJson = M.createArrayNode(), placesJson = M.createArrayNode();
        for (String id : userIds) if (users.containsKey(id)) usersJson.add(userJson(users.get(id)));
        for (String id : songIds) if (song(id) != null) songsJson.add(song(id));
        for (String id : placeIds) if (placeJson(id) != null) placesJson.add(placeJson(id));
        ObjectNode cu = currentUser(me);
        cu.set("reactions", myReactions);
        ObjectNode o = obj("users", usersJson, "songs", songsJson, "places", placesJson, "at_mentions", mentions, "current_user", cu, "pagination", pagination);
        if (single) o.set("post", postsJson.get(0));
        else o.set("posts", postsJson);
        return o;
    }
}
