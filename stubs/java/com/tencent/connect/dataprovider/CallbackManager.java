// Stand-in for the QQ SDK's CallbackManager, used only as a field type.
package com.tencent.connect.dataprovider;

public class CallbackManager {
}
