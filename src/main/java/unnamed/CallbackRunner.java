/*
 * Runnable that, when run, passes its host's firstValue and secondValue to
 * CallbackHost.invokeCallback.
 */
package unnamed;

class CallbackRunner
  implements Runnable
{
  final CallbackHost owner;

  CallbackRunner(CallbackHost host)
  {
    owner = host;
  }

  @Override
  public void run()
  {
    CallbackHost.invokeCallback(this.owner, this.owner.firstValue, this.owner.secondValue);
  }
}
