package com.cymevia.sdk.consent.iabtcf.decoder;

import android.annotation.SuppressLint;

import java.io.InputStream;
import java.util.function.Supplier;

/**
 * Hands out suppliers for consecutive segments of src. A segment's start is worked out only when
 * it is first read, from the end of the segment before it.
 */
class LazySegmentFactory {

    private final String src;
    private SegmentSupplier latest;

    public LazySegmentFactory(String src) {
        this.src = src;
        this.latest = new SegmentSupplier();
    }

    /**
     * Returns the pending supplier and queues a new one chained to it, so each supplier depends on
     * the one handed out before.
     */
    public Supplier<InputStream> next() {
        SegmentSupplier tmp = latest;
        this.latest = new SegmentSupplier(tmp);
        return tmp;
    }

    /**
     * java.util.function.Supplier needs API 24 on Android, and lint's check for that is suppressed
     * here.
     */
    @SuppressLint("NewApi")
    class SegmentSupplier implements Supplier<InputStream> {

        private final SegmentSupplier prev;
        private SegmentInputStream current;

        public SegmentSupplier() {
            this.prev = null;
            this.current = new SegmentInputStream(src, 0);
        }

        public SegmentSupplier(SegmentSupplier prev) {
            this.prev = prev;
        }

        /**
         * Resolves lazily and caches the result. Reading a later segment forces every earlier one
         * in the chain. For example, if the previous segment ends at index 9, this one starts at
         * 10; after the last segment it is the empty stream.
         */
        private SegmentInputStream getCurrent() {
            if(this.current == null) {
                SegmentInputStream prevCurrent = prev.getCurrent();
                this.current = prevCurrent.hasNextSegment() ?
                        new SegmentInputStream(src, prevCurrent.segmentEnd() + 1) :
                        EmptyInputStream.INSTANCE;
            }
            return current;
        }


        @Override
        public InputStream get() {
            return getCurrent();
        }
    }

    private static class EmptyInputStream extends SegmentInputStream {
        public static EmptyInputStream INSTANCE = new EmptyInputStream();
        private EmptyInputStream() {
            super("", 0);
        }

        @Override
        protected boolean hasNextSegment() {
            return false;
        }

        @Override
        protected int segmentEnd() {
            return -1;
        }
    }
}
