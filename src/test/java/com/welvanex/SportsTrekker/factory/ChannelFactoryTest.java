package com.welvanex.SportsTrekker.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.JsonParser;
import com.welvanex.SportsTrekker.data.Channel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChannelFactoryTest {

    /** A4/A6: channel lists from the server skip entries without an id and map the keys the app reads. */
    @Test
    public void channelListParsing() {
        List<Channel> list = ChannelFactory.getChannelsFromJson(new JsonParser().parse(
                "[{\"id\":\"7\",\"title\":\"Rowing\",\"count\":12,\"avatar_image\":\"a.png\"},"
                        + "{\"title\":\"no id\"}, 3]").getAsJsonArray());
        assertEquals(1, list.size());
        assertEquals("Rowing", list.get(0).getTitle());
        assertEquals(12, list.get(0).getFollowerCount());
        assertEquals("a.png", list.get(0).getIconUri().toString());
    }

    /** A login answer whose token is missing or null gives no session. */
    @Test
    public void sessionWithoutToken() {
        assertNull(SessionFactory.getSessionFromJson(new JsonParser().parse("{}").getAsJsonObject()));
        assertNull(SessionFactory.getSessionFromJson(new JsonParser().parse("{\"token\":null}").getAsJsonObject()));
    }
}
