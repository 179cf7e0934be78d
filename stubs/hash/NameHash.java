// Engine stand-in: the 64-bit hash of display object names.
package hash;

public final class NameHash {
    /** FNV-1a over the name's characters. */
    public static long fromString(String name) {
        long h = 0xcbf29ce484222325L;
        for (int i = 0; i < name.length(); i++) h = (h ^ name.charAt(i)) * 0x100000001b3L;
        return h;
    }
}
