package backend;

import java.util.List;
import java.util.stream.Collectors;

/** What the backend replacement keeps that no API call of the app reads back, as the tests check it. */
public final class Kept {
    private Kept() {}

    /** The text of each status update. */
    public static List<String> tweets(BackendServer s) {
        return s.store.tweets.stream().map(t -> t.path("text").asText()).collect(Collectors.toList());
    }

    /** Each check-in as "venue name: shout". */
    public static List<String> checkins(BackendServer s) {
        return s.store.checkins.stream().map(c -> c.path("venue").path("name").asText() + ": " + c.path("shout").asText()).collect(Collectors.toList());
    }

    /** Where a post's song came from (search, ixdavan, now_playing, ...). */
    public static String songSource(BackendServer s, String postId) {
        return s.store.post(postId).songSource;
    }

    /** The services a post was shared to, in order. */
    public static List<String> shares(BackendServer s, String postId) {
        return s.store.post(postId).shares;
    }
}
