/*
 * Holds mutable static settings: a test-mode flag, a server base address, service success and
 * failure codes, and a refresh delay.
 */
package yesss.affair.Common.Constant;

/// <summary>
/// 基本常量
/// </summary>
public class basicConstant {

    public static Boolean IsTest = true;        //是否测试环境

    public static String initServer = "http://172.16. 30.114:8040/wms";

    //命令执行标志
    public static int Service_Success=1;        //成功
    public static int Service_Failed=0;          //失败

    public static int upFreshDelay = 1000;

}
