/*
 * Constant keys whose values are exactly the same as their names.
 */
package yesss.affair.Common.Entity.Common;

public class configConstant
{
	public static final String IsShippingNeedWeight = "IsShippingNeedWeight";
	public static final String IsShippingNeedVolume = "IsShippingNeedVolume";
}
