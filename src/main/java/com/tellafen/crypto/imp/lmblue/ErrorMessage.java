/*
 * Turns a device status code into a result: zero returns 0, and every other value throws an
 * exception chosen by its range.
 */
package com.tellafen.crypto.imp.lmblue;

import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.DeviceException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.crypto.exception.PasswordException;

public class ErrorMessage 
{

	static int checkMessage(int flag,DeviceLmblue deviceLmkj) throws DeviceException,LoginException,ConnectionException
	{
        if(flag == 0)
        {
            return 0;
        }
        else if(flag>=-18 && flag<0)
        {
            if (deviceLmkj != null)
            {
                deviceLmkj.disconnect();
            }
            throw new ConnectionException();
        }
        else if(flag== 0x6A8B)
        {
        	 throw new DeviceException("设备异常,找不到指定的应用",null);
        }
        else if(flag == 0x6983)
        {
            PasswordException px = new PasswordException();
            px.setDetailMessage("设备已锁定！");
            throw px;
        }
        else if(flag >= 0x63C0 && flag <= 0x63CF)
        {
            LoginException px = new LoginException();
            px.setDetailMessage(String.format("数字证书密码错误，您还有%d次重试机会！", flag - 0x63C0));
            throw px;
        }
        else
        {
            // Any other nonzero code becomes a generic DeviceException.
            throw new DeviceException();
        }
    }

}
