package play.api.modules.spring;

/**
 * Unchecked, so SpringPlugin can throw it from its constructor and from applicationContext()
 * without a throws clause.
 */
public class SpringException extends RuntimeException {

    public SpringException(String message) {
        super(message);
    }

    public SpringException(String message, Throwable cause) {
        super(message, cause);
    }

    public static SpringException notStarted() {
        return new SpringException("the Spring application context is not started");
    }
}
