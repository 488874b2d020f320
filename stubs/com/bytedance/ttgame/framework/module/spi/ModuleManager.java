// Stand-in for the game SDK framework's service registry (the host that loads this module).
package com.bytedance.ttgame.framework.module.spi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public enum ModuleManager {
    INSTANCE;

    private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();

    /** The host's part: makes a service available under its interface; null removes it. */
    public <T> void registerService(Class<T> type, T service) {
        if (service == null) {
            services.remove(type);
        } else {
            services.put(type, service);
        }
    }

    public <T> T getService(Class<T> type) {
        return type.cast(services.get(type));
    }
}
