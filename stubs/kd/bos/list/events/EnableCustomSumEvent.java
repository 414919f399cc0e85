/* Stand-in for the host platform's EnableCustomSumEvent: whether a list shows its custom sums. */
package kd.bos.list.events;

public class EnableCustomSumEvent {

    /** The stand-in list shows no sums, so it keeps no value. */
    public void setEnableCustomSum(boolean enableCustomSum) {
    }
}
