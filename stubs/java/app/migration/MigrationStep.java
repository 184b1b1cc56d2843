// Stand-in for DataStore's migration step state (the migrations, the clean-ups they register and
// the current data), used by app.support.ServiceUtils.
package app.migration;

import java.util.List;

public final class MigrationStep {
    public final List<?> migrations;
    public final List<?> cleanUps;
    public final Object data;

    public MigrationStep(List<?> migrations, List<?> cleanUps, Object data) {
        this.migrations = migrations;
        this.cleanUps = cleanUps;
        this.data = data;
    }
}
