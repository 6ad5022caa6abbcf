/*
 * Describes one filter condition as a key, a value, an operator string and a connective string.
 */
package yesss.affair.Common.Entity.Common;

public class M_Condition
{
	/**
	 * Key is trimmed in every constructor, so passing a null Key throws NullPointerException.
	 */
	public String Key;
	public Object Value;
	public boolean IsDate = false;
	/**
	 * Unless a constructor sets them, LinkType is "and" and Type is "=".
	 */
	public String LinkType = EnumLinkType.AND;
	public String Type = EnumType.Equ;

	public M_Condition( String Key, Object Value)
	{
		this.Key = Key.trim();
		this.Value = Value;
	}
	
	public M_Condition(String Key, Object Value,  String Type)
	{
		this.Key = Key.trim();
		this.Value = Value;
		this.Type = Type.trim();
	}
	public M_Condition( String Key, Object Value,  String Type, String LinkType)
	{
		this.Key = Key.trim();
		this.Value = Value;
		this.Type = Type.trim();
		this.LinkType = LinkType.trim();
	}

	/**
	 * Constants holding the text of SQL connectives.
	 */
	public static class EnumLinkType
	{
		public static String AND = "and";
		public static String OR = "or";
	}
	
	/**
	 * Constants holding the text of SQL comparison operators, including the null tests and the in
	 * tests that take no plain single value.
	 */
	public static class EnumType
	{
		public static String Equ = "=";
		public static String NotEqu = "<>";
		public static String LessThan = "<";
		public static String LessThanAndEqu = "<=";
		public static String MoreThan = ">";
		public static String MoreThanAndEqu = ">=";
		public static String Like = "like";
		public static String NotLike = "not like";
		public static String IsNull = "is null";
		public static String IsNotNull = "is not null";
		public static String In = "in";
		public static String NotIn = "not in";
	}
}
