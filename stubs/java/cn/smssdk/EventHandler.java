// Stand-in for SMSSDK's EventHandler: hears the outcome of code requests and checks.
package cn.smssdk;

public abstract class EventHandler {
    public abstract void afterEvent(int event, int result, Object data);
}
