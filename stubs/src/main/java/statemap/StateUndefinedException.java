package statemap;

/**
 * Stand-in for the SMC runtime's exception (net.sf.smc:statemap is not served): thrown when the
 * state is read during a transition.
 */
public class StateUndefinedException
    extends RuntimeException
{
}
