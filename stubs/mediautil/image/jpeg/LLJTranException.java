/*
 * Stand-in for MediaUtil's LLJTranException, which no package registry serves: thrown by the
 * LLJTran stand-in beside it when the input is no JPEG or jpegtran fails.
 */
package mediautil.image.jpeg;

public class LLJTranException extends Exception {

	public LLJTranException(String message) {
		super(message);
	}
}
