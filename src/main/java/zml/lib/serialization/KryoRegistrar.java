/*
 * Plug-in contract for adding class registrations to a Kryo instance: KryoSerializer finds
 * implementations through ServiceLoader and calls registerClasses on every new pooled Kryo. The
 * default register method takes each class's ID from KryoIdRegistry and checks that the versioned
 * flag fits the class: non-enum classes under the whitelisted prefixes must be versioned, and all
 * others must not be.
 */
package zml.lib.serialization;

import com.esotericsoftware.kryo.kryo5.Kryo;
import com.esotericsoftware.kryo.kryo5.serializers.VersionFieldSerializer;

import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

public interface KryoRegistrar {

  static final Logger LOGGER = Logger.getLogger(KryoRegistrar.class.getName());

  /**
   * Compared with startsWith against Class.getName(); array names begin with "[" and so never
   * match.
   */
  public static final String[] WHITELISTED_VERSIONED_PACKAGES = new String[]{
    "zml.lib.",
    "causalai.",
    "com.zlabs.ml.uebacloud.models.",
    "dsml."
  };

  void registerClasses(Kryo kryo) throws ClassNotFoundException;

  default void register(Class type, Kryo kryo) {
    KryoId id = KryoIdRegistry.getIdForClass(type);

    if (id.getVersioned()) {
      // A versioned type must not be an enum or an array,
      // and must come from a whitelisted package.
      if (type.isEnum()) {
        throw new IllegalArgumentException(type + " can't be versioned, as it is an enum");
      }
      if (type.isArray()) {
        throw new IllegalArgumentException(type + " can't be versioned, as it is an array");
      }

      boolean isNotWhiteListed =
        Stream.of(WHITELISTED_VERSIONED_PACKAGES).noneMatch(type.getName()::startsWith);
      if (isNotWhiteListed) {
        throw new IllegalArgumentException(
          type + " can't be versioned, as it is not from a whitelisted package for versioning");
      }

      // Registering with the registry's fixed ID gives the class the same ID in every Kryo
      // instance built by any registrar.
      kryo.register(type, new VersionFieldSerializer(kryo, type), id.getId());

      LOGGER.log(Level.FINE, "Registered type: {0} as versioned field with id: {1}", new Object[]{
                 type, KryoIdRegistry.getIdForClass(type).getId()
      });

    } else {
      // type should be versioned, if it is from a whitelisted package,
      // unless it is an enum.
      boolean isWhiteListed =
        Stream.of(WHITELISTED_VERSIONED_PACKAGES).anyMatch(type.getName()::startsWith);
      if (isWhiteListed && !type.isEnum()) {
        throw new IllegalArgumentException(type + " should be versioned, as it is not a third party class/ enum");
      }

      kryo.register(type, id.getId());

      LOGGER.log(Level.FINE, "Registered type: {0} as non-versioned field with id: {1}", new Object[]{
                 type, KryoIdRegistry.getIdForClass(type).getId()
      });
    }
  }
}
