// Stand-in for a library report writer and its field descriptor d, named by the decompiled
// fragment in ApiResponseHandler's default kind.
package m0;

public final class i_2 {
    public static final Object d = "name";

    public void d(m.b_2 record, String value) {
        record.d(d, value);
    }
}
