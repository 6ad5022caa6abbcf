/*
 * List adapter for generic rows, built from one map per row. It inflates the list layout and shows
 * a number image, a delete button, one action button, a checkbox and the text, each only when the
 * row map holds the matching key. Taps are reported through Handler messages carrying the row's
 * "selectObject". It matches goalListAdapter in paging and message format but has a single action
 * button. Paging methods only compute indexes from the count passed to init.
 */
package yesss.affair.Common.Function;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import yesss.affair.Common.Constant.basicConstant;
import yesss.affair.R;
import yesss.affair.Service.Common.typeConvert;

public class listAdspter extends BaseAdapter {
    private Context context;
    private LayoutInflater layoutInflater;
    public List<Map<String, Object>> data;
    private int sourceCount=0;
    public int pageSize=20;
    public int pageIndex=1;

    public void init(int count)
    {
        // Drops any previous rows and goes back to page 1; sourceCount is the total across pages,
        // not the size of data.
        this.data= new ArrayList<Map<String, Object>>();
        pageIndex=1;
        this.sourceCount=count;
    }

    public int getCurrentIndexByPage(){
        // pageIndex is one-based: page 1 starts at offset 0 and page 2 at offset 20.
        return (pageIndex-1)*pageSize;
    }

    public int getMaxIndexByPage(){
        int max=this.sourceCount;
        // The page end never passes sourceCount; for example, 25 records on page 2 end at 25, not
        // 40.
        if(getCurrentIndexByPage()+pageSize<=this.sourceCount) max=getCurrentIndexByPage()+pageSize;
        return max;
    }

    public int getPageMax(){
        int page=0;
        // Ceiling division: 25 records make 2 pages, 20 make 1 and none make 0, so getPageInfo
        // shows "1 / 0" for an empty source.
        if(this.sourceCount%pageSize>0) page=this.sourceCount/pageSize+1;
        else  page=sourceCount/pageSize;
        return page;
    }

    public String getPageInfo(){
        return pageIndex + " / " + getPageMax();
    }

    public listAdspter(Context context) {
        this.context = context;
        this.layoutInflater= LayoutInflater.from(context);
    }

    public listAdspter(Context context,List<Map<String, Object>> data) {
        this.context = context;
        this.data=data;
        this.layoutInflater= LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        if(this.data==null) return 0;
        return this.data.size();
    }

    @Override
    public Object getItem(int i) {
        return this.data.get(i);
    }

    public class listObject{
        public Button btnImage;
        public Button btnDelete;
        public Button btn;
        public TextView mainContent;
        public CheckBox chk;
        public ColorStateList textColors;

    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * One handler of each kind is kept for the whole adapter. Binding a row that carries
     * "imageBtn" or "chk" replaces the stored one, and the delete and check listeners send to that
     * stored handler.
     */
    private Handler objImgCallBack;
    private Handler objCallBack;
    private Handler objChkCallBack;



    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        listObject holder;
        final int mPosition=position;
        // Listeners are rebuilt on each bind because convertView may be a recycled row from
        // another position.
        myListener btnListener=new myListener(mPosition);
        myImageListener btnImageListener=new myImageListener(mPosition);
        myChkListener chkListener=new myChkListener(mPosition);
        if(convertView==null){
            holder=new listObject();
            convertView=layoutInflater.inflate(R.layout.list,null);
            holder.btnImage=(Button) convertView.findViewById(R.id.btnImage);
            holder.btnDelete=(Button)convertView.findViewById(R.id.btnDel);
            holder.btn=(Button)convertView.findViewById(R.id.btn);
            holder.mainContent=(TextView)convertView.findViewById(R.id.mainContent);
            holder.chk=(CheckBox) convertView.findViewById(R.id.chk);
            // Saved once per inflated view so that the default text color can be put back when a
            // reused view last showed a struck-through row.
            holder.textColors=holder.mainContent.getTextColors();
            convertView.setTag(holder);
        }else {
            holder=(listObject) convertView.getTag();
        }

        if(this.data.get(position).get("image")==null) holder.btnImage.setVisibility(View.GONE);
        else{
            holder.btnImage.setVisibility(View.VISIBLE);
            // The "image" value is cast to Integer and used as a background resource; the label is
            // the position plus one.
            holder.btnImage.setBackgroundResource((Integer)this.data.get(position).get("image"));
            holder.btnImage.setText(typeConvert.ToString(position+1));
        }

        if(this.data.get(position).get("imageBtn")==null) holder.btnDelete.setVisibility(View.GONE);
        else {
            objImgCallBack = (Handler) this.data.get(position).get("imageBtn");
            holder.btnDelete.setVisibility(View.VISIBLE);
            holder.btnDelete.setOnClickListener(btnImageListener);
        }
        if(this.data.get(position).get("btn")==null) {
            holder.btn.setVisibility(View.GONE);
        }else {
            holder.btn.setVisibility(View.VISIBLE);
            // The action button's handler is not stored here; myListener reads "btn" from the row
            // map when the button is clicked.
            holder.btn.setOnClickListener(btnListener);
        }
        // Unlike goalListAdapter, "isCheck" alone decides the checkbox here.
        // A recycled row still holds the previous row's listener, which setChecked would fire.
        holder.chk.setOnCheckedChangeListener(null);
        if(this.data.get(position).get("isCheck")==null) {
            holder.chk.setVisibility(View.GONE);
        }else {
            holder.chk.setVisibility(View.VISIBLE);
            // The checked state comes from "isCheck" read as an int and converted through
            // typeConvert.IntToBoolen.
            holder.chk.setChecked(typeConvert.IntToBoolen(typeConvert.ToInt(this.data.get(position).get("isCheck"))));
        }
        // Text becomes selectable, and toggles are reported, only for rows that provide a "chk"
        // handler.
        if(this.data.get(position).get("chk")!=null) {
            objChkCallBack = (Handler) this.data.get(position).get("chk");
            holder.mainContent.setTextIsSelectable(true);
            holder.chk.setOnCheckedChangeListener(chkListener);
        }
        holder.mainContent.setText(typeConvert.ToString(this.data.get(position).get("mainContent")));
        if(this.data.get(position).get("isContentDeleteLine")!=null){
            holder.mainContent.setPaintFlags(holder.mainContent.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            holder.mainContent.setTextColor(context.getResources().getColor(R.color.colorGray));
        }else {
            holder.mainContent.setPaintFlags(holder.mainContent.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            holder.mainContent.setTextColor(holder.textColors);
        }
        if(this.data.get(position).get("textColor")!=null){
            try {
                // Zero is skipped as "no color"; a value that fails conversion is ignored and the
                // earlier color stays.
                if(typeConvert.ToInt(this.data.get(position).get("textColor"))!=0)
                holder.mainContent.setTextColor(typeConvert.ToInt(this.data.get(position).get("textColor")));
            }catch(Exception e){}
        }

        return convertView;
    }

    private class myChkListener implements CompoundButton.OnCheckedChangeListener {
        int mPosition;
        public myChkListener(int inPosition){
            mPosition=inPosition;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Message msg = new Message();
            msg.arg1 = basicConstant.Service_Success;
            msg.obj =  data.get(mPosition).get("selectObject") ;
            // arg2 is 1 when the box became checked and 0 when it was cleared; arg1 marks success
            // for commonFun.getServiceReturn.
            msg.arg2 =(isChecked) ? 1 : 0;
            objChkCallBack.sendMessage(msg);
        }
    }

    private class myImageListener implements View.OnClickListener {
        int mPosition;
        public myImageListener(int inPosition){
            mPosition=inPosition;
        }

        @Override
        public void onClick(View v) {
            Message msg = new Message();
            msg.arg1 = basicConstant.Service_Success;
            msg.obj =  data.get(mPosition).get("selectObject") ;
            objImgCallBack.sendMessage(msg);
        }

    }

    private class myListener implements View.OnClickListener {
        int mPosition;
        public myListener(int inPosition){
            mPosition=inPosition;
        }

        @Override
        public void onClick(View v) {
            Message msg = new Message();
            msg.arg1 = basicConstant.Service_Success;
            msg.obj =  data.get(mPosition).get("selectObject") ;
            objCallBack = (Handler) data.get(mPosition).get("btn");
            objCallBack.sendMessage(msg);
        }
    }

}
