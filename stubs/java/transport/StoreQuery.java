// Stand-in for a query that datatransport's SQLite event store runs in a transaction (a lambda
// class that carries only its kind), used by the library code in MultiTask's default kind.
package transport;

public final class StoreQuery {
    public final int kind;

    public StoreQuery(int kind) {
        this.kind = kind;
    }
}
