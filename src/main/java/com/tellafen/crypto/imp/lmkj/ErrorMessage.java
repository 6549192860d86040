/*
 * Turns a device library error code into the exception callers expect: 0 is returned, and every
 * other code throws, so a normal return means success. Codes -18 to -1 first reset the device's
 * local state through disconnect(), then throw ConnectionException.
 */
package com.tellafen.crypto.imp.lmkj;

import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.DeviceException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.crypto.exception.PasswordException;

public class ErrorMessage {

    static int checkMessage(int code, DeviceLmkj d) throws DeviceException, LoginException, ConnectionException {
        if (code == 0) {
            return code;
        } else if (code >= -18 && code < 0) {
            if (d != null)
                d.disconnect();
            throw new ConnectionException();
        } else if (code == 0x6A8B) {
            throw new DeviceException("设备异常,找不到指定的应用", null);
        } else if (code == 0x6983) {
            PasswordException px = new PasswordException();
            px.setDetailMessage("设备已锁定！");
            throw px;
        } else if (code >= 0x63C0 && code <= 0x63CF) {
            // the low nibble carries the remaining retry count
            LoginException px = new LoginException();
            // For example, code 0x63C3 gives 0x63C3 - 0x63C0 = 3 retries left in the message.
            px.setDetailMessage(String.format("数字证书密码错误，您还有%d次重试机会！", code - 0x63C0));
            throw px;
        } else {
            throw new DeviceException();
        }
    }
}
