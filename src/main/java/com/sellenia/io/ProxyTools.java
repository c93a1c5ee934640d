package com.sellenia.io;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.HashMap;

/**
 * This class contains some helper methods
 * for dynamic proxy classes (java.lang.reflect.Proxy).
 */
public class ProxyTools {
    /* Proxy constructors */
    private static HashMap proxies = new HashMap();

    /* How many proxies were created? */
    public static long proxiesCreated = 0;

    /**
     * Gets the real object behind the holder.
     * If it is neither a proxy class or an ObjectHolder
     * object, the method returns the given object.
     */
    public static Object getRealObject(Object obj) {
        // Unwraps one level only. A proxy whose handler is not an ObjectHolder is reported on
        // stderr and returned unchanged.
        if (obj == null) {
            return null;
        }
        if (Proxy.isProxyClass(obj.getClass())) {
            InvocationHandler handler = Proxy.getInvocationHandler(obj);
            if (ObjectHolder.class.isAssignableFrom(handler.getClass())) {
                return ((ObjectHolder)handler).getRealObject();
            } else {
                System.err.println("Unknown InvocationHandler: " + handler.getClass());
                return obj;
            }
        }
        return obj;
    }

    public static boolean isProxy(Object obj) {
        // obj must not be null.
        return Proxy.isProxyClass(obj.getClass());
    }

    public static Object createProxy(Class clazz, InvocationHandler handler)
    throws Exception {
        // The constructor is cached per interface under this lock, which also guards the counter.
        // Proxy.getProxyClass requires clazz to be an interface, and the proxy class is defined in
        // clazz's class loader.
        synchronized (proxies) {
            Constructor constructor = (Constructor)proxies.get(clazz);

            if (constructor == null) {
                Class proxyClass = Proxy.getProxyClass(clazz.getClassLoader(),
                                                       new Class[]{clazz});
                constructor = proxyClass.getConstructor(new Class[]{InvocationHandler.class});
                proxies.put(clazz, constructor);
            }
            proxiesCreated++;
            return constructor.newInstance(new Object[] {handler});
        }
    }
}
