/*
 * Groups integer message codes by category. The first digit of each code matches the numbered
 * category in the comments: 6 for scan, 5 for general, 3 for service and 7 for split. Codes within
 * a category differ only in the last digits.
 */
package yesss.affair.Common.Constant;

/// <summary>
/// 消息类型
/// </summary>
public class messageType {

   // 6.扫描验证消息
    public static final int ScanBarcodeFormPage=6204;			                                                //扫描框(页面)
    /**
     * The request code and its return code differ by one (6202 and 6203); Normal and Normal_Back
     * follow the same pattern (5202 and 5203).
     */
    public static final int ScanBarcode=6202;			                                                //扫描框(页面)
    public static final int ScanBarcode_Back=6203;		                                                //扫描框返回(页面)

    //5.通用消息
    public static final int Normal = 5202;				            //消息框普通提示
    public static final int Normal_Back = 5203;			            //消息普通提示返回
  // 3.服务执行消息
    public static final int SelectCV=3204;			                        //选择容器
    public static final int SelectLocation=3205;			                    //选择存储区

    //7.拆分消息
    public static final int PutawaySplit=7201;			                    //入库拆分
}
