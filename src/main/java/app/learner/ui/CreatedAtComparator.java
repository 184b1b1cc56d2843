/*
 * Orders JSON objects by their createdAt text using String.compareTo, which matches time order
 * only while all timestamps share one fixed-width format.
 */
package app.learner.ui;

import java.util.Comparator;

import org.json.JSONObject;

public final class CreatedAtComparator implements Comparator {
    @Override
    public final int compare(Object left, Object right) {
        String leftCreatedAt = ((JSONObject) left).optString("createdAt");
        String rightCreatedAt = ((JSONObject) right).optString("createdAt");
        if (leftCreatedAt == rightCreatedAt) {
            return 0;
        }
        if (leftCreatedAt == null) {
            return -1;
        }
        if (rightCreatedAt == null) {
            return 1;
        }
        return leftCreatedAt.compareTo(rightCreatedAt);
    }
}
