/*
 * Stand-in for the host platform's message publisher: keeps the messages it is sent, in order.
 */
package kd.bos.mq;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MessagePublisher {

    private static final List<Map.Entry<String, Object>> PUBLISHED = new ArrayList<>();

    public static synchronized void publish(String topic, Object message) {
        PUBLISHED.add(new AbstractMap.SimpleImmutableEntry<>(topic, message));
    }

    public static synchronized List<Map.Entry<String, Object>> getPublished() {
        return new ArrayList<>(PUBLISHED);
    }

    public static synchronized void clear() {
        PUBLISHED.clear();
    }
}
