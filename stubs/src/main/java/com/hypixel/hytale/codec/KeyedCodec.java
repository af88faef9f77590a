// Stand-in for the game server: a codec bound to the key its value is sent under.
package com.hypixel.hytale.codec;

public final class KeyedCodec<T> {
    private final String key;
    private final Codec<T> codec;

    public KeyedCodec(String key, Codec<T> codec, boolean required) { this.key = key; this.codec = codec; }

    public String getKey() { return key; }

    public T decode(String text) { return codec.decode(text); }
}
