package com.tellafen.crypto;

/**
 * 设备事件的监听接口。
 */
public abstract class DeviceListener {
	/**
	 * 
	 * @param device device
	 */
	public void onDeviceAdded(Device device){
		
	}
	
	public void onDeviceRemoved(){
		
	}
	
	/**
	 * 修改、创建、删除
	 */
	public enum DataChangeType{
        Create,
        Update,
        Delete
    }
	
	/**
	 * 
	 * @param device device
	 * @param dataCata data catalog
	 * @param changeType change type
	 */
	public void onDeviceDataChanged(Device device, String dataCata, DataChangeType changeType) {
		
	}
	
	/**
	 * 
	 * @param container container
	 */
	public void onContainerCreated(Container container){
		
	}
	
	/**
	 * 
	 * @param device device
	 */
	public void onContainerDeleted(Device device){
		
	}
	
	/**
	 * 
	 * @param container container
	 */
	public void onContainerDataChanged(Container container){
		
	}
	
	/**
	 * 
	 * @param device device
	 * @param transType transaction type
	 */
	public void onBeginTrans(Device device,String transType){
		
	}
	
	/**
	 * 
	 * @param device device
	 * @param transType transaction type
	 * @param commit commit transaction or not
	 */ 
	public void onEndTrans(Device device,String transType,boolean commit) {
		
	}
	
}
