package plus.application.plugins.druid.exception;

/**
 * 数据加密过程中发生的异常。
 */
public class DataEncryptException extends RuntimeException {

    private static final long serialVersionUID = 1L;


    /**
     * 构造函数，用消息和原因创建异常实例。
     *
     * @param message 异常消息。
     * @param cause   异常原因。
     */
    public DataEncryptException(String message, Throwable cause) {
        super(message, cause);
    }


    /**
     * 构造函数，用消息创建异常实例。
     *
     * @param message 异常消息。
     */
    public DataEncryptException(String message) {
        super(message);
    }

}
