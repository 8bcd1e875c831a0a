/*
 * Holds the details of one store order as plain fields: ids, user, payment channel, serial number,
 * success and closed flags, and creation and close dates. The string fields start empty and the
 * flags start false, except itemId and paymentChannel, which stay null until they are set. The
 * accessors only read and write fields, and toString renders them as one line for logging.
 */
package com.brivitor.piratesjourney.utils.store;

import com.brivitor.piratesjourney.consts.PaymentChannel;

public class OrderInfo {
	private String orderId = "";
	private String itemName = "";
	/**
	 * Unlike the other strings, itemId has no default and is null after the no-arg constructor.
	 */
	private String itemId;
	private String userName = "";
	private PaymentChannel paymentChannel;
	private String serialNum = "";
	private boolean isSucceeded = false;
	private boolean isClosed = false;
	/**
	 * Dates are kept as text; nothing in this class sets or checks their format.
	 */
	private String createDate = "";
	private String closeDate = "";

	public OrderInfo() {
	}

	/**
	 * Sets only these four fields; the rest keep their defaults.
	 */
	public OrderInfo(String userName, String orderId, String itemId, PaymentChannel paymentChannel) {
		this.userName = userName;
        this.orderId = orderId;
        this.itemId = itemId;
		this.paymentChannel = paymentChannel;
	}

	@Override
	public String toString() {
		// itemId is not printed; a null paymentChannel prints as "null" through String.valueOf,
		// and the line ends with a newline.
		return String.format("orderId: %s, itemName: %s, userName: %s, paymentChannel: %s, serialNum: %s, isSuccessed: %s, isClosed: %s, createDate: %s, closeDate: %s \n", orderId, itemName, userName, String.valueOf(paymentChannel), serialNum, String.valueOf(isSucceeded), String.valueOf(isClosed), createDate, closeDate);
	}
	/**
	 * @return orderId
	 */
	public String getOrderId() {
		return orderId;
	}
	/**
	 * @param orderId 세팅할 orderId
	 */
	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}
	/**
	 * @return itemName
	 */
	public String getItemName() {
		return itemName;
	}
	/**
	 * @param itemName 세팅할 itemName
	 */
	public void setItemName(String itemName) {
		this.itemName = itemName;
	}
	/**
	 * @return userName
	 */
	public String getUserName() {
		return userName;
	}
	/**
	 * @param userName 세팅할 userName
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}
	/**
	 * @return paymentChannel
	 */
	public PaymentChannel getPaymentChannel() {
		return paymentChannel;
	}
	/**
	 * @param paymentChannel 세팅할 paymentChannel
	 */
	public void setPaymentChannel(PaymentChannel paymentChannel) {
		this.paymentChannel = paymentChannel;
	}
	/**
	 * @return serialNum
	 */
	public String getSerialNum() {
		return serialNum;
	}
	/**
	 * @param serialNum 세팅할 serialNum
	 */
	public void setSerialNum(String serialNum) {
		this.serialNum = serialNum;
	}
	/**
	 * @return isSucceeded
	 */
	public boolean isSucceeded() {
		return isSucceeded;
	}
	/**
	 * @param isSuccessed 세팅할 isSuccessed
	 */
	public void setSucceeded(boolean isSuccessed) {
		this.isSucceeded = isSuccessed;
	}
	/**
	 * @return isClosed
	 */
	public boolean isClosed() {
		return isClosed;
	}
	/**
	 * @param isClosed 세팅할 isClosed
	 */
	public void setClosed(boolean isClosed) {
		this.isClosed = isClosed;
	}
	/**
	 * @return createDate
	 */
	public String getCreateDate() {
		return createDate;
	}
	/**
	 * @param createDate 세팅할 createDate
	 */
	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}
	/**
	 * @return closeDate
	 */
	public String getCloseDate() {
		return closeDate;
	}
	/**
	 * @param closeDate 세팅할 closeDate
	 */
	public void setCloseDate(String closeDate) {
		this.closeDate = closeDate;
	}

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }
}
