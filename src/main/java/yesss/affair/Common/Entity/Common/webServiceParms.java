/*
 * Key and value pair that goes with a web service call. IsObject defaults to false, and only the
 * three-argument constructor sets it.
 */
package yesss.affair.Common.Entity.Common;

public class webServiceParms
{
	public String Key = "";
	public Object Value = null;
	public Boolean IsObject = false;

	public webServiceParms()
	{

	}

	public webServiceParms(String k, Object v)
	{
		this.Key = k;
		this.Value = v;
	}

	public webServiceParms(String k, Object v, boolean isObject)
	{
		this.Key = k;
		this.Value = v;
		this.IsObject = isObject;
	}
}
