// Stand-in for a library report writer and its field descriptor NAME, used by the library code
// in ApiResponseHandler's default kind.
package reports;

public final class RecordWriter {
    public static final Object NAME = "name";

    public void write(Record record, String value) {
        record.add(NAME, value);
    }
}
