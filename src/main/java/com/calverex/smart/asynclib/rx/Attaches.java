package com.calverex.smart.asynclib.rx;

/**
 * Small asynchronous building blocks.
 */
public final class Attaches {

    private Attaches() {
    }

    /**
     * Work that ends by handing its value to a Resolve.
     */
    public abstract static class Promise<T> {

        public abstract void call(Resolve<T> resolve);

        public interface Resolve<T> {
            void resolve(T value);
        }
    }
}
