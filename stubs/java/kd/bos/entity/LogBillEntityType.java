/*
 * Stand-in for the platform's log bill entity type; its data is stored like any other form's.
 */
package kd.bos.entity;

public class LogBillEntityType extends BillEntityType {
}
