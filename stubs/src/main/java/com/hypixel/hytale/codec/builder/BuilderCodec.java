// Stand-in for the game server: decodes a page event's key/value pairs into a fresh object.
package com.hypixel.hytale.codec.builder;

import com.hypixel.hytale.codec.KeyedCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

public final class BuilderCodec<T> {
    private final Supplier<T> factory;
    private final List<Field<T, ?>> fields;

    private BuilderCodec(Supplier<T> factory, List<Field<T, ?>> fields) { this.factory = factory; this.fields = fields; }

    public static <T> Builder<T> builder(Class<T> type, Supplier<T> factory) { return new Builder<>(factory); }

    /** A key that is missing is left unset. */
    public T decode(Map<String, String> values) {
        T value = factory.get();
        for (Field<T, ?> f : fields) f.read(value, values);
        return value;
    }

    private record Field<T, V>(KeyedCodec<V> codec, BiConsumer<T, V> setter) {
        void read(T target, Map<String, String> values) {
            String text = values.get(codec.getKey());
            if (text != null) setter.accept(target, codec.decode(text));
        }
    }

    public static final class Builder<T> {
        private final Supplier<T> factory;
        private final List<Field<T, ?>> fields = new ArrayList<>();

        private Builder(Supplier<T> factory) { this.factory = factory; }

        public <V> FieldBuilder<T, V> append(KeyedCodec<V> codec, BiConsumer<T, V> setter, Function<T, V> getter) {
            return new FieldBuilder<>(this, new Field<>(codec, setter));
        }

        public BuilderCodec<T> build() { return new BuilderCodec<>(factory, List.copyOf(fields)); }
    }

    public static final class FieldBuilder<T, V> {
        private final Builder<T> owner;
        private final Field<T, V> field;

        private FieldBuilder(Builder<T> owner, Field<T, V> field) { this.owner = owner; this.field = field; }

        public Builder<T> add() { owner.fields.add(field); return owner; }
    }
}
