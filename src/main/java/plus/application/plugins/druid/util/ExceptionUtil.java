/*
 * Declares a Function-like interface whose apply may throw a checked exception of type E.
 */
package plus.application.plugins.druid.util;

public class ExceptionUtil {

    private ExceptionUtil() {
    }

    /**
     * 可抛出受检异常的函数
     */
    @FunctionalInterface
    public interface FunctionWithException<T, R, E extends Exception> {
        R apply(T t) throws E;
    }
}
