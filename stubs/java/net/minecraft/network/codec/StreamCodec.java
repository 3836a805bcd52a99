// Stand-in for the game's StreamCodec: writes a value to a buffer and reads it back.
package net.minecraft.network.codec;

import java.util.function.BiFunction;
import java.util.function.Function;

public interface StreamCodec<B, V> {
    V decode(B buf);

    void encode(B buf, V value);

    interface Decoder<B, V> { V decode(B buf); }

    interface MemberEncoder<B, V> { void encode(V value, B buf); }

    interface Function3<A, B, C, R> { R apply(A a, B b, C c); }

    interface Function5<A, B, C, D, E, R> { R apply(A a, B b, C c, D d, E e); }

    /** Turns a codec of one type into a codec of another (see ByteBufCodecs.list). */
    interface CodecOperation {
        <B, V> StreamCodec<B, java.util.List<V>> apply(StreamCodec<? super B, V> codec);
    }

    /** A codec written as the value's own write method and a reading function. */
    static <B, V> StreamCodec<B, V> ofMember(MemberEncoder<B, V> encoder, Decoder<B, V> decoder) {
        return new StreamCodec<>() {
            public V decode(B buf) { return decoder.decode(buf); }

            public void encode(B buf, V value) { encoder.encode(value, buf); }
        };
    }

    /**
     * Only two, three and five parts are offered here; the game also takes one, four and six.
     */
    static <B, C, T1, T2> StreamCodec<B, C> composite(
            StreamCodec<? super B, T1> c1, Function<C, T1> g1,
            StreamCodec<? super B, T2> c2, Function<C, T2> g2,
            BiFunction<T1, T2, C> f) {
        return new StreamCodec<>() {
            public C decode(B buf) { return f.apply(c1.decode(buf), c2.decode(buf)); }

            public void encode(B buf, C v) {
                c1.encode(buf, g1.apply(v));
                c2.encode(buf, g2.apply(v));
            }
        };
    }

    static <B, C, T1, T2, T3> StreamCodec<B, C> composite(
            StreamCodec<? super B, T1> c1, Function<C, T1> g1,
            StreamCodec<? super B, T2> c2, Function<C, T2> g2,
            StreamCodec<? super B, T3> c3, Function<C, T3> g3,
            Function3<T1, T2, T3, C> f) {
        return new StreamCodec<>() {
            public C decode(B buf) { return f.apply(c1.decode(buf), c2.decode(buf), c3.decode(buf)); }

            public void encode(B buf, C v) {
                c1.encode(buf, g1.apply(v));
                c2.encode(buf, g2.apply(v));
                c3.encode(buf, g3.apply(v));
            }
        };
    }

    static <B, C, T1, T2, T3, T4, T5> StreamCodec<B, C> composite(
            StreamCodec<? super B, T1> c1, Function<C, T1> g1,
            StreamCodec<? super B, T2> c2, Function<C, T2> g2,
            StreamCodec<? super B, T3> c3, Function<C, T3> g3,
            StreamCodec<? super B, T4> c4, Function<C, T4> g4,
            StreamCodec<? super B, T5> c5, Function<C, T5> g5,
            Function5<T1, T2, T3, T4, T5, C> f) {
        return new StreamCodec<>() {
            public C decode(B buf) {
                return f.apply(c1.decode(buf), c2.decode(buf), c3.decode(buf), c4.decode(buf), c5.decode(buf));
            }

            public void encode(B buf, C v) {
                c1.encode(buf, g1.apply(v));
                c2.encode(buf, g2.apply(v));
                c3.encode(buf, g3.apply(v));
                c4.encode(buf, g4.apply(v));
                c5.encode(buf, g5.apply(v));
            }
        };
    }
}
