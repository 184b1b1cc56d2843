// Stand-in for a Firebase Messaging callable (a lambda inside the library), named by the
// decompiled fragment TaskRunnable kind 6.
package u0;

public interface v {
    Object a() throws Exception;
}
