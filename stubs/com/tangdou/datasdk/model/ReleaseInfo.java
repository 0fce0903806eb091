// Stand-in for the app's backend client library: an app release, passed to the update service as an intent extra.
package com.tangdou.datasdk.model;

import java.io.Serializable;

public class ReleaseInfo implements Serializable {

    private static final long serialVersionUID = 1L;
}
