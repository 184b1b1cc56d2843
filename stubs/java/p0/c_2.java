// Stand-in for Firebase Installations' implementation (com.google.firebase.installations
// .FirebaseInstallations, whose store is private), named by the decompiled fragment in MultiTask:
// c is its persisted store, i() that store's data file.
package p0;

import java.io.File;

public class c_2 {
    public final Store c = new Store();

    public static final class Store {
        public File dataFile;

        public File i() {
            return dataFile;
        }
    }
}
