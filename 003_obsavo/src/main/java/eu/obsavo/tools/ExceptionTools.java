/*
 * Runs lambdas that throw checked exceptions and rethrows what they throw, and can map a throwable
 * onto a requested exception class even when it was loaded by another class loader. restore hands
 * back an object unchanged when it already is an instance of the target class. Otherwise it checks
 * that the object's own loader sees a class of the same name that the object belongs to, then
 * copies the object through Java serialization. Each check method tries its classes in order and
 * rethrows the first restored match, or else prints and rethrows the original. The checkOnly
 * methods also wrap a checked throwable in a RuntimeException, so callers need not declare it.
 */
package eu.obsavo.tools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ExceptionTools {

  /**
   * Uses force true, so a class-lookup or copy failure throws instead of returning null.
   */
  public static <T> T restore(T object) {
    return restore(object, true);
  }

  @SuppressWarnings("unchecked")
  public static <T> T restore(T object, boolean force) {
    if (object == null) {
      return null;
    } else {
      String clazzName = object.getClass().getName();
      try {
        return restore(object, (Class<T>) Class.forName(clazzName), force);
      } catch (ClassNotFoundException classNotFoundException) {
        if (force)
          throw new RuntimeException("The " + clazzName + " class is not available in the current classloader", classNotFoundException);
        return null;
      }
    }
  }

  public static <T> T restore(Object object, Class<T> clazz) {
    return restore(object, clazz, true);
  }

  @SuppressWarnings("unchecked")
  public static <T> T restore(Object object, Class<T> clazz, boolean force) {
    if (object == null) {
      return null;
    } else if (clazz.isInstance(object)) {
      return (T) object;
    } else {
      String clazzName = clazz.getName();
      try {
        // Prints to standard output on every call that reaches the copy path.
        System.out.println("Restoring a " + object.getClass() + " object as class " + clazzName);
        // Resolves the target name in the loader that defined the object, for example class Foo
        // from loader A when the target is Foo from loader B.
        final Class<?> sourceClazz = Class.forName(clazzName, true, object.getClass().getClassLoader());
        // Returns null even with force when the object is not of that type in its own loader, so
        // unrelated objects are never copied.
        if (!sourceClazz.isInstance(object)) return null;
      } catch (ClassNotFoundException classNotFoundException) {
        if (force)
          throw new RuntimeException("The " + clazzName + " class is not available in the source classloader", classNotFoundException);
        return null;
      }
      // serialize and deserialize the object so that it is reloaded from the current classloader
      try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
        try (ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream)) {
          objectOutputStream.writeObject(object);
          objectOutputStream.flush();
          try (ObjectInputStream objectInputStream = new ObjectInputStream(new ByteArrayInputStream(byteArrayOutputStream.toByteArray()))) {
            return (T) objectInputStream.readObject();
          } catch (Throwable t) {
            if (force) {
              throw new RuntimeException("Object restoration failed", t);
            }
          }
        }
      } catch (Throwable t) {
        if (force) {
          throw new RuntimeException("Object restoration failed", t);
        }
      }
    }

    // Reached only with force false after a failed copy.
    return null;
  }

  /**
   * Lets check accept a body that declares exactly the exception types given as class arguments.
   */
  @FunctionalInterface
  public interface CheckedRunnable<E extends Throwable> {
    void run() throws E;
  }

  @FunctionalInterface
  public interface CheckedRunnableE2<E extends Throwable, E2 extends Throwable> {
    void run() throws E, E2;
  }

  @FunctionalInterface
  public interface CheckedRunnableE3<E extends Throwable, E2 extends Throwable, E3 extends Throwable> {
    void run() throws E, E2, E3;
  }

  /**
   * restore runs with force false, so a class missing from either loader yields null and falls
   * through instead of masking the body's own failure.
   */
  public static <E extends Throwable> void check(Class<E> classE, CheckedRunnable<E> r) throws E {
    try {
      r.run();
    } catch (Throwable throwable) {
      E e;
      if ((e = restore(throwable, classE, false)) != null) {
        throw e;
      }
      throwable.printStackTrace();
      // Compiles because Java's precise rethrow knows the body can throw only E or unchecked
      // throwables.
      throw throwable;
    }
  }

  /**
   * Runtime exceptions and errors pass through unchanged, and any checked throwable is wrapped, so
   * the method declares nothing. The stack trace is always printed first.
   */
  public static void checkOnly(CheckedRunnable<Throwable> s) {
    try {
      s.run();
    } catch (Throwable throwable) {
      throwable.printStackTrace();
      if (throwable instanceof RuntimeException) {
        throw (RuntimeException) throwable;
      } else if (throwable instanceof Error) {
        throw (Error) throwable;
      } else {
        throw new RuntimeException(throwable);
      }
    }
  }

  /**
   * The body may throw any Throwable, so precise rethrow cannot apply and the instanceof chain is
   * needed to rethrow without declaring Throwable.
   */
  public static <E extends Throwable> void checkOnly(Class<E> classE, CheckedRunnable<Throwable> r) throws E {
    try {
      r.run();
    } catch (Throwable throwable) {
      E e;
      if ((e = restore(throwable, classE, false)) != null) {
        throw e;
      }
      // Printed only when no requested class matched.
      throwable.printStackTrace();
      if (throwable instanceof RuntimeException) {
        throw (RuntimeException) throwable;
      } else if (throwable instanceof Error) {
        throw (Error) throwable;
      } else {
        throw new RuntimeException(throwable);
      }
    }
  }

  /**
   * classE is tried before classE2, so a throwable that fits both is thrown as E.
   */
  public static <E extends Throwable, E2 extends Throwable> void check(Class<E> classE, Class<E2> classE2, CheckedRunnableE2<E, E2> r) throws E, E2 {
    try {
      r.run();
    } catch (Throwable throwable) {
      E e;
      if ((e = restore(throwable, classE, false)) != null) {
        throw e;
      }
      E2 e2;
      if ((e2 = restore(throwable, classE2, false)) != null) {
        throw e2;
      }
      throwable.printStackTrace();
      throw throwable;
    }
  }

  /**
   * Same order as the two-class check, but anything unmatched is rethrown or wrapped as in the
   * single-class checkOnly.
   */
  public static <E extends Throwable, E2 extends Throwable> void checkOnly(Class<E> classE, Class<E2> classE2, CheckedRunnable<Throwable> r) throws E, E2 {
    try {
      r.run();
    } catch (Throwable throwable) {
      E e;
      if ((e = restore(throwable, classE, false)) != null) {
        throw e;
      }
      E2 e2;
      if ((e2 = restore(throwable, classE2, false)) != null) {
        throw e2;
      }
      throwable.printStackTrace();
      if (throwable instanceof RuntimeException) {
        throw (RuntimeException) throwable;
      } else if (throwable instanceof Error) {
        throw (Error) throwable;
      } else {
        throw new RuntimeException(throwable);
      }
    }
  }

  /**
   * Tries E, then E2, then E3. A throwable matching none is rethrown unchanged after its trace is
   * printed.
   */
  public static <E extends Throwable, E2 extends Throwable, E3 extends Throwable> void check(Class<E> classE, Class<E2> classE2, Class<E3> classE3, CheckedRunnableE3<E, E2, E3> r)
          throws E, E2, E3 {
    try {
      r.run();
    } catch (Throwable throwable) {
      E e;
      if ((e = restore(throwable, classE, false)) != null) {
        throw e;
      }
      E2 e2;
      if ((e2 = restore(throwable, classE2, false)) != null) {
        throw e2;
      }
      E3 e3;
      if ((e3 = restore(throwable, classE3, false)) != null) {
        throw e3;
      }
      throwable.printStackTrace();
      throw throwable;
    }
  }

  /**
   * Each restore may serialize the throwable, so one failure can be copied up to three times
   * before one matches.
   */
  public static <E extends Throwable, E2 extends Throwable, E3 extends Throwable> void checkOnly(Class<E> classE, Class<E2> classE2, Class<E3> classE3, CheckedRunnable<Throwable> r)
          throws E, E2, E3 {
    try {
      r.run();
    } catch (Throwable throwable) {
      E e;
      if ((e = restore(throwable, classE, false)) != null) {
        throw e;
      }
      E2 e2;
      if ((e2 = restore(throwable, classE2, false)) != null) {
        throw e2;
      }
      E3 e3;
      if ((e3 = restore(throwable, classE3, false)) != null) {
        throw e3;
      }
      throwable.printStackTrace();
      if (throwable instanceof RuntimeException) {
        throw (RuntimeException) throwable;
      } else if (throwable instanceof Error) {
        throw (Error) throwable;
      } else {
        throw new RuntimeException(throwable);
      }
    }
  }

  /**
   * Value-returning counterparts of the runnable interfaces, used by the check and checkOnly
   * overloads that return the supplier's result.
   */
  @FunctionalInterface
  public interface CheckedSupplier<R, E extends Throwable> {
    R get() throws E;
  }

  @FunctionalInterface
  public interface CheckedSupplierE2<R, E extends Throwable, E2 extends Throwable> {
    R get() throws E, E2;
  }

  @FunctionalInterface
  public interface CheckedSupplierE3<R, E extends Throwable, E2 extends Throwable, E3 extends Throwable> {
    R get() throws E, E2, E3;
  }

  /**
   * Returns the supplier's value, or wraps a checked failure in a RuntimeException after printing
   * it.
   */
  public static <R> R checkOnly(CheckedSupplier<R, Throwable> s) {
    try {
      return s.get();
    } catch (Throwable throwable) {
      throwable.printStackTrace();
      if (throwable instanceof RuntimeException) {
        throw (RuntimeException) throwable;
      } else if (throwable instanceof Error) {
        throw (Error) throwable;
      } else {
        throw new RuntimeException(throwable);
      }
    }
  }

  /**
   * Returns s.get() unchanged on success; on failure, a throwable restorable as E is thrown as E.
   */
  public static <R, E extends Throwable> R check(Class<E> classE, CheckedSupplier<R, E> s) throws E {
    try {
      return s.get();
    } catch (Throwable throwable) {
      E e;
      if ((e = restore(throwable, classE, false)) != null) {
        throw e;
      }
      throwable.printStackTrace();
      throw throwable;
    }
  }

  /**
   * Unlike check, s may throw anything, so only E is declared and other checked throwables are
   * wrapped.
   */
  public static <R, E extends Throwable> R checkOnly(Class<E> classE, CheckedSupplier<R, Throwable> s) throws E {
    try {
      return s.get();
    } catch (Throwable throwable) {
      E e;
      if ((e = restore(throwable, classE, false)) != null) {
        throw e;
      }
      throwable.printStackTrace();
      if (throwable instanceof RuntimeException) {
        throw (RuntimeException) throwable;
      } else if (throwable instanceof Error) {
        throw (Error) throwable;
      } else {
        throw new RuntimeException(throwable);
      }
    }
  }

  /**
   * Mirrors the two-class runnable check but returns the supplier's value.
   */
  public static <R, E extends Throwable, E2 extends Throwable> R check(Class<E> classE, Class<E2> classE2, CheckedSupplierE2<R, E, E2> s) throws E, E2 {
    try {
      return s.get();
    } catch (Throwable throwable) {
      E e;
      if ((e = restore(throwable, classE, false)) != null) {
        throw e;
      }
      E2 e2;
      if ((e2 = restore(throwable, classE2, false)) != null) {
        throw e2;
      }
      throwable.printStackTrace();
      throw throwable;
    }
  }

  /**
   * Tries E before E2, then falls back to rethrowing unchecked throwables and wrapping checked
   * ones.
   */
  public static <R, E extends Throwable, E2 extends Throwable> R checkOnly(Class<E> classE, Class<E2> classE2, CheckedSupplier<R, Throwable> s) throws E, E2 {
    try {
      return s.get();
    } catch (Throwable throwable) {
      E e;
      if ((e = restore(throwable, classE, false)) != null) {
        throw e;
      }
      E2 e2;
      if ((e2 = restore(throwable, classE2, false)) != null) {
        throw e2;
      }
      throwable.printStackTrace();
      if (throwable instanceof RuntimeException) {
        throw (RuntimeException) throwable;
      } else if (throwable instanceof Error) {
        throw (Error) throwable;
      } else {
        throw new RuntimeException(throwable);
      }
    }
  }

  /**
   * Declares E, E2 and E3 because a match is thrown as the restored type and an unmatched
   * throwable can only be one of those or unchecked.
   */
  public static <R, E extends Throwable, E2 extends Throwable, E3 extends Throwable> R check(Class<E> classE, Class<E2> classE2, Class<E3> classE3,
                                                                                             CheckedSupplierE3<R, E, E2, E3> s) throws E, E2, E3 {
    try {
      return s.get();
    } catch (Throwable throwable) {
      E e;
      if ((e = restore(throwable, classE, false)) != null) {
        throw e;
      }
      E2 e2;
      if ((e2 = restore(throwable, classE2, false)) != null) {
        throw e2;
      }
      E3 e3;
      if ((e3 = restore(throwable, classE3, false)) != null) {
        throw e3;
      }
      throwable.printStackTrace();
      throw throwable;
    }
  }

  /**
   * The only overload that takes four classes. They are tried from E to E4, and the first non-null
   * restore wins.
   */
  public static <R, E extends Throwable, E2 extends Throwable, E3 extends Throwable, E4 extends Throwable> R checkOnly(Class<E> classE, Class<E2> classE2, Class<E3> classE3,
                                                                                                                      Class<E4> classE4, CheckedSupplier<R, Throwable> s)
          throws E, E2, E3, E4 {
    try {
      return s.get();
    } catch (Throwable throwable) {
      E e;
      if ((e = restore(throwable, classE, false)) != null) {
        throw e;
      }
      E2 e2;
      if ((e2 = restore(throwable, classE2, false)) != null) {
        throw e2;
      }
      E3 e3;
      if ((e3 = restore(throwable, classE3, false)) != null) {
        throw e3;
      }
      E4 e4;
      if ((e4 = restore(throwable, classE4, false)) != null) {
        throw e4;
      }
      // Reached only after all four restores returned null.
      throwable.printStackTrace();
      if (throwable instanceof RuntimeException) {
        throw (RuntimeException) throwable;
      } else if (throwable instanceof Error) {
        throw (Error) throwable;
      } else {
        throw new RuntimeException(throwable);
      }
    }
  }

  /**
   * Three-class variant of the checkOnly above: the same order and fallback, without E4.
   */
  public static <R, E extends Throwable, E2 extends Throwable, E3 extends Throwable> R checkOnly(Class<E> classE, Class<E2> classE2, Class<E3> classE3, CheckedSupplier<R, Throwable> s)
          throws E, E2, E3 {
    try {
      return s.get();
    } catch (Throwable throwable) {
      E e;
      if ((e = restore(throwable, classE, false)) != null) {
        throw e;
      }
      E2 e2;
      if ((e2 = restore(throwable, classE2, false)) != null) {
        throw e2;
      }
      E3 e3;
      if ((e3 = restore(throwable, classE3, false)) != null) {
        throw e3;
      }
      // The trace is printed before wrapping, so it also shows for checked throwables that become
      // RuntimeExceptions.
      throwable.printStackTrace();
      if (throwable instanceof RuntimeException) {
        throw (RuntimeException) throwable;
      } else if (throwable instanceof Error) {
        throw (Error) throwable;
      } else {
        throw new RuntimeException(throwable);
      }
    }
  }
}
