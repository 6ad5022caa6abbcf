/*
 * A test screen that exercises cloud calls and JSON round trips. The click methods start
 * YesssCloud requests with the name typed into the txtUserName field, and the replies arrive as
 * Messages at one of two Handlers, which show them in alerts. The download path chains into an
 * upload: SendCallBack parses the downloaded text into a CloudObject, edits its first affair and
 * sends it back, and TestCallBack reports the result of that upload. testObj instead works
 * offline, serialising and parsing sample objects through JsonUtil and JSONHelper.
 */
package yesss.affair.View;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonProcessingException;
import org.json.JSONException;

import yesss.affair.Common.Entity.BigObject;
import yesss.affair.Common.Entity.CloudObject;
import yesss.affair.Common.Entity.TestUser;
import yesss.affair.Common.Function.JSONHelper;
import yesss.affair.Common.Function.JsonUtil;
import yesss.affair.Common.Function.commonFun;
import yesss.affair.R;
import yesss.affair.Service.Common.typeConvert;
import yesss.affair.Service.YesssCloud;
import yesss.affair.View.Public.basicActivity;

public class MainActivity extends basicActivity {

    /**
     * Receives the GetData reply and the result of the upload chained from SendCallBack, and shows
     * the value taken from the Message by commonFun.getServiceReturn; any exception becomes an
     * alert instead of propagating.
     */
    private Handler TestCallBack = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            try {
                Object ret = commonFun.getServiceReturn(msg);

                alertMsg("返回:" + typeConvert.ToString(ret));

            } catch (Exception e) {
                alertMsg(e.getMessage());
            }
            // Runs after the alert on both the success and the failure path.
            super.handleMessage(msg);
        }
    };

    /**
     * Handles the DownLoad reply started by Login_Click and turns it into an upload, so each click
     * leads to two requests.
     */
    private Handler SendCallBack = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            try {
                Object ret = commonFun.getServiceReturn(msg);
                // The first three characters of the returned text are dropped before JSON parsing;
                // a return shorter than three characters throws StringIndexOutOfBoundsException,
                // which ends in the catch's alert.
                String str = typeConvert.ToString(ret).substring(3);

                alertMsg(typeConvert.ToString(ret));
                // lstAffair needs at least one entry; an empty list, or a null result, throws
                // here, so the upload is skipped and the exception message is shown instead.
                CloudObject cloudObject = JsonUtil.jsonToObject(str, CloudObject.class);
                cloudObject.lstAffair.get(0).AffairName = "hello";
                cloudObject.lstAffair.get(0).IsPrivate = true;

                String result = JsonUtil.objectToJson(cloudObject);
                // The upload uses whatever text is in et now, which can differ from the name used
                // for the download if the field was edited while waiting.
                YesssCloud cloud = new YesssCloud(MainActivity.this);
                cloud.Upload(et.getText().toString(), 50, result,
                        TestCallBack);

                // Shows the downloaded text a second time, after Upload has been started but
                // before TestCallBack reports its result.
                alertMsg(typeConvert.ToString(ret));
            } catch (Exception e) {
                alertMsg(e.getMessage());
            }
            super.handleMessage(msg);
        }
    };
    /**
     * Assigned in onCreate, so the handlers and click methods that read it depend on onCreate
     * having run first.
     */
    EditText et;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        et = (EditText) findViewById(R.id.txtUserName);
    }


    public void Login_Click(View view) {

        try {
            YesssCloud cloud = new YesssCloud(this);
            // Only starts the request; the reply and any failure while handling it arrive later in
            // SendCallBack, while this catch covers errors thrown while creating or starting the
            // call.
            cloud.DownLoad(et.getText().toString(), SendCallBack);

        } catch (Exception ex) {
            alertMsg(ex.getMessage());
        }
    }

    public void Login_Click2(View view) {
        try {
            YesssCloud cloud = new YesssCloud(this);
            // Looks the field up again rather than using et; both refer to the same txtUserName
            // view.
            cloud.GetData(((EditText) this.findViewById(R.id.txtUserName)).getText().toString(), TestCallBack);
        } catch (Exception ex) {
            alertMsg(ex.getMessage());
        }
    }

    public void JSON_Click(View view) {
        testObj();
    }

    /**
     * Runs JSON round trips in memory with no network: it parses sample TestUser and CloudObject
     * text, serialises a TestUser and reads it back, sends a two-item list through JSONHelper, and
     * nests that list in a BigObject; only the BigObject message is shown.
     */
    void testObj() {
        try {
            TestUser obj = JsonUtil.jsonToObject("{\"Dt\":\"2013-01-15 12:13:14\",\"age\":33,\"Name\":\"demo\"}", TestUser.class);

            // Parsing this sample exercises nested lists of affairs, affair types and diaries,
            // together with boolean, number and date-string fields.
            CloudObject cloudObj = JsonUtil.jsonToObject("{\"UserName\":\"newUser3\",\"PassWord\":\"aaa\",\"PrivateCode\":\"B7C6T3\",\"UploadDate\":\"2016-12-06 17:15:36\",\"DeadLine\":5000,\"Remark\":\"\",\"lstAffair\":[{\"Id\":0,\"AffairName\":\"dsfdf\",\"Detail\":\"cddd\\r\\n\",\"BeginDate\":\"2016-12-04 00:00:00\",\"EndDate\":\"2016-12-04 00:00:00\",\"CreateUser\":\"newUser3\",\"IsNeedBell\":true,\"CreateDate\":\"2016-12-06 17:15:36\",\"IsNeedDate\":true,\"IsNeedTime\":true,\"CycleCount\":1,\"BeginTime\":\"1931\",\"TypeID\":40,\"IsPrivate\":false,\"TypeName\":\"\",\"Color\":0,\"FontSize\":0,\"IsItalic\":false,\"IsBold\":false,\"IsUnderline\":false,\"IsDone\":false,\"CycleType\":0,\"DayList\":\"\",\"WeekList\":\"\",\"FaceIndex\":0,\"CycleTypeName\":\"无\",\"EndDateName\":\"\"},{\"Id\":0,\"AffairName\":\"dsgg\",\"Detail\":\"sgdgs\",\"BeginDate\":\"2016-12-05 00:00:00\",\"EndDate\":\"2016-12-05 00:00:00\",\"CreateUser\":\"newUser3\",\"IsNeedBell\":false,\"CreateDate\":\"2016-12-06 17:15:36\",\"IsNeedDate\":true,\"IsNeedTime\":false,\"CycleCount\":1,\"BeginTime\":\"2359\",\"TypeID\":43,\"IsPrivate\":false,\"TypeName\":\"\",\"Color\":0,\"FontSize\":0,\"IsItalic\":false,\"IsBold\":false,\"IsUnderline\":false,\"IsDone\":false,\"CycleType\":0,\"DayList\":\"\",\"WeekList\":\"\",\"FaceIndex\":0,\"CycleTypeName\":\"无\",\"EndDateName\":\"\"},{\"Id\":0,\"AffairName\":\"ssss\",\"Detail\":\"ggsd\",\"BeginDate\":\"2016-12-05 00:00:00\",\"EndDate\":\"2016-12-05 00:00:00\",\"CreateUser\":\"newUser3\",\"IsNeedBell\":false,\"CreateDate\":\"2016-12-06 17:15:36\",\"IsNeedDate\":true,\"IsNeedTime\":false,\"CycleCount\":1,\"BeginTime\":\"2359\",\"TypeID\":42,\"IsPrivate\":false,\"TypeName\":\"\",\"Color\":0,\"FontSize\":0,\"IsItalic\":false,\"IsBold\":false,\"IsUnderline\":false,\"IsDone\":false,\"CycleType\":0,\"DayList\":\"\",\"WeekList\":\"\",\"FaceIndex\":0,\"CycleTypeName\":\"无\",\"EndDateName\":\"\"},{\"Id\":0,\"AffairName\":\"111\",\"Detail\":\"\",\"BeginDate\":\"2016-12-03 00:00:00\",\"EndDate\":\"2016-12-03 00:00:00\",\"CreateUser\":\"newUser3\",\"IsNeedBell\":false,\"CreateDate\":\"2016-12-06 17:15:36\",\"IsNeedDate\":false,\"IsNeedTime\":false,\"CycleCount\":1,\"BeginTime\":\"2359\",\"TypeID\":43,\"IsPrivate\":true,\"TypeName\":\"\",\"Color\":0,\"FontSize\":0,\"IsItalic\":false,\"IsBold\":false,\"IsUnderline\":false,\"IsDone\":false,\"CycleType\":0,\"DayList\":\"\",\"WeekList\":\"\",\"FaceIndex\":0,\"CycleTypeName\":\"无\",\"EndDateName\":\"\"},{\"Id\":0,\"AffairName\":\"222\",\"Detail\":\"vasdfas\",\"BeginDate\":\"2016-11-26 00:00:00\",\"EndDate\":\"2016-11-26 00:00:00\",\"CreateUser\":\"newUser3\",\"IsNeedBell\":false,\"CreateDate\":\"2016-12-06 17:15:36\",\"IsNeedDate\":false,\"IsNeedTime\":false,\"CycleCount\":1,\"BeginTime\":\"2359\",\"TypeID\":40,\"IsPrivate\":false,\"TypeName\":\"\",\"Color\":0,\"FontSize\":0,\"IsItalic\":false,\"IsBold\":false,\"IsUnderline\":false,\"IsDone\":false,\"CycleType\":0,\"DayList\":\"\",\"WeekList\":\"\",\"FaceIndex\":0,\"CycleTypeName\":\"无\",\"EndDateName\":\"\"},{\"Id\":0,\"AffairName\":\"明天\",\"Detail\":\"\",\"BeginDate\":\"2013-11-14 00:00:00\",\"EndDate\":\"2013-11-14 00:00:00\",\"CreateUser\":\"newUser3\",\"IsNeedBell\":false,\"CreateDate\":\"2016-12-06 17:15:36\",\"IsNeedDate\":false,\"IsNeedTime\":false,\"CycleCount\":1,\"BeginTime\":\"2359\",\"TypeID\":40,\"IsPrivate\":false,\"TypeName\":\"\",\"Color\":0,\"FontSize\":0,\"IsItalic\":false,\"IsBold\":false,\"IsUnderline\":false,\"IsDone\":false,\"CycleType\":0,\"DayList\":\"\",\"WeekList\":\"\",\"FaceIndex\":114,\"CycleTypeName\":\"无\",\"EndDateName\":\"\"}],\"lstAffairType\":[{\"ID\":40,\"TypeName\":\"[默认]\",\"AffairName\":\"\",\"Detail\":\"\",\"Color\":-32704,\"CreateUser\":\"newUser3\",\"TypeOrder\":0,\"FontSize\":10,\"IsItalic\":false,\"IsBold\":false,\"IsUnderline\":false},{\"ID\":41,\"TypeName\":\"[优先]\",\"AffairName\":\"\",\"Detail\":\"\",\"Color\":-65536,\"CreateUser\":\"newUser3\",\"TypeOrder\":1,\"FontSize\":11,\"IsItalic\":false,\"IsBold\":true,\"IsUnderline\":false},{\"ID\":42,\"TypeName\":\"紧急\",\"AffairName\":\"\",\"Detail\":\"\",\"Color\":-65536,\"CreateUser\":\"newUser3\",\"TypeOrder\":2,\"FontSize\":15,\"IsItalic\":false,\"IsBold\":true,\"IsUnderline\":false},{\"ID\":43,\"TypeName\":\"私人\",\"AffairName\":\"事由标题\",\"Detail\":\"私人事务事由:\\r\\n地点:\\r\\n人物:\",\"Color\":-65536,\"CreateUser\":\"newUser3\",\"TypeOrder\":3,\"FontSize\":14,\"IsItalic\":false,\"IsBold\":true,\"IsUnderline\":true}],\"lstDiary\":[{\"Id\":0,\"Title\":\"3333\",\"Summary\":\"\",\"Content\":\"\",\"Weather\":0,\"Humor\":0,\"CreateDate\":\"2016-12-05 00:00:00\",\"CreateUser\":\"newUser3\",\"CreateTime\":\"1421\",\"SBeginDate\":\"0001-01-01 00:00:00\",\"SEndDate\":\"0001-01-01 00:00:00\"}]}", CloudObject.class);

            TestUser obj2 = new TestUser();
            obj2.Name = "ddemo";
            obj2.age = 33;
            obj2.Dt = typeConvert.GetDate(0);

            // Left with default field values, so the list holds one populated and one default
            // element.
            TestUser obj3 = new TestUser();

            // Serialising and then parsing obj2 exercises a round trip of a Date set from GetDate
            // through JsonUtil.
            TestUser obj4 = JsonUtil.jsonToObject(JsonUtil.objectToJson(obj2), TestUser.class);


            List<TestUser> lst2 = new ArrayList<TestUser>();
            lst2.add(obj2);
            lst2.add(obj3);


            String json = JSONHelper.toJSON(lst2);
            // The element class is passed separately because List.class alone carries no element
            // type; the unchecked cast relies on parseCollection building TestUser items.
            List<TestUser> colItems = (List<TestUser>) JSONHelper.parseCollection(json, List.class, TestUser.class);



            BigObject bigObject = new BigObject();
            bigObject.setMsg("theMsg");
            bigObject.setLst(lst2);
            // bigObject is replaced by the parsed copy, so the alert shows the msg value after a
            // full serialise-and-parse cycle.
            bigObject = JsonUtil.jsonToObject(JsonUtil.objectToJson(bigObject), BigObject.class);
            alertMsg(bigObject.getMsg());

        } catch (JSONException ex1) {
            alertMsg(ex1.getMessage());

        } catch (JsonProcessingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
