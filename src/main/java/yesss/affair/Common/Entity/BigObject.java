/*
 * Plain holder that pairs a message string with a list of TestUser objects, reached only through
 * getters and setters.
 */
package yesss.affair.Common.Entity;

import java.util.List;

public class BigObject {
    private String msg;
    private List<TestUser> lst;

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public List<TestUser> getLst() {
        return lst;
    }

    public void setLst(List<TestUser> lst) {
        this.lst = lst;
    }
}
