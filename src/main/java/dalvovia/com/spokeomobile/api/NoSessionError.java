package dalvovia.com.spokeomobile.api;

/**
 * A call that needs a session was made while none is stored.
 */
public class NoSessionError extends NetworkError {

  public NoSessionError() {
    super();
  }
}
