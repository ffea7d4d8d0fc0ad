package com.solnonia.pt.gamecashflow.model;

/** Stand-in for the carrier billing SDK's bill. */
public class BillItem {
    private final String userId;
    private final String contentId;
    private final int contentPrice;
    private final int paidPrice;
    private final String trans_no;
    private final String payType;
    private final String status;
    private final String extraInfo;

    public BillItem(String userId, String contentId, int contentPrice, int paidPrice, String trans_no, String payType, String status, String extraInfo) {
        this.userId = userId;
        this.contentId = contentId;
        this.contentPrice = contentPrice;
        this.paidPrice = paidPrice;
        this.trans_no = trans_no;
        this.payType = payType;
        this.status = status;
        this.extraInfo = extraInfo;
    }

    public String getUserId() { return userId; }
    public String getContentId() { return contentId; }
    public int getContentPrice() { return contentPrice; }
    public int getPaidPrice() { return paidPrice; }
    public String getTrans_no() { return trans_no; }
    public String getPayType() { return payType; }
    public String getStatus() { return status; }
    public String getExtraInfo() { return extraInfo; }
}
