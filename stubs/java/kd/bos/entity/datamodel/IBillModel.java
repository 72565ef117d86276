/*
 * Stand-in for the platform's data model of a bill: it can load a stored bill.
 */
package kd.bos.entity.datamodel;

import java.util.function.Supplier;

import kd.bos.entity.operate.result.OperationResult;

public interface IBillModel extends IDataModel {

    /**
     * The stored bill of that id becomes the model's, then afterLoad runs; a missing bill or a
     * failed result throws a KDBizException.
     */
    void load(Object pkId, Supplier<OperationResult> afterLoad);
}
