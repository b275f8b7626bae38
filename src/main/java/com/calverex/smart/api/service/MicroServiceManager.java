/*
 * Caches one implementation per MicroService type in a concurrent map, so ServiceLoader runs again
 * only until a matching candidate has been stored.
 */
package com.calverex.smart.api.service;

import com.calverex.smart.thingmodule_annotation.ThingService;

import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Finds the @ThingService implementation of a MicroService type. Implementations are registered
 * under META-INF/services, one file per service type.
 */
public final class MicroServiceManager {
    private static final Map<Class<?>, MicroService> SERVICES = new ConcurrentHashMap<>();

    private MicroServiceManager() {
    }

    public static <T extends MicroService> T findServiceByInterface(Class<T> type) {
        MicroService service = SERVICES.get(type);
        // Two threads that both miss the cache may each load a candidate, and the later put
        // replaces the earlier.
        if (service == null) {
            for (T candidate : ServiceLoader.load(type, type.getClassLoader())) {
                // Candidates without the annotation are skipped; if none has it, nothing is
                // cached, null is returned, and the next call loads again.
                if (candidate.getClass().isAnnotationPresent(ThingService.class)) {
                    service = candidate;
                    SERVICES.put(type, service);
                    break;
                }
            }
        }
        return type.cast(service);
    }
}
