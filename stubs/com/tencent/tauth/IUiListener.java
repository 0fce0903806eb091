// Stand-in for the QQ open SDK: the listener of a QQ request's result.
package com.tencent.tauth;

public interface IUiListener {

    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
