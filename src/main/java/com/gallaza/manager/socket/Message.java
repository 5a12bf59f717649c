/*
 * Carries one protocol message: sequence number, module and cmd, the body encoding, the body value
 * and a time. Each constructor chains to the shorter one and adds one field. module and cmd have
 * no setters, so they are fixed once built, while sn, objectType, value and time can be changed
 * later.
 */
package com.gallaza.manager.socket;

import java.io.Serializable;

public class Message implements Serializable {
    private static final long serialVersionUID = -3046713452541625171L;

    /**
     * The tests expect a response to carry the sn of the request it answers, which is how replies
     * are paired with requests.
     */
    private int sn;
    private int module;
    private int cmd;
    /**
     * 0 marks an AMF3 body and 1 a Java-serialized one, matching the ObjectConverter method pairs.
     */
    private int objectType;
    private Object value;
    /**
     * On requests, the tests expect this to hold the current time in milliseconds as a double.
     */
    private double time;

    public Message() {
    }

    public Message(int sn, int module, int cmd) {
        this.sn = sn;
        this.module = module;
        this.cmd = cmd;
    }

    public Message(int sn, int module, int cmd, int objectType) {
        this(sn, module, cmd);
        this.objectType = objectType;
    }

    public Message(int sn, int module, int cmd, int objectType, Object value) {
        this(sn, module, cmd, objectType);
        this.value = value;
    }

    public int getSn() {
        return sn;
    }

    public void setSn(int sn) {
        this.sn = sn;
    }

    public int getModule() {
        return module;
    }

    public int getCmd() {
        return cmd;
    }

    public int getObjectType() {
        return objectType;
    }

    public void setObjectType(int objectType) {
        this.objectType = objectType;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public double getTime() {
        return time;
    }

    public void setTime(double time) {
        this.time = time;
    }
}
