/*
 * Stand-in for the platform's message of an operation about one data entity.
 */
package kd.bos.entity.operate.result;

public interface IOperateInfo {

    Object getPkValue();

    String getEntityKey();

    String getTitle();

    String getMessage();
}
