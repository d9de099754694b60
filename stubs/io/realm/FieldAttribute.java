// Stand-in for Realm Java (io.realm): its native library does not load off a device, so this
// in-memory version with the same public names is compiled with the app instead.
package io.realm;

public enum FieldAttribute {
    INDEXED,
    PRIMARY_KEY,
    REQUIRED
}
