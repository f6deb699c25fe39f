/*
 * Fixed set of result codes, each pairing a success flag, a numeric code and a user-facing
 * message, exposed through the ResultCode accessors.
 */
package com.melnelor.common.response.impl;

import com.melnelor.common.response.ResultCode;

/**
 * 通用结果码枚举
 */
public enum CommonCode implements ResultCode {
    /**
     * SUCCESS is the only constant with success true, and its code 10000 equals
     * Response.SUCCESS_CODE.
     */
    SUCCESS(true,10000,"操作成功！"),
    FAIL(false,11111,"操作失败！"),
    FIND_DATA_FAIL(false, 2222, "查询数据失败！"),
    SERVER_ERROR(false, 99999, "系统异常，请联系系统管理员！"),
    INVALED_PROCESSINT(false, 32344, "无效的审批事项Id！"),
    REMOTE_WEB_SERVICE_ERROR(false,77777,"抱歉，获取webservice数据失败！"),
    CREATE_INSTANCE_ERROR(false,66666,"抱歉，创建实例失败！"),
    INVOKE_METHOD_ERROR(false,55555,"抱歉, 执行方法失败！"),
    REFLECT_GET_DATA_ERROR(false,44444,"抱歉, 反射获取数据失败！"),
    DELETE_SERVICE_BY_EMPLOY(false,33333,"抱歉, 删除的服务已被使用！"),
    UPDATA_SERVICE_DATA_ERROR(false,10086,"抱歉, 修改服务数据失败！"),
    DATA_ALREADY_EXISTS(false,10010,"抱歉, 该数据已经存在！"),
    /**
     * Four constants share code 33120, so a caller that needs the exact cause must compare
     * constants rather than code().
     */
    INVALID_COOKIE(false,33120,"抱歉, 无效cookie！"),
    INVALID_SERVICE_TYPE(false,33120,"抱歉, 无效服务类型！"),
    VERIFY_SERVICE_NOT_PASS(false,33120,"抱歉, 验证服务验证不通过！"),
    INVALID_KEY_OR_PARAMS(false,33120,"抱歉, 无效key查看serviceType和serviceId或者是无效参数！"),
    UNCONFIGURED_ACTIVITI_CORE_SERVICE(false, 43201, "未配置activiti核心服务！"),
    NOT_FOUND_TARGET_PROCESS_DEFINITION(false, 43202, "未找到目标流程定义！"),
    TARGET_PROCESS_DEFINITIONID_IS_EMPTY(false, 43203, "目标流程定义id为空！"),
    /**
     * Code 43204 is also shared, by this constant and the next, as 43205 is by the two after them.
     */
    TARGET_PROCESS_DEFINITION_NOT_FOUND(false, 43204, "目标流程定义为空！"),
    PROCESSDEFINITIONKEY_IS_EMPTY(false, 43204, "目标流程定义key为空！"),
    SOURCE_PROCESS_DEFINITIONIDS_IS_EMPTY(false, 43205, "原流程定义ids为空！"),
    PROCESS_DEFINITIONID_IS_EMPTY(false, 43205, "流程定义id为空！"),
    isClose(false, 43206, "当前任务已结束!"),

    INVALID_PARAMS(false, 400, "非法参数！");

    //操作是否成功
    boolean success;
    //操作代码
    int code;
    //提示信息
    String message;

    /**
     * Enum constructors are implicitly private; each constant's arguments arrive here in the order
     * success, code, message.
     */
    private CommonCode(boolean success,int code, String message){
        this.success = success;
        this.code = code;
        this.message = message;
    }

    @Override
    public boolean success() {
        return success;
    }
    @Override
    public int code() {
        return code;
    }
    @Override
    public String message() { return message; }

    /**
     * Replaces the enum default, which prints only the constant name; for example, FAIL prints as
     * CommonCode{success=false, code=11111, message='操作失败！'}.
     */
    @Override
    public String toString() {
        return "CommonCode{" +
                "success=" + success +
                ", code=" + code +
                ", message='" + message + '\'' +
                '}';
    }
}
