package statemap;

/**
 * Stand-in for the SMC runtime (net.sf.smc:statemap is not served) that goodies-lifecycle's
 * generated state machine runs on: holds the current state and transition.
 */
public abstract class FSMContext
{
  protected State _state;

  protected String _transition;

  protected FSMContext(final State initState) {
    _state = initState;
  }

  public void setState(final State state) {
    _state = state;
  }

  public void clearState() {
    _state = null;
  }

  public String getTransition() {
    return _transition;
  }
}
