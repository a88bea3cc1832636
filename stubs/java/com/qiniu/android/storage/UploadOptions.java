// Stand-in for Qiniu's UploadOptions, the type of putSync's last argument (callers pass null).
package com.qiniu.android.storage;

public final class UploadOptions {
}
