// Handlers of the backend stand-in for catalog lookups (songs, artists, venues, regions, images from stubs/data), the outside APIs under /ext/<host>/ (video search, photo feed, artist images, status updates, check-ins), web pages and image bytes.
package backend;

import static backend.BackendServer.*;
import static backend.Store.obj;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class Catalog {
    private Catalog() {}

    /** Every word of the query occurs in the song's name, artist or album. */
    static boolean songMatches(JsonNode s, String q) {
        String hay = (s.path("name").asText() + " " + s.path("artist_display_name").asText() + " " + s.path("album_name").asText()).toLowerCase();
        for (String w : q.toLowerCase().split("\\s+")) if (!hay.contains(w)) return false;
        return true;
    }

    static String slug(String s) { return s.toLowerCase().replaceAll("[^a-z0-9]+", "_"); }

    /** Catalog songs, each also with the artwork_url that the older song model reads. */
    static ArrayNode songs(Store st, int limit, java.util.function.Predicate<ObjectNode> keep) {
        ArrayNode a = Store.M.createArrayNode();
        st.songs.stream().filter(keep).limit(limit).forEach(x -> a.add(x.deepCopy().put("artwork_url", x.path("album_art_urls").path("large").asText())));
        return a;
    }

    /** A catalog place in the shape the place lists read; distance in metres from lat/lng. */
    static ObjectNode venueJson(Store st, ObjectNode v, double lat, double lng) {
        ObjectNode o = st.placeJson("f" + v.path("foursquare_venue_id").asText());
        o.put("distance", (int) Math.round(Store.km(lat, lng, v.path("lat").asDouble(), v.path("lng").asDouble()) * 1000));
        return o;
    }

    static void register(BackendServer s) {
        Store st = s.store;
        s.on("GET", "/v2/songs/search\\.json", r -> {
            String q = r.p("q", ""), artist = r.p("artist_name", "");
            int limit = Math.max(1, r.pInt("limit", 50));
            ArrayNode found = songs(st, limit, x -> songMatches(x, q) && x.path("artist_display_name").asText().toLowerCase().contains(artist.toLowerCase()));
            return json(obj("songs", found, "pagination", obj("current_page", 1, "is_last_page", true)));
        });
        s.on("GET", "/v2/songs/lookup\\.json", r -> {
            List<String> itunes = r.params.getOrDefault("itunes_song_ids[]", Collections.emptyList());
            String artist = r.p("artist_name", "").toLowerCase(), name = r.p("name", "").toLowerCase();
            ArrayNode found = songs(st, r.pInt("limit", 50), x -> itunes.contains(x.path("itunes").path("song_id").asText()));
            if (found.size() == 0) found = songs(st, r.pInt("limit", 50), x -> x.path("artist_display_name").asText().toLowerCase().equals(artist)
                    && x.path("name").asText().toLowerCase().contains(name));
            if (found.size() == 0) throw new Fail(404, "not_found", "No song matches " + artist + " " + name);
            return json(obj("song", found.get(0), "songs", found));
        });
        s.on("GET", "/v2/artists/search\\.json", r -> {
            String q = r.p("q", "").toLowerCase();
            List<ObjectNode> found = st.artists.stream().filter(a -> a.path("name").asText().toLowerCase().contains(q))
                    .map(a -> obj("id", slug(a.path("name").asText()), "name", a.path("name").asText())).collect(Collectors.toList());
            return json(obj("artists", found));
        });
        s.on("GET", "/v2/artists/([^/]+)/songs\\.json", r ->
                json(obj("songs", songs(st, 200, x -> slug(x.path("artist_display_name").asText()).equals(r.g(1))))));
        s.on("GET", "/v2/venues/search", r -> {
            double lat = r.pDouble("lat"), lng = r.pDouble("lng");
            String q = r.p("q", "").toLowerCase();
            List<ObjectNode> found = st.places.stream()
                    .filter(v -> Store.km(lat, lng, v.path("lat").asDouble(), v.path("lng").asDouble()) <= 50)
                    .filter(v -> (v.path("name").asText() + " " + v.path("category").asText()).toLowerCase().contains(q))
                    .map(v -> venueJson(st, v, lat, lng)).sorted(Comparator.comparingInt(v -> v.path("distance").asInt())).collect(Collectors.toList());
            return json(obj("venues", found));
        });
        s.on("GET", "/v2/regions/search", r -> {
            double lat = r.pDouble("lat"), lng = r.pDouble("lng");
            ObjectNode best = null;
            for (ObjectNode g : st.regions)
                if (g.path("is_neighborhood").asBoolean() && Store.km(lat, lng, g.path("lat").asDouble(), g.path("lng").asDouble()) <= 50
                        && (best == null || Store.km(lat, lng, g.path("lat").asDouble(), g.path("lng").asDouble())
                        < Store.km(lat, lng, best.path("lat").asDouble(), best.path("lng").asDouble()))) best = g;
            if (best == null) throw new Fail(404, "not_found", "No neighborhood near " + lat + "," + lng);
            return json(obj("region", st.placeJson("g" + best.path("id").asText())));
        });
        s.on("GET", "/v2/images/search", r -> {
            String q = r.p("q", "").toLowerCase();
            ArrayNode images = Store.M.createArrayNode();
            for (ObjectNode a : st.artists)
                if (!q.isEmpty() && (q.contains(a.path("name").asText().toLowerCase()) || a.path("name").asText().toLowerCase().contains(q)))
                    for (JsonNode img : a.path("images")) {
                        ObjectNode styles = images.addObject().putObject("styles");
                        int w = img.path("width").asInt(), h = img.path("height").asInt();
                        String u = BASE + "/images/artists/" + img.path("id").asText();
                        styles.set("large", obj("url", u + "_large.png", "width", w, "height", h));
                        styles.set("small", obj("url", u + "_small.png", "width", w / 4, "height", h / 4));
                    }
            return json(obj("images", images));
        });

        // outside APIs, reached as /ext/<host>/<path>
        s.on("GET", "/ext/gdata\\.youtube\\.com/feeds/api/videos", r -> {
            String q = r.p("q", "");
            ArrayNode entries = Store.M.createArrayNode();
            st.songs.stream().filter(x -> !q.trim().isEmpty() && songMatches(x, q)).limit(r.pInt("max-results", 10)).forEach(x -> {
                String vid = "yt" + x.path("id").asText();
                ObjectNode e = entries.addObject();
                e.set("id", obj("$t", "tag:youtube.com,2008:video:" + vid));
                e.set("title", obj("$t", x.path("artist_display_name").asText() + " - " + x.path("name").asText()));
                e.set("media$group", obj("media$player", obj("url", BASE + "/ext/www.youtube.com/watch?v=" + vid)));
                e.set("yt$accessControl", Store.arr(Arrays.asList(obj("action", "embed", "permission", "allowed"), obj("action", "syndicate", "permission", "allowed"))));
            });
            ObjectNode feed = obj();
            if (entries.size() > 0) feed.set("entry", entries);
            return json(obj("version", "1.0", "feed", feed));
        });
        // Any non-empty access_token is accepted here, and the media list is made up from the
        // token's hash and max_id, unlike the Instagram API, which rejects tokens it did not
        // issue.
        s.on("GET", "/ext/api\\.instagram\\.com/v1/users/self/media/recent/?", r -> {
            String token = r.p("access_token", "");
            if (token.isEmpty()) return json(400, obj("meta", obj("code", 400, "error_type", "OAuthParameterException", "error_message", "Missing access_token")));
            int maxId = r.pInt("max_id", 30), count = 12;
            ArrayNode data = Store.M.createArrayNode();
            for (int i = maxId - 1; i > 0 && data.size() < count; i--) {
                String u = BASE + "/images/instagram/" + Integer.toHexString(token.hashCode()) + "_" + i;
                data.add(obj("id", String.valueOf(i), "images", obj("standard_resolution", obj("url", u + "_large.png", "width", 612, "height", 612),
                        "low_resolution", obj("url", u + "_small.png", "width", 306, "height", 306))));
            }
            int last = data.size() == 0 ? 0 : data.get(data.size() - 1).path("id").asInt();
            return json(obj("pagination", last > 1 ? obj("next_max_id", String.valueOf(last)) : obj(), "data", data));
        });
        // Every request to this path is answered as an artist image lookup whatever its method
        // parameter, and no api_key is checked, unlike Last.fm, which dispatches on the method
        // parameter and requires an API key.
        s.on("GET", "/ext/ws\\.audioscrobbler\\.com/2\\.0/?", r -> {
            ObjectNode a = st.artist(r.p("artist", ""));
            if (a == null) return json(obj("error", 6, "message", "The artist you supplied could not be found"));
            ArrayNode image = Store.M.createArrayNode();
            for (JsonNode img : a.path("images")) {
                String u = BASE + "/images/artists/" + img.path("id").asText();
                image.addObject().set("sizes", obj("size", Arrays.asList(obj("#text", u + "_original.png", "name", "original"),
                        obj("#text", u + "_large.png", "name", "large"), obj("#text", u + "_square.png", "name", "largesquare"),
                        obj("#text", u + "_small.png", "name", "medium"))));
            }
            return json(obj("images", obj("image", image, "@attr", obj("artist", a.path("name").asText()))));
        });
        s.on("POST", "/ext/api\\.twitter\\.com/1\\.1/statuses/update\\.json", r -> {
            // Only the presence of an oauth_token in the Authorization header is checked; the
            // OAuth signature is never verified as the Twitter API does, and the posted status is
            // only kept in memory.
            Matcher token = Pattern.compile("oauth_token=\"([^\"]+)\"").matcher(String.valueOf(r.auth));
            if (!token.find()) return json(401, obj("errors", Collections.singletonList(obj("code", 215, "message", "Bad Authentication data."))));
            if (r.p("status", "").isEmpty()) return json(403, obj("errors", Collections.singletonList(obj("code", 170, "message", "Missing required parameter: status."))));
            SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
            ObjectNode tweet = obj("id", st.nextId(), "text", r.p("status"), "created_at", f.format(new Date()),
                    "user", obj("id", token.group(1).hashCode() & 0x7fffffff, "screen_name", Api.identity("twitter", token.group(1))));
            st.tweets.add(tweet);
            return json(tweet);
        });
        s.on("POST", "/ext/api\\.foursquare\\.com/v2/checkins/add", r -> {
            String token = r.p("oauth_token", ""), venueId = r.p("venueId", "");
            ObjectNode venue = st.venueByFsq(venueId);
            // Any non-empty oauth_token is accepted, unlike the Foursquare API, which rejects
            // tokens it did not issue; the check-in is only kept in memory.
            if (token.isEmpty()) return json(401, obj("meta", obj("code", 401, "errorType", "invalid_auth", "errorDetail", "Missing access credentials.")));
            if (venue == null) return json(400, obj("meta", obj("code", 400, "errorType", "param_error", "errorDetail", "Value " + venueId + " is invalid for venue id")));
            ObjectNode checkin = obj("id", st.nextId(), "createdAt", (int) (System.currentTimeMillis() / 1000), "shout", r.p("shout", ""),
                    "venue", obj("id", venueId, "name", venue.path("name").asText()), "user", obj("id", Api.identity("foursquare", token)));
            st.checkins.add(checkin);
            return json(obj("meta", obj("code", 200), "response", obj("checkin", checkin)));
        });
        // Every image path and every Maps API request under /ext gets a 16x16 one-colour PNG
        // seeded by the path, whatever size or format is asked for, unlike the Google Static Maps
        // API, which renders the requested map at the requested size.
        s.on("GET", "/ext/[^/]+/.*\\.(png|jpg|jpeg|gif)|/ext/maps\\.googleapis\\.com/.*", r -> png(r.path));

        // pages, images and files served by URL
        for (String page : new String[]{"whatsnew", "tos", "faq", "notification_settings"})
            s.on("GET", "/" + page + "/?", r -> text("text/html; charset=utf-8", "<html><body><h1>SoundTracking</h1><p>" + page.replace('_', ' ') + "</p></body></html>"));
        s.on("GET", "/(posts|p|users)/([^/]+)", r -> text("text/html; charset=utf-8", "<html><body><a href=\"sdtk://" + (r.g(1).equals("users") ? "users" : "posts") + "/" + r.g(2) + "\">Open in SoundTracking</a></body></html>"));
        s.on("GET", "/photos/([0-9]+)\\.jpg", r -> {
            byte[] b = st.photos.get(r.g(1));
            if (b == null) throw new Fail(404, "not_found", "Photo not found");
            return new Res(200, "image/jpeg", b);
        });
        s.on("GET", "/images/.+|/regions/[^/]+/map", r -> png(r.path.replaceAll("_(thumb|small|medium|large|original|square)\\.png$", "")));
        s.on("GET", "/bundles/([^/]+)", r -> {
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            try (ZipOutputStream z = new ZipOutputStream(zip)) {
                z.putNextEntry(new ZipEntry("bundle.txt"));
                z.write(("MMID bundle " + r.g(1)).getBytes(StandardCharsets.UTF_8));
            }
            return new Res(200, "application/zip", zip.toByteArray());
        });
        s.on("GET", "/previews/([^/]+)", r -> new Res(200, "audio/mp4", ("preview " + r.g(1)).getBytes(StandardCharsets.UTF_8)));
    }
}
