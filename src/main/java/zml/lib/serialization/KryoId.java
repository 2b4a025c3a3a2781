/*
 * Holds a class's fixed Kryo registration ID and whether that class is registered with a versioned
 * field serializer.
 */
package zml.lib.serialization;

public class KryoId {

  private int id;
  private boolean versioned;

  private KryoId() {}

  private KryoId(int id, boolean versioned) {
    this.id = id;
    this.versioned = versioned;
  }

  public static KryoId getInstance(int id, boolean versioned) {
    return new KryoId(id, versioned);
  }

  public int getId() {
    return id;
  }

  public boolean getVersioned() {
    return versioned;
  }
}
