/*
 * Stand-in for the platform's common error codes.
 */
package kd.bos.exception;

public class BosErrorCode {

    public static final ErrorCode sQL = new ErrorCode("bos.sql", "{0}");

    public static final ErrorCode parse = new ErrorCode("bos.parse", "{0}");
}
