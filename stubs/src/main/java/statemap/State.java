package statemap;

/**
 * Stand-in for the SMC runtime's state (net.sf.smc:statemap is not served).
 */
public abstract class State
{
  private final String name;

  protected State(final String name, final int id) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
