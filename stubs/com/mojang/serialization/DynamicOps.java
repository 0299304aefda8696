// Stand-in for DataFixerUpper's DynamicOps (not served by any registry): names the format a codec
// reads and writes; NbtOps is the only one here.
package com.mojang.serialization;

public interface DynamicOps<T> {
}
