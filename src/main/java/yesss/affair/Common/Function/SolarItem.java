/*
 * Plain holder for three int date parts, all zero by default.
 */
package yesss.affair.Common.Function;

public class SolarItem {
    public  int solarYear=0;
    public  int solarMonth=0;
    public int solarDay=0;

}
