package com.calverex.sdk.matterlib;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public final class MethodImplChecker {

    private MethodImplChecker() {
    }

    /**
     * The names of the interface default methods that the class leaves to the interface.
     */
    public static List<String> getUnimplementedMethods(Class<?> clazz) {
        List<String> names = new ArrayList<>();
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            for (Class<?> itf : c.getInterfaces()) {
                for (Method method : itf.getMethods()) {
                    if (method.isDefault() && !names.contains(method.getName())) {
                        try {
                            if (clazz.getMethod(method.getName(), method.getParameterTypes()).getDeclaringClass().isInterface()) {
                                names.add(method.getName());
                            }
                        } catch (NoSuchMethodException ignored) {
                            // not public on the class: nothing to check
                        }
                    }
                }
            }
        }
        return names;
    }
}
