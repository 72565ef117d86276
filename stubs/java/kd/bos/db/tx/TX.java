/*
 * Stand-in for the platform's transactions, on the current thread's connection: a handle opened
 * while another is open joins its transaction.
 */
package kd.bos.db.tx;

public class TX {

    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
