/*
 * Sorts JSON entries in one of two modes fixed at construction. Kind 0 reads teacherId from a
 * JSONObject target. Any other kind expects the target to be a CreatedAtComparator. Every compare
 * call uses the same kind and target, so one instance gives one consistent order for a whole sort.
 */
package app.learner.ui;

import java.util.Comparator;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

/**
 * Kind 0 sorts the entry whose id matches the target's teacherId first;
 * any other kind orders by the target comparator, then by id.
 */
public final class IdOrderComparator implements Comparator {

    public final int kind;
    public final Object target;

    public IdOrderComparator(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final int compare(Object left, Object right) {
        switch (kind) {
            case 0: {
                String leftId = ((JSONObject) left).optString("id");
                JSONObject teacherSource = (JSONObject) this.target;
                // An entry whose id equals the target's teacherId gets rank 0, and every other
                // entry gets rank 1. With teacherId "t7", ids "t7" and "a1" get ranks 0 and 1, so
                // "t7" comes first. A null target ranks every entry 1.
                Integer leftRank = !Intrinsics.areEqual(leftId, teacherSource != null ? teacherSource.optString("teacherId") : null) ? Integer.valueOf(1) : 0;
                String rightId = ((JSONObject) right).optString("id");
                Integer rightRank = !Intrinsics.areEqual(rightId, teacherSource != null ? teacherSource.optString("teacherId") : null) ? Integer.valueOf(1) : 0;
                if (leftRank != rightRank) {
                    return leftRank.compareTo(rightRank);
                }
                // Equal ranks return 0, so the entries that do not match keep no further order
                // from this comparator.
                return 0;
            }
            default: {
                // When createdAt ties, the id text decides. Two entries with the same timestamp
                // and ids "b" and "a" come out as "a" then "b".
                int timestampComparison = ((CreatedAtComparator) target).compare(left, right);
                if (timestampComparison == 0) {
                    String leftId = ((JSONObject) left).optString("id");
                    String rightId = ((JSONObject) right).optString("id");
                    if (leftId == rightId) {
                        timestampComparison = 0;
                    } else if (leftId == null) {
                        timestampComparison = -1;
                    } else if (rightId == null) {
                        timestampComparison = 1;
                    } else {
                        timestampComparison = leftId.compareTo(rightId);
                    }
                }
                return timestampComparison;
            }
        }
    }
}
