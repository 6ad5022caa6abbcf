/*
 * Pairs a success flag with a result payload; the boxed Boolean stays null after the no-argument
 * constructor.
 */
package yesss.affair.Common.Entity.Common;

public class messageResult
{
	public Boolean isSuccess;
	public Object messResult;

	public messageResult()
	{
		super();
	}

	public messageResult(Boolean isSuccess, Object messResult)
	{
		super();
		this.isSuccess = isSuccess;
		this.messResult = messResult;
	}
}
