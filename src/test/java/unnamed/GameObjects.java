package unnamed;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reaches the running game's objects for the slip tests: instance methods, constructors and
 * fields (private ones too) of objects got through GameHarness.get. Calls go through method
 * handles, as GameHarness.call does, since MicroEmulator's class loader refuses Java's accessor
 * classes. Numbers are converted to the field's own type (short, byte, long).
 */
final class GameObjects {
    private GameObjects() {
    }

    static Object call(Object target, String name, Object... args) throws Exception {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    Object[] all = new Object[args.length + 1];
                    all[0] = target;
                    System.arraycopy(args, 0, all, 1, args.length);
                    return invoke(MethodHandles.lookup().unreflect(m), all);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** A new object of a game class, by the constructor with args.length parameters. */
    static Object make(GameHarness h, String cls, Object... args) throws Exception {
        for (Constructor<?> c : h.gameClass(cls).getDeclaredConstructors()) {
            if (c.getParameterTypes().length == args.length) {
                c.setAccessible(true);
                return invoke(MethodHandles.lookup().unreflectConstructor(c), args);
            }
        }
        throw new NoSuchMethodException(cls);
    }

    private static Object invoke(MethodHandle m, Object[] args) throws Exception {
        try {
            return m.invokeWithArguments(args);
        } catch (Exception | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    static Object get(Object o, String name) throws Exception {
        return field(o.getClass(), name).get(o);
    }

    static int getInt(Object o, String name) throws Exception {
        return ((Number) get(o, name)).intValue();
    }

    static void set(Object o, String name, Object value) throws Exception {
        Field f = field(o.getClass(), name);
        f.set(o, convert(f.getType(), value));
    }

    /** Writes a static of the game, converting a number to the field's type. */
    static void setStatic(GameHarness h, String classDotField, Object value) throws Exception {
        int dot = classDotField.lastIndexOf('.');
        Field f = field(h.gameClass(classDotField.substring(0, dot)), classDotField.substring(dot + 1));
        f.set(null, convert(f.getType(), value));
    }

    private static Object convert(Class<?> type, Object value) {
        if (!(value instanceof Number)) {
            return value;
        }
        Number n = (Number) value;
        if (type == short.class) {
            return n.shortValue();
        } else if (type == byte.class) {
            return n.byteValue();
        } else if (type == long.class) {
            return n.longValue();
        }
        return n.intValue();
    }
}
