package yesss.affair.Common.Constant;

/// <summary>
/// webService执行错误常量
/// </summary>
public class webServiceMessageConstant {

    /**
     * These codes are not final, so any code can reassign them at runtime.
     */
    public static String INFOR_ERROR="ERROR";//错误代码
    public static String INFOR_SUCCESS="SUCCESS";//成功代码
    public static String INFOR_WARNING="WARNING";//警告代码
}
