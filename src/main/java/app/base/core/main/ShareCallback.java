/*
 * Implementers learn how a request ended through one of three methods, each given the request's
 * type.
 */
package app.base.core.main;

/** What a WeChat share or login ends in: type 2 a share, 1 a login with its code. */
public interface ShareCallback {

    void onSuccess(int type, String code);

    void onCancel(int type);

    void onFailure(int type, String message);
}
