/*
 * A flat copy of an SDK Message whose payload is a Msg, with conversions in both directions.
 * fromMessage reads the id, timestamp and result from the Message and the routing fields and body
 * from its Msg payload. toMessage rebuilds a new Msg and a new Message from the bean. resultTxt
 * and version are kept only on the bean and are not carried across by either conversion.
 */
package com.teltetec.storage.model;

import com.teltetec.sdk.common.Message;
import com.teltetec.sdk.common.Subject;
import com.teltetec.sdk.common.payload.Msg;

public class MessageBean {

    private int id;//消息id
    private long timestamp;//时间戳
    private byte result;//消息状态
    private int group;//集团id
    private byte fromType;//消息的发送者类型
    private int fromMember;//消息的发送者id
    private byte toType;//消息的接收者类型
    private int toMember;//消息的接收者id
    private String body;//消息内容
    private String resultTxt;//发送失败的描述

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public byte getResult() {
        return result;
    }

    public void setResult(byte result) {
        this.result = result;
    }

    public int getGroup() {
        return group;
    }

    public void setGroup(int group) {
        this.group = group;
    }

    public byte getFromType() {
        return fromType;
    }

    public void setFromType(byte fromType) {
        this.fromType = fromType;
    }

    public int getFromMember() {
        return fromMember;
    }

    public void setFromMember(int fromMember) {
        this.fromMember = fromMember;
    }

    public byte getToType() {
        return toType;
    }

    public void setToType(byte toType) {
        this.toType = toType;
    }

    public int getToMember() {
        return toMember;
    }

    public void setToMember(int toMember) {
        this.toMember = toMember;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getResultTxt() {
        return resultTxt;
    }

    public void setResultTxt(String resultTxt) {
        this.resultTxt = resultTxt;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * Neither conversion touches this field, so it is 0 after fromMessage and is dropped by
     * toMessage.
     */
    private int version;

    public static MessageBean fromMessage(Message message, String failDescription) {
        MessageBean messageBean = new MessageBean();
        messageBean.setId(message.getId());
		messageBean.setTimestamp(message.getTimestamp());
        messageBean.setResult(message.getResult());
        // The payload must be a Msg: any other type throws ClassCastException, and a null payload
        // fails at getGroup with a NullPointerException.
        Msg msg = (Msg) message.getPayload();
        messageBean.setGroup(msg.getGroup());
        messageBean.setFromType(msg.getFromType());
        messageBean.setFromMember(msg.getFromMember());
        messageBean.setToType(msg.getToType());
        messageBean.setToMember(msg.getToMember());
        messageBean.setBody(msg.getBody());
        // A null description is stored as "", so getResultTxt is never null on a bean built here.
        messageBean.setResultTxt(failDescription==null?"":failDescription);
        return messageBean;
    }

    /**
     * Builds fresh objects rather than updating existing ones. The subject is always
     * Subject.MESSAGE, whatever the bean came from.
     */
    public static Message toMessage(MessageBean messageBean) {
        Msg msg = new Msg();
        msg.setGroup(messageBean.getGroup());
        msg.setFromType(messageBean.getFromType());
        msg.setFromMember(messageBean.getFromMember());
        msg.setToType(messageBean.getToType());
        msg.setToMember(messageBean.toMember);
        msg.setBody(messageBean.getBody());
        Message message = new Message();
        message.setId(messageBean.getId());
        message.setResult(messageBean.getResult());
        message.setTimestamp(messageBean.getTimestamp());
        message.setSubject(Subject.MESSAGE);
        message.setPayload(msg);
        return message;
    }

}
