/*
 * Defines final string keys whose values equal their own names, so code can share one spelling
 * when naming list-row parts such as checkboxes, buttons, images, content and its strike-through
 * flag.
 */
package yesss.affair.Common.Constant;

/// <summary>
/// 列表元素
/// </summary>
public class listElement {

    public static final String selectObject = "selectObject";//选择对象
    public static final String isCheck = "isCheck";//复选框是否选中
    public static final String chk = "chk";//checkbox对象
    public static final String btn = "btn";//按钮
    public static final String btn2="btn2";//控件2
    public static final String image = "image";//图片
    public static final String mainContent = "mainContent";//中间的内容
    public static final String isContentDeleteLine = "isContentDeleteLine"; //中间的内容是否要显示删除线
    public static final String imageBtn = "imageBtn";					    //图片按键,根据不同状态显示不同图片(如:收藏)
    public static final String btnEdit = "btnEdit";					//编辑按钮
}
