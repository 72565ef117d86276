/*
 * Stand-in for the platform's permitted dimensions of a permission item: all of them, or the ids
 * listed.
 */
package kd.bos.permission.api;

import java.util.ArrayList;
import java.util.List;

public class HasPermDimObjResult {

    private final boolean allDimObjPerm;
    private final List<Long> hasPermDimObjs = new ArrayList<>();

    public HasPermDimObjResult(boolean allDimObjPerm) {
        this.allDimObjPerm = allDimObjPerm;
    }

    public boolean hasAllDimObjPerm() {
        return allDimObjPerm;
    }

    public List<Long> getHasPermDimObjs() {
        return hasPermDimObjs;
    }
}
