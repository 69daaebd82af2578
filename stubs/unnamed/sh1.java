// Stand-in for the Flutter embedding: the part of a MethodChannel result that answers.
package unnamed;

public interface sh1 {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);
}
