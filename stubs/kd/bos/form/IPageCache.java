/* Stand-in for the host platform's IPageCache: texts kept for one page across its requests. */
package kd.bos.form;

public interface IPageCache {

    String get(String key);

    void put(String key, String value);

    void remove(String key);
}
