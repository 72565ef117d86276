/*
 * Stand-in for the platform's distributed lock: a lock by key among the threads of this process.
 * It is not reentrant: a second holder of the same key waits, even on the same thread. close()
 * releases it when held.
 */
package kd.bos.dlock;

import java.util.HashSet;
import java.util.Set;

public class DLock implements AutoCloseable {

    private static final Set<String> HELD = new HashSet<>();

    private final String key;
    private boolean locked;

    private DLock(String key) {
        this.key = key;
    }

    /**
     * @param key 锁的键
     * @param description 锁的说明
     */
    public static DLock create(String key, String description) {
        return new DLock(key);
    }

    /**
     * There is no slower mode here: the same lock.
     */
    public DLock fastMode() {
        return this;
    }

    /**
     * Waits up to that many milliseconds for the key; true when it is held then.
     */
    public boolean tryLock(long waitMillis) {
        long end = System.currentTimeMillis() + waitMillis;
        synchronized (HELD) {
            while (!HELD.add(key)) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                try {
                    HELD.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            locked = true;
            return true;
        }
    }

    @Override
    public void close() {
        if (locked) {
            synchronized (HELD) {
                HELD.remove(key);
                locked = false;
                HELD.notifyAll();
            }
        }
    }
}
