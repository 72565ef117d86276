/*
 * Stand-in for the platform's way to match the given entry rows to the stored ones: by the row's
 * id, or by position.
 */
package kd.bos.form.operate.webapi;

public enum EntyRowMatchStyle {
    PrimaryKey, Postion
}
