package com.zalnovio.app.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands each part of the app the implementation that the start bound for a type.
 */
public class Injector
{
    /**
     * The single instance shared by every part of the app.
     */
    private static final Injector sInstance = new Injector();
    private final Map<Class<?>, Object> mBindings = new HashMap<Class<?>, Object>();

    public static Injector getInstance()
    {
        return sInstance;
    }

    public <T> void bind(Class<T> type, T implementation)
    {
        // Binding a type again replaces its earlier implementation.
        mBindings.put(type, implementation);
    }

    public <T> T inject(Class<T> type)
    {
        // Returns null for a type that was never bound.
        return type.cast(mBindings.get(type));
    }
}
