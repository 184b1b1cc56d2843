// Stand-in for Firebase components' optional provider (com.google.firebase.components
// .OptionalProvider, not public), named by the decompiled fragment TaskRunnable kind 2.
package c0;

public final class p_2 {
    /** Marks a provider that has not been given yet. */
    public static final Object d = new Object();
    public Z.i_2 a;
    public Object b = d;
}
