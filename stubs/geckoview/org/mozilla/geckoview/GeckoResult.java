/*
 * Stand-in for GeckoView's GeckoResult (the engine is served by no registry here): a value that is
 * there at once (fromValue) or comes later (complete), handed to whoever waits for it.
 */
package org.mozilla.geckoview;

public class GeckoResult<T> {

    public interface Consumer<T> { void accept(T t); }

    private T wert;
    private boolean fertig;
    private Consumer<T> folge;

    public static <U> GeckoResult<U> fromValue(U value) {
        GeckoResult<U> r = new GeckoResult<>();
        r.complete(value);
        return r;
    }

    public void complete(T value) {
        Consumer<T> f;
        synchronized (this) { wert = value; fertig = true; f = folge; notifyAll(); }
        if (f != null) f.accept(value);
    }

    public void accept(Consumer<T> valueListener) {
        synchronized (this) { if (!fertig) { folge = valueListener; return; } }
        valueListener.accept(wert);
    }

    public synchronized T poll(long timeoutMillis) throws Throwable {
        long ende = System.currentTimeMillis() + timeoutMillis;
        while (!fertig && System.currentTimeMillis() < ende) wait(Math.max(1, ende - System.currentTimeMillis()));
        if (!fertig) throw new java.util.concurrent.TimeoutException();
        return wert;
    }
}
