// Handlers of the backend stand-in for the older API (the /v1 paths io.SongCheckRequest sends): the /v2 answers over the same state, with the page numbers, tracks and users the older screens read.
package backend;

import static backend.BackendServer.*;
import static backend.Store.obj;

import backend.Store.Post;
import backend.Store.User;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.*;

final class ApiV1 {
    private ApiV1() {}

    /** Runs the /v2 route of the same path for the same user, the page turned into its lower bound. */
    static ObjectNode v2(BackendServer s, Req r, String method, int size) throws Exception {
        Req q = new Req(method, r.path.replaceFirst("^/v1/", "/v2/"));
        q.params.putAll(r.params);
        q.files.putAll(r.files);
        q.me = r.me;
        q.params.put("lower_bound", Collections.singletonList(String.valueOf((page(r) - 1) * size)));
        Res res = s.dispatch(q);
        JsonNode out = Store.M.readTree(res.body);
        if (res.status >= 400) throw new Fail(res.status, "invalid_params", out.path("errors").path(0).path("message").asText());
        return (ObjectNode) out;
    }

    static int page(Req r) { return Math.max(1, r.pInt("page", 1)); }

    /** next_page is the following page number, or null on the last page. */
    static ObjectNode paged(ObjectNode o, Req r) {
        JsonNode pag = o.path("pagination");
        o.set("next_page", pag.has("lower_bound") || !pag.path("is_last_page").asBoolean(true) ? Store.M.valueToTree(page(r) + 1) : NullNode.getInstance());
        return o;
    }

    static ObjectNode user(Store st, User u, User me) {
        ObjectNode j = st.userJson(u), c = (ObjectNode) j.get("counts");
        return obj("id", u.id, "username", u.username, "fullname", u.name == null ? "" : u.name, "image", j.path("profile_image_urls").path("small").asText(),
                "bio", u.bio == null ? "" : u.bio, "url", u.website == null ? "" : u.website, "tracks_count", c.path("posts").asInt(),
                "likes_count", c.path("likes").asInt(), "loves_count", c.path("reactions").asInt() - c.path("likes").asInt(),
                "friends_count", c.path("followees").asInt(), "followers_count", c.path("followers").asInt(),
                "current_user_following", me != null && me.follows.contains(u.id), "user", obj("id", u.id));
    }

    static ObjectNode track(Store st, Post p) {
        ObjectNode song = st.song(p.songId), place = st.placeJson(p.placeId);
        ObjectNode t = obj("id", p.id, "created_at", p.created, "description", p.description, "user_id", p.userId,
                "track_name", song.path("name").asText(), "artist_name", song.path("artist_display_name").asText(),
                "image", st.postJson(p, 0).path("image_urls").path("large").asText(), "has_image", p.photo != null,
                "likes_count", p.count("like"), "loves_count", p.count("love"), "comments_count", p.comments.size());
        if (song.has("itunes")) t.setAll(obj("itunes_preview_url", song.path("itunes").path("preview_url").asText(),
                "itunes_linkshare_url", song.path("itunes").path("view_url").asText()));
        if (song.has("rdio")) t.setAll(obj("rdio_track_key", song.path("rdio").path("key").asText(),
                "rdio_short_url", song.path("rdio").path("short_url").asText(), "rdio_linkshare_url", song.path("rdio").path("short_url").asText()));
        if (place != null) t.setAll(p.placeId.startsWith("f") ? obj("venue_id", p.placeId.substring(1), "venue_name", place.path("name").asText())
                : obj("region_id", p.placeId.substring(1), "region_name", place.path("name").asText()));
        return t;
    }

    /** A feed answer with its posts also as "tracks" rows. */
    static ObjectNode tracks(Store st, Req r, ObjectNode feed) {
        ArrayNode rows = feed.putArray("tracks");
        for (JsonNode post : feed.path("posts")) {
            Post p = st.post(post.path("id").asText());
            rows.add(obj("track", track(st, p), "user", user(st, st.users.get(p.userId), r.me),
                    "likes_count", p.count("like"), "loves_count", p.count("love"), "comments_count", p.comments.size()));
        }
        return paged(feed, r);
    }

    static ObjectNode users(Store st, Req r, ObjectNode list) {
        ArrayNode rows = Store.M.createArrayNode();
        for (JsonNode u : list.path("users")) rows.add(user(st, st.users.get(u.path("id").asText()), r.me));
        list.set("users", rows);
        return paged(list, r);
    }

    static ObjectNode reactions(Store st, Req r, Post p, String type) {
        ArrayNode rows = Store.M.createArrayNode();
        for (Store.Reaction x : p.reactions)
            if (x.type.equals(type)) rows.add(obj("id", x.id, "user_id", x.userId, "user", user(st, st.users.get(x.userId), r.me)));
        return obj(type + "s", rows, "current_user_" + type + "d", r.me != null && p.reactions.stream().anyMatch(x -> x.type.equals(type) && x.userId.equals(r.me.id)));
    }

    static void register(BackendServer s) {
        Store st = s.store;
        for (String feed : new String[]{"/v1/feeds/friends", "/v1/users/[^/]+/(posts|popular)", "/v1/posts/trending"})
            s.on("GET", feed, r -> json(tracks(st, r, v2(s, r, "GET", Api.FEED_PAGE))));
        s.on("GET", "/v1/users/([^/]+)/(like|love)s", r -> {
            User u = Api.user(st, r, r.g(1));
            List<Post> all = Api.posts(st, r.me, p -> p.reactions.stream().anyMatch(x -> x.userId.equals(u.id) && x.type.equals(r.g(2))));
            int from = (page(r) - 1) * Api.FEED_PAGE;
            return json(tracks(st, r, st.feed(Api.slice(all, from, Api.FEED_PAGE), r.me, Api.boundPagination(all.size(), from, Api.FEED_PAGE), false)));
        });
        s.on("GET", "/v1/places/([^/]+)/posts", r -> {
            ObjectNode out = tracks(st, r, v2(s, r, "GET", Api.FEED_PAGE)), place = st.placeJson(r.g(1));
            ObjectNode v = r.g(1).startsWith("f") ? st.venueByFsq(r.g(1).substring(1)) : null;
            if (v == null) out.set("region", obj("region_id", r.g(1).substring(1), "region_name", place.path("name").asText()));
            else out.set("venue", obj("venue_id", r.g(1).substring(1), "venue_name", v.path("name").asText(), "geolat", v.path("lat").asDouble(),
                    "geolon", v.path("lng").asDouble(), "address", v.path("address").asText(), "city", v.path("city").asText(),
                    "state", v.path("state").asText(), "image", v.path("icon_url").asText()));
            return json(out);
        });
        s.on("GET", "/v1/posts/([^/]+)", r -> {
            Post p = Api.post(st, r, r.g(1));
            ArrayNode comments = Store.M.createArrayNode();
            for (Store.Comment c : p.comments)
                comments.add(obj("id", c.id, "body", c.body, "created_at", c.created, "user", user(st, st.users.get(c.userId), r.me)));
            ObjectNode o = obj("track", track(st, p), "user", user(st, st.users.get(p.userId), r.me), "comments", comments,
                    "likes_count", p.count("like"), "loves_count", p.count("love"), "comments_count", p.comments.size());
            o.setAll(reactions(st, r, p, "like"));
            o.setAll(reactions(st, r, p, "love"));
            return json(o);
        });
        s.on("POST", "/v1/posts", r -> {
            for (String[] n : new String[][]{{"track_name", "song_name"}, {"artist_name", "song_artist_name"}, {"broadcast_source", "song_source"}})
                if (r.p(n[0]) != null) r.params.put(n[1], r.params.get(n[0]));
            for (String prov : new String[]{"twitter", "foursquare"}) if (r.p(prov) != null) r.params.put("post_to_" + prov, Collections.singletonList("true"));
            if (r.p("simplegeo_handle") != null) r.params.put("place_id", Collections.singletonList("g" + r.p("simplegeo_handle")));
            Post p = st.post(v2(s, r, "POST", 0).path("post").path("id").asText());
            ObjectNode t = track(st, p), song = st.song(p.songId);
            String text = song.path("name").asText() + " by " + song.path("artist_display_name").asText();
            t.setAll(obj("foursquare_vid", r.p("foursquare_venue_id"), "foursquare_string", "Listening to " + text,
                    "tweet_string", "Listening to " + text + " " + BASE + "/p/" + p.id + " #SoundTracking"));
            return json(obj("track", t));
        });
        s.on("POST", "/v1/users", r -> {
            String username = r.p("username", ""), provider = r.p("provider", ""), token = r.p("token", "");
            if (!Api.USERNAME.matcher(username).matches()) throw new Fail(400, "invalid_username", "Usernames use only letters, numbers and underscores, up to 30 characters");
            if (st.findUser(username) != null) throw new Fail(409, "username_taken", "The username " + username + " is taken");
            if (token.isEmpty()) throw new Fail(400, "invalid_token", "The " + provider + " sign-in gave no token");
            String uid = r.p("uid", Api.identity(provider, token));
            if (Api.linkedTo(st, provider, uid) != null) throw new Fail(409, "already_linked", "This " + provider + " account is linked to another user");
            User u = Api.newUser(st, username);
            Api.link(st, u, provider, token, r.p("secret"), uid);
            return json(obj("access_token", st.issueToken(u), "user", st.accountJson(u)));
        });
        for (String list : new String[]{"/v1/users/[^/]+/(followers|followees)", "/v1/users/self/friends/[^/]+", "/v1/users/search"})
            s.on("GET", list, r -> json(users(st, r, v2(s, r, "GET", Api.USER_PAGE))));
        s.on("GET", "/v1/users/([^/]+)", r -> json(obj("user", user(st, Api.user(st, r, r.g(1)), r.me))));
        s.on("GET", "/v1/notifications", r -> json(paged(v2(s, r, "GET", Api.USER_PAGE), r)));
    }
}
