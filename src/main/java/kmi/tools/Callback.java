package kmi.tools;

/** Called back by an object that has something (data) to hand on; the answer is the callee's. */
public interface Callback
{
  public boolean invoke(Object sender, Object data);
}
