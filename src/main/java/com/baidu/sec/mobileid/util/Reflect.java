/*
 * Looks up methods by name and, optionally, by exact parameter types, walking up the superclass
 * chain. It also invokes methods and turns reflection failures into unchecked exceptions. For a
 * non-interface class, the declared methods are cached per class; for an interface, getMethods is
 * called on each lookup. invoker, resolver and fallbackResolver are empty instances of interfaces
 * that declare no methods.
 */
package com.baidu.sec.mobileid.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.Arrays;
import java.util.Map;

public abstract class Reflect {
	/**
	 * The cache holds getDeclaredMethods results, which include non-public methods. That is why
	 * callers such as PhoneUtil.invokeMethod call setAccessible before invoking.
	 */
	private static final Map<Class<?>, Method[]> methodCache = new CacheMap<Class<?>, Method[]>(256);
	public static Invoker invoker = new Invoker() {};
	public static Resolver resolver = new Resolver() {};
	public static Resolver fallbackResolver = new Resolver() {};

    public interface Invoker {}
	public static interface Resolver {}
	public static Object invoke(Method method, Object instance) {
	    return invoke(method, instance, new Object[0]);
	}

	/**
	 * handleException throws on every path, so the IllegalStateException after it is not reached.
	 */
	public static Object invoke(Method method, Object instance, Object... args) {
		try {
			return method.invoke(instance, args);
		} catch (Exception e) {
			handleException(e);
		}

		throw new IllegalStateException("Should never get here");
	}

    /**
     * A null paramTypes returns the first method with that name in the order returned. Otherwise
     * the types must match exactly, so int.class does not match Integer.class and a subtype does
     * not match its supertype. For an interface, getMethods already includes inherited public
     * methods, and getSuperclass returns null, which ends the loop. Null is returned when nothing
     * matches.
     */
    public static Method findMethod(Class<?> clazz, String name, Class<?>... paramTypes) {
    	while (clazz != null) {
    		Method[] methods = (clazz.isInterface() ? clazz.getMethods() : getCachedMethods(clazz));
    		for (Method method : methods) {
    			if (name.equals(method.getName())
    					&& (paramTypes == null || Arrays.equals(paramTypes, method.getParameterTypes()))) {
    				return method;
    			}
    		}
    		clazz = clazz.getSuperclass();
    	}
        return null;
    }

    /**
     * Wraps NoSuchMethodException and IllegalAccessException in IllegalStateException, and unwraps
     * InvocationTargetException to the invoked method's own exception. Other runtime exceptions
     * are rethrown unchanged, and any remaining checked exception is wrapped.
     */
    public static void handleException(Exception e) {
        if (e instanceof NoSuchMethodException) {
            throw new IllegalStateException("Method not found: " + e.getMessage());
        }
        if (e instanceof IllegalAccessException) {
            throw new IllegalStateException("Could not access method: " + e.getMessage());
        }
        if (e instanceof InvocationTargetException) {
            rethrowTarget((InvocationTargetException) e);
        }
        if (e instanceof RuntimeException) {
            throw (RuntimeException) e;
        }
        throw new UndeclaredThrowableException(e);
    }

    /**
     * RuntimeException and Error pass through unchanged; a checked throwable is wrapped in
     * UndeclaredThrowableException.
     */
    public static void rethrow(Throwable ex) {
        if (ex instanceof RuntimeException) {
            throw (RuntimeException) ex;
        }
        if (ex instanceof Error) {
            throw (Error) ex;
        }
        throw new UndeclaredThrowableException(ex);
    }

    public static void rethrowTarget(InvocationTargetException ex) {
        rethrow(ex.getTargetException());
    }

    private static Method[] getCachedMethods(Class<?> clazz) {
    	Method[] result = methodCache.get(clazz);
    	// On the first lookup for a class, its declared-methods array is stored; later lookups get
    	// that same array back from the cache.
    	if (result == null) {
    		result = clazz.getDeclaredMethods();
    		methodCache.put(clazz, result);
    	}

    	return result;
    }
}
