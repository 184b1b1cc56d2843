// Stand-in for Firebase's library name and version pair (com.google.firebase.platforminfo
// LibraryVersion, not public), used by app.support.ServiceUtils.
package app.info;

public final class LibraryInfo {
    public final String libraryName;
    public final String version;

    public LibraryInfo(String libraryName, String version) {
        this.libraryName = libraryName;
        this.version = version;
    }
}
