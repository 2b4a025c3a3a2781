/*
 * Shared entry point that turns objects into Kryo bytes and back, over byte arrays or streams. A
 * static block collects every KryoRegistrar on the classpath and builds a thread-safe pool whose
 * create method configures each new Kryo and runs all registrars on it. Each serialize and
 * deserialize call borrows a Kryo from the pool and returns it in a finally block, even when
 * writing or reading throws.
 */
package zml.lib.serialization;

import com.esotericsoftware.kryo.kryo5.Kryo;
import com.esotericsoftware.kryo.kryo5.io.Input;
import com.esotericsoftware.kryo.kryo5.io.Output;
import com.esotericsoftware.kryo.kryo5.objenesis.strategy.SerializingInstantiatorStrategy;
import com.esotericsoftware.kryo.kryo5.util.DefaultInstantiatorStrategy;
import com.esotericsoftware.kryo.kryo5.util.Pool;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ServiceLoader;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class KryoSerializer {

  private static final List<KryoRegistrar> MODULES;

  private static final Logger LOGGER = Logger.getLogger(KryoSerializer.class.getName());

  private static final Pool<Kryo> KRYO;

  static {
    ServiceLoader<KryoRegistrar> loader = ServiceLoader.load(KryoRegistrar.class);
    List<KryoRegistrar> list = new ArrayList<KryoRegistrar>();
    for (KryoRegistrar registrar : loader) {
      list.add(registrar);
    }
    MODULES = Collections.unmodifiableList(list);
    LOGGER.log(Level.INFO, "List of modules loaded from classpath: {0}\n{1}", new Object[]{
               MODULES.size(), MODULES.stream().map(t -> t.getClass().getName()).collect(Collectors.joining("\n"))
    });

    KRYO = new Pool<Kryo>(true, false) {
      @Override
      protected synchronized Kryo create() {
        Kryo kryo = new Kryo();
        // With references on, shared and cyclic objects are written once and restored as the same
        // instance. The instantiator tries a no-arg constructor first and falls back to
        // SerializingInstantiatorStrategy for classes without one.
        kryo.setReferences(true);
        kryo.setInstantiatorStrategy(new DefaultInstantiatorStrategy(
                 new SerializingInstantiatorStrategy()));
        for (KryoRegistrar registrar : MODULES) {
          try {
            registrar.registerClasses(kryo);
          } catch (ClassNotFoundException e) {
            // When a registrar cannot load a class, obtain() throws, so no partly registered Kryo
            // enters the pool.
            throw new RuntimeException(e);
          }
        }
        LOGGER.log(Level.INFO, "Kryo instance created successfully");
        
        return kryo;
      }
    };
  }

  public static byte[] serialize(Object object) {
    // The default cap is 20971520 bytes (20 MiB). The output starts at 512 bytes and grows up to
    // the cap, and Kryo throws if the object needs more.
    return serialize(object, 20971520);
  }
  
  public static byte[] serialize(Object object, int maxBufferSize) {
    Output output = new Output(512, maxBufferSize);
    Kryo kryo = null;
    try {
      kryo = KRYO.obtain();
      // writeObject stores no class for the root object, so these bytes can be read back only by
      // passing the same class to deserialize.
      kryo.writeObject(output, object);
    } finally {
      if (kryo != null) {
        KRYO.free(kryo);
      }
    }
    return output.toBytes();
  }

  public static void serialize(Object object, OutputStream outputFileStream) {
    Kryo kryo = null;
    // Closing the Output at the end of the try flushes it and also closes the caller's stream.
    try (Output output = new Output(outputFileStream)) {
      kryo = KRYO.obtain();
      kryo.writeObject(output, object);
    } finally {
      if (kryo != null) {
        KRYO.free(kryo);
      }
    }
  }

  public static <T> T deserialize(byte[] bytes, Class<T> klass) {
    Input input = new Input(bytes);
    Kryo kryo = null;
    T object;
    try {
      kryo = KRYO.obtain();
      object = kryo.readObject(input, klass);
    } finally {
      if (kryo != null) {
        KRYO.free(kryo);
      }
    }
    return object;
  }

  public static <T> T deserialize(InputStream inputStream, Class<T> klass) {
    Kryo kryo = null;
    T object;
    try (Input input = new Input(inputStream)) {
      kryo = KRYO.obtain();
      object = kryo.readObject(input, klass);
    } finally {
      if (kryo != null) {
        KRYO.free(kryo);
      }
    }
    return object;
  }

  public static List<KryoRegistrar> getModules() {
    return MODULES;
  }
}
