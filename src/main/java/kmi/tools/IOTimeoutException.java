package kmi.tools;

import java.io.IOException;

/**
 * Thrown when a device or peer gives no answer within the allowed time.
 */
public class IOTimeoutException extends IOException {

  public IOTimeoutException(String msg) {
    super(msg);
  }
}
