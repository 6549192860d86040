/*
 * Container subclass whose constructor passes device, type and container name straight to the lmkj
 * parent.
 */
package com.tellafen.crypto.imp.lmblue;

import com.tellafen.crypto.imp.lmkj.ContainerLmkj;

public class ContainerLmblue extends ContainerLmkj
{

    public ContainerLmblue(DeviceLmblue device, String type, String containerName)
    {
        super(device, type, containerName);
    }

}
