// Stand-in for the game server: turns the text a client sends into a value.
package com.hypixel.hytale.codec;

public interface Codec<T> {
    Codec<String> STRING = text -> text;
    Codec<Float> FLOAT = Float::valueOf;

    T decode(String text);
}
