package com.quavovel.soundtracking.models.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewPostUrlTest {
    @Test
    public void readsAndDecodesTheQuery() {
        NewPostUrl url = NewPostUrl.getFromStringUrl(
                "http://127.0.0.1/posts/new?song_source=itunes:42&prompt=What%2520now&description=a%2520b");
        assertEquals("itunes:42", url.song_source);
        assertEquals("What now", url.prompt);
        assertEquals("a b", url.description);
    }

    @Test
    public void aMissingPromptLeavesTheDescriptionUndecoded() {
        NewPostUrl url = NewPostUrl.getFromStringUrl("http://127.0.0.1/posts/new?description=a%2520b");
        assertNull(url.prompt);
        assertEquals("a%20b", url.description);
    }
}
