/* Stand-in for the host platform's KDBizException: an unchecked business error carrying its ErrorCode. */
package kd.bos.exception;

import java.text.MessageFormat;

public class KDBizException extends RuntimeException {

    public KDBizException(ErrorCode errorCode, Object... args) {
        super(args == null || args.length == 0 ? errorCode.getMessage()
                : MessageFormat.format(errorCode.getMessage(), args));
    }
}
