package request;

/**
 * The answer to one request: exactly one of the two is called.
 */
public interface RequestCallback<T> {
    void onFail(int statusCode, String msgStatus, Throwable e);

    void onSuccess(T response);
}
