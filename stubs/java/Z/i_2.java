// Stand-in for a small library callback that carries only its kind (a lambda class), named by
// the decompiled fragments MultiTask and TaskRunnable kind 2.
package Z;

public final class i_2 {
    public final int kind;

    public i_2(int kind) {
        this.kind = kind;
    }
}
