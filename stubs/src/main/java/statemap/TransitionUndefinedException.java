package statemap;

/**
 * Stand-in for the SMC runtime's exception (net.sf.smc:statemap is not served): thrown when a
 * transition is not defined for the current state.
 */
public class TransitionUndefinedException
    extends RuntimeException
{
  public TransitionUndefinedException(final String message) {
    super(message);
  }
}
