/*
 * Incoming reply that carries a status code beside the shared message fields; ResponseDecoder
 * builds it, and SocketHandler stores or dispatches it.
 */
package com.gallaza.manager.socket;

import java.io.Serializable;

public class Response extends Message implements Serializable {

    private static final long serialVersionUID = 2738125188101734802L;

    public static final int RESPONSE_CODE_ERROR = -1; //异常错误
    public static final int RESPONSE_CODE_SUCCESS = 0;//成功
    public static final int RESPONSE_CODE_NO_RESULTS = 1; //未找到数据
    public static final int RESPONSE_CODE_RESOLVE_ERROR = 2; //请求无法被解析，请检查是否正确
    public static final int RESPONSE_CODE_NO_RIGHT = 3; //没有该方法权限
    public static final int RESPONSE_CODE_AUTH_CODE_ERROR = 4; //验证错误

    /**
     * Defaults to success, so constructors without a status argument produce a success response.
     */
    private int status = RESPONSE_CODE_SUCCESS;

    public Response() {
        super();
    }

    public Response(int sn, int module, int cmd) {
        super(sn, module, cmd);
    }

    /**
     * Used by the decoder, which always passes the status read from the frame.
     */
    public Response(int sn, int module, int cmd, int objectType, int status) {
        super(sn, module, cmd, objectType);
        this.status = status;
    }

    public Response(int sn, int module, int cmd, int objectType, int status, Object value) {
        super(sn, module, cmd, objectType, value);
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
