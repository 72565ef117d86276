/*
 * Stand-in for the platform's capacity scene: a named limit. The description and the three
 * switches the callers give are not used by the stand-in.
 */
package kd.bos.capacity.limiter;

public class CapacityScene {

    private final String name;
    private final int max;
    private boolean messageAppend = true;

    public CapacityScene(String name, String description, int max, boolean option1, boolean option2, boolean option3) {
        this.name = name;
        this.max = max;
    }

    public String getName() {
        return name;
    }

    public int getMax() {
        return max;
    }

    public boolean isMessageAppend() {
        return messageAppend;
    }

    /**
     * Whether the scene and its limit are appended to the message of a stop.
     */
    public void setMessageAppend(boolean messageAppend) {
        this.messageAppend = messageAppend;
    }
}
