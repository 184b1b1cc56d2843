// Stand-in for Firebase Installations' implementation (com.google.firebase.installations
// .FirebaseInstallations, whose store is private), used by the library code in MultiTask: its
// persisted store and that store's data file.
package installations;

import java.io.File;

public class FirebaseInstallations {
    public final PersistedInstallation persistedInstallation = new PersistedInstallation();

    public static final class PersistedInstallation {
        public File dataFile;

        public File getDataFile() {
            return dataFile;
        }
    }
}
