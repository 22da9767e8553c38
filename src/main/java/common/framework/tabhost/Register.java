/*
 * Holds one shared registry of named objects, created on the first getInstance call. register
 * replaces any earlier value under the same key, and get returns null for keys never registered.
 */
package common.framework.tabhost;

import java.util.HashMap;
import java.util.Map;

/**
 * 用于获取信息的注册表
 */
public class Register {

    private final Map<String, Object> reg = new HashMap<String, Object>();

    private static Register sInstance;

    private Register() {

    }

    public static final Register getInstance() {
        if (sInstance == null) {
            sInstance = new Register();
        }

        return sInstance;
    }

    /**
     * 注册key=>val.
     */
    public void register(String key, Object val) {
        reg.put(key, val);
    }

    /**
     * 获取已注册的信息.
     */
    public Object get(String key) {
        return reg.get(key);
    }

}
