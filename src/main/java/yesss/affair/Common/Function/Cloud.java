/*
 * Synchronizes local affairs, affair types, diaries and goals with a cloud service, and forwards a
 * few other service calls (sponsor link, update checks, suggestions). Every call goes through a
 * new YesssCloud object, and its result comes back on an Android Handler. An upload first
 * downloads and merges the cloud copy when the last download is older than the throttle window. It
 * then sends recent local records as JSON in a CloudObject. A download merges types before affairs
 * so that affair type IDs can be remapped, then merges diaries and goals by Guid and
 * LastUpdateTime. The static proDownloadDate is shared by all instances and throttles downloads.
 */
package yesss.affair.Common.Function;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import yesss.affair.Common.DB.DBAffairManager;
import yesss.affair.Common.DB.DBAffairTypeManager;
import yesss.affair.Common.DB.DBDiaryManager;
import yesss.affair.Common.DB.DBGoalManager;
import yesss.affair.Common.Entity.Affair;
import yesss.affair.Common.Entity.AffairType;
import yesss.affair.Common.Entity.CloudObject;
import yesss.affair.Common.Entity.Common.M_Condition;
import yesss.affair.Common.Entity.Common.loginInfo;
import yesss.affair.Common.Entity.Diary;
import yesss.affair.Common.Entity.Goal;
import yesss.affair.Service.Common.typeConvert;
import yesss.affair.Service.YesssCloud;

public class Cloud {
	/**
	 * When true, each YesssCloud created here gets IsBackground set, toastMsg shows nothing, and
	 * Upload swallows errors thrown by the upload step.
	 */
	public boolean IsRunAtBackground =false;  
	/**
	 * Day window for the CreateDate or BeginDate query in processUpload; Upload overwrites it on
	 * every call before anything else runs.
	 */
	int mDayCount=7;
	/**
	 * When true, processUpload sends only the LastUpdateTime selection and skips the second,
	 * CreateDate or BeginDate based query.
	 */
	boolean  mIsUseLastUpdateTme=false;
	Activity m_activity;
	
	public Cloud(Activity context){
		m_activity=context;
	}
	
	/**
	 * Each forwarding method creates a fresh YesssCloud, so the background flag is copied onto it
	 * before the call. Results reach the caller's handler, and exceptions are rethrown unchanged.
	 */
	public void GetSponsorLink(Handler handler) throws Exception {
		try{
			YesssCloud ic = new YesssCloud(m_activity);
			if(IsRunAtBackground) ic.IsBackground=true;
			ic.GetSponsorLink(handler);
		}catch(Exception ex){
			throw ex;
		}
	}
	
	/**
	 * Same pattern as GetSponsorLink; lastVersion is passed through as given, and CheckUpdateV2
	 * below differs only in the YesssCloud method it calls.
	 */
	public void CheckUpdate(String lastVersion,Handler handler) throws Exception {
		try {
			YesssCloud ic = new YesssCloud(m_activity);
			if(IsRunAtBackground) ic.IsBackground=true;
			ic.CheckUpdate(lastVersion, handler);
		} catch (Exception ex) {
			throw ex;
		}
	}
	
	public void CheckUpdateV2(String lastVersion,Handler handler) throws Exception {
		try {
			YesssCloud ic = new YesssCloud(m_activity);
			if(IsRunAtBackground) ic.IsBackground=true;
			ic.CheckUpdateV2(lastVersion, handler);
		} catch (Exception ex) {
			throw ex;
		}
	}
	
	public void Suggest(String content, String contact, String author, String fVersion,Handler handler) throws Exception {
		try {
			YesssCloud ic = new YesssCloud(m_activity);
			if(IsRunAtBackground) ic.IsBackground=true;
			ic.Suggest(content, contact, author, fVersion, handler);
		} catch (Exception ex) {
			throw ex;
		}
	}
	
	/**
	 * Start time of the most recent download. It is static, so every Cloud instance shares the
	 * throttle. Starting it one day back lets the first Upload or DownloadBackGround pass the time
	 * check.
	 */
	static Date proDownloadDate = typeConvert.GetDate(-1);
	/**
	 * When the throttle allows a download, Upload returns right after starting it, and the real
	 * upload then runs later from DownloadAndUploadCallBack. An empty PrivateCode means nothing is
	 * sent at all.
	 */
	public void Upload(int dayCount,boolean  isUseLastUpdateTme) throws Exception  {
		mDayCount=dayCount;
		mIsUseLastUpdateTme=isUseLastUpdateTme;
		try {
			if (loginInfo.PrivateCode.isEmpty())
				return ;
			//上传之前先下载，防止覆盖
			Date date = typeConvert.GetDate(0);
			// The minute count is an integer division done before abs, so a download is triggered
			// only after at least two whole minutes: a gap of 119,999 ms gives 1 and skips it,
			// while 120,000 ms gives 2 and downloads.
			if (Math.abs((date.getTime() - proDownloadDate.getTime()) / (60*1000)) > 1)
			{
				// Stamped before the asynchronous download starts, so a second Upload inside the
				// window uploads directly instead of starting another download.
				proDownloadDate = typeConvert.GetDate(0);
				//到这里说明超过了时间限制
				YesssCloud yc = new YesssCloud(m_activity);
				if(IsRunAtBackground) yc.IsBackground=true;
				// The trimmed PrivateCode is the cloud key; the callback merges the reply and then
				// calls processUpload.
				yc.DownLoad(loginInfo.PrivateCode.trim(), DownloadAndUploadCallBack);
				return;
			}
		} catch (Exception ex) {
			throw ex;
		}
		try{
			// Reached when the last download started inside the window, so the upload goes out
			// without a fresh download first.
			processUpload();	
		} catch (Exception ex) {
			// A background upload fails quietly; an upload the user asked for reports the error.
			if(!IsRunAtBackground) throw ex;
		}
	}

	/**
	 * Builds the upload payload. Diaries, goals and dated affairs whose LastUpdateTime falls from
	 * midnight seven days ago through the end of today are always sent. When mIsUseLastUpdateTme
	 * is false, records whose CreateDate (BeginDate for affairs) is within the last mDayCount days (mDayCount 0: any day up to today) are
	 * merged in by Id. Undated affairs and all affair types are sent in full.
	 */
	private void processUpload() throws Exception {
		// Repeated guard because processUpload is also called from DownloadAndUploadCallBack,
		// outside Upload's own check.
		if (loginInfo.PrivateCode.isEmpty()) return ;
		DBAffairManager pAffairDb = new DBAffairManager();
		DBAffairTypeManager pAffairTypeDb = new DBAffairTypeManager();
		DBDiaryManager pDiaryDb = new DBDiaryManager();
		DBGoalManager pGoalDb = new DBGoalManager();
		List<Affair> lstLocalAffair = new ArrayList<Affair>();
		List<Diary> lstLocalDiary = new ArrayList<Diary>();
		List<Goal> lstLocalGoal = new ArrayList<Goal>();
		// With diary sync off, lstLocalDiary stays an empty list rather than null, so the size
		// check before sending still works.
		if(loginInfo.IsSyncDiary){
			List<M_Condition> lstDiaryCondition = new ArrayList<M_Condition>();
			M_Condition mcDiaryStart = new M_Condition("LastUpdateTime",
					typeConvert.getDateFormat_short(typeConvert.GetDate(-7))+" 00:00:00", M_Condition.EnumType.MoreThanAndEqu);
			mcDiaryStart.IsDate=true;
			M_Condition mcDiaryEnd = new M_Condition("LastUpdateTime",
					typeConvert.getDateFormat_short(typeConvert.GetDate(0))+" 23:59:59", M_Condition.EnumType.LessThanAndEqu);
			mcDiaryEnd.IsDate=true;
			lstDiaryCondition.add(mcDiaryStart);
			lstDiaryCondition.add(mcDiaryEnd);
			lstLocalDiary = pDiaryDb.GetDiaryList(lstDiaryCondition, "");	
			if(!mIsUseLastUpdateTme){
				List<M_Condition> lstDiaryCondition2 = new ArrayList<M_Condition>();
				M_Condition mcDiaryStart2 = new M_Condition("CreateDate",
						typeConvert.getDateFormat_short(typeConvert.GetDate(-mDayCount))+" 00:00:00", M_Condition.EnumType.MoreThanAndEqu);
				mcDiaryStart2.IsDate=true;
				M_Condition mcDiaryEnd2 = new M_Condition("CreateDate",
						typeConvert.getDateFormat_short(typeConvert.GetDate(0))+" 23:59:59", M_Condition.EnumType.LessThanAndEqu);
				mcDiaryEnd2.IsDate=true;
				// Example: mDayCount 30 selects CreateDate from 30 days ago at 00:00:00 through
				// today at 23:59:59.
				if (mDayCount > 0) lstDiaryCondition2.add(mcDiaryStart2);
				lstDiaryCondition2.add(mcDiaryEnd2);
				List<Diary> lstLocalDiary2 = pDiaryDb.GetDiaryList(lstDiaryCondition2, "");
				if(lstLocalDiary2!=null && lstLocalDiary2.size()>0){
					boolean IsFind=false;
					// Merges by Id with a nested scan, so a diary already picked by LastUpdateTime
					// is not sent twice. The cost grows with the product of the two list sizes.
					for(Diary pdMore:lstLocalDiary2){
						IsFind=false;
						for(Diary pd:lstLocalDiary){
							if(pdMore.Id==pd.Id) IsFind=true;
							if(IsFind){
								break;
							}
						}
						if(!IsFind){
							lstLocalDiary.add(pdMore);
						}
					}
				}
			}
		}
		// Goals use the same two-query selection and Id merge as diaries, gated by IsSyncGoal
		// instead of IsSyncDiary.
		if(loginInfo.IsSyncGoal){
			List<M_Condition> lstGoalCondition = new ArrayList<M_Condition>();
			M_Condition mcGoalStart = new M_Condition("LastUpdateTime",
					typeConvert.getDateFormat_short(typeConvert.GetDate(-7))+" 00:00:00", M_Condition.EnumType.MoreThanAndEqu);
			mcGoalStart.IsDate=true;
			M_Condition mcGoalEnd = new M_Condition("LastUpdateTime",
					typeConvert.getDateFormat_short(typeConvert.GetDate(0))+" 23:59:59", M_Condition.EnumType.LessThanAndEqu);
			mcGoalEnd.IsDate=true;
			lstGoalCondition.add(mcGoalStart);
			lstGoalCondition.add(mcGoalEnd);
			lstLocalGoal = pGoalDb.GetGoalList(lstGoalCondition, "");			
			if(!mIsUseLastUpdateTme){
				List<M_Condition> lstGoalCondition2 = new ArrayList<M_Condition>();
				M_Condition mcGoalStart2 = new M_Condition("CreateDate",
						typeConvert.getDateFormat_short(typeConvert.GetDate(-mDayCount))+" 00:00:00", M_Condition.EnumType.MoreThanAndEqu);
				mcGoalStart2.IsDate=true;
				M_Condition mcGoalEnd2 = new M_Condition("CreateDate",
						typeConvert.getDateFormat_short(typeConvert.GetDate(0))+" 23:59:59", M_Condition.EnumType.LessThanAndEqu);
				mcGoalEnd2.IsDate=true;
				if (mDayCount > 0) lstGoalCondition2.add(mcGoalStart2);
				lstGoalCondition2.add(mcGoalEnd2);
				List<Goal> lstLocalGoal2 = pGoalDb.GetGoalList(lstGoalCondition2, "");
				if(lstLocalGoal2!=null && lstLocalGoal2.size()>0){
					boolean IsFind=false;
					for(Goal pgMore:lstLocalGoal2){
						IsFind=false;
						for(Goal pg:lstLocalGoal){
							if(pgMore.Id==pg.Id) IsFind=true;
							if(IsFind){
								break;
							}
						}
						if(!IsFind){
							lstLocalGoal.add(pgMore);
						}
					}				
				}
			}
		}
		
		List<M_Condition> lstAffairSimpleCondition = new ArrayList<M_Condition>();
		lstAffairSimpleCondition.add(new M_Condition("IsNeedDate", 0));
		// Undated affairs (IsNeedDate 0) are read with no date filter. The extra SQL keeps only
		// rows whose joined type has IsSync=1 or whose TypeId is -1, and the dated queries below
		// use the same filter.
		List<Affair> lstLocalAffairSimple = pAffairDb.GetAffairList(lstAffairSimpleCondition, " and (b.IsSync=1 or a.TypeId=-1)");
		
		List<M_Condition> lstAffairDateCondition = new ArrayList<M_Condition>();
		lstAffairDateCondition.add(new M_Condition("IsNeedDate", 1));
		// Dated affairs filter on the table-qualified a.LastUpdateTime, unlike the diary and goal
		// queries.
		M_Condition mcAffairStart = new M_Condition("a.LastUpdateTime",
				typeConvert.getDateFormat_short(typeConvert.GetDate(-7)) + " 00:00:00",M_Condition.EnumType.MoreThanAndEqu);
		mcAffairStart.IsDate=true;
		M_Condition mcAffairEnd = new M_Condition("a.LastUpdateTime",
				typeConvert.getDateFormat_short(typeConvert.GetDate(0)) + " 23:59:59",M_Condition.EnumType.LessThanAndEqu);
		mcAffairEnd.IsDate=true;
		lstAffairDateCondition.add(mcAffairStart);
		lstAffairDateCondition.add(mcAffairEnd);
		List<Affair> lstLocalAffairDate = pAffairDb.GetAffairList(lstAffairDateCondition, " and (b.IsSync=1 or a.TypeId=-1)");		
		if(!mIsUseLastUpdateTme){
			List<M_Condition> lstAffairDateCondition2 = new ArrayList<M_Condition>();
			lstAffairDateCondition2.add(new M_Condition("IsNeedDate", 1));
			// Affairs widen the window by BeginDate, where diaries and goals use CreateDate.
			M_Condition mcAffairStart2 = new M_Condition("BeginDate",
					typeConvert.getDateFormat_short(typeConvert.GetDate(-mDayCount)) + " 00:00:00",M_Condition.EnumType.MoreThanAndEqu);
			mcAffairStart2.IsDate=true;
			M_Condition mcAffairEnd2 = new M_Condition("BeginDate",
					typeConvert.getDateFormat_short(typeConvert.GetDate(0)) + " 23:59:59",M_Condition.EnumType.LessThanAndEqu);
			mcAffairEnd2.IsDate=true;
			if (mDayCount > 0) lstAffairDateCondition2.add(mcAffairStart2);
			lstAffairDateCondition2.add(mcAffairEnd2);
			List<Affair> lstLocalAffairDate2 = pAffairDb.GetAffairList(lstAffairDateCondition2, " and (b.IsSync=1 or a.TypeId=-1)");		
			if(lstLocalAffairDate2!=null && lstLocalAffairDate2.size()>0){
				boolean IsFind=false;
				for(Affair paMore:lstLocalAffairDate2){
					IsFind=false;
					for(Affair pa:lstLocalAffairDate){
						if(paMore.Id==pa.Id) IsFind=true;
						if(IsFind){
							break;
						}
					}
					if(!IsFind){
						lstLocalAffairDate.add(paMore);
					}
				}
			}
		}
		
		// Undated affairs are appended without an Id check; they cannot repeat dated ones because
		// the queries select IsNeedDate 0 and 1 separately.
		for (Affair pa : lstLocalAffairSimple) {
			lstLocalAffairDate.add(pa);
		}
		// Affair types are sent in full with no conditions, whatever sync flags they carry.
		List<AffairType> lstLocalAffairType = pAffairTypeDb.GetAffairTypeList(null, "");
		CloudObject co = new CloudObject();
		co.lstAffair = lstLocalAffairDate;
		co.lstAffairType = lstLocalAffairType;
		co.lstDiary = lstLocalDiary;		
		co.lstGoal = lstLocalGoal;
		co.PrivateCode = loginInfo.PrivateCode;
		co.PassWord = loginInfo.PassWord;
		co.UploadDate = typeConvert.GetDate(0);
		co.UserName = loginInfo.UserID;
		co.DeadLine = 5000;
		// Affair types alone don't count as data: with no affairs, diaries or goals selected, this
		// throws instead of uploading. Upload surfaces that only in the foreground, and
		// DownloadAndUploadCallBack always swallows it.
		if (co.lstAffair.size() == 0 && co.lstDiary.size() == 0 && co.lstGoal.size() == 0){
			throw new Exception("没有数据要同步");
		}else {
			String message = JsonUtil.objectToJson(co);			
			YesssCloud yc = new YesssCloud(m_activity);
			if(IsRunAtBackground) yc.IsBackground=true;
			// Asynchronous; UploadCallBack reports the outcome.
			yc.Upload(loginInfo.PrivateCode, 5000, message, UploadCallBack);
		}
	}

	/**
	 * Created in a field initializer with the no-argument Handler constructor, so it is bound to
	 * the Looper of the thread that constructs this Cloud. An empty service return is shown as
	 * success, and any other text is shown as it is.
	 */
	private Handler UploadCallBack = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {				
				String result = typeConvert.ToString(commonFun.getServiceReturn(msg));
				if(result.isEmpty()){
					toastMsg("同步成功");
				}else{
					toastMsg(result);
				}
			} catch (Exception ex) {
				toastMsg(ex.getMessage());				
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Runs after the download started by a throttled Upload. Merge errors are ignored so the
	 * upload still proceeds, and upload errors are also ignored, even in the foreground, because
	 * nothing here can rethrow to the original caller.
	 */
	private Handler DownloadAndUploadCallBack = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {				
				//下载后再同步
				processDownloadCallBack(msg);
			} catch (Exception ex) {}
			try{
				processUpload();	
			} catch (Exception ex) {
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Applies the reverse of Upload's time check: it returns quietly inside the window. Every
	 * failure in the callback is dropped with no toast, and only errors raised before the request
	 * starts are rethrown.
	 */
	public void DownloadBackGround() throws Exception  {
		try {
			if (loginInfo.PrivateCode.isEmpty())return;
			Date date = typeConvert.GetDate(0);
			if (Math.abs((date.getTime() - proDownloadDate.getTime()) / (60*1000)) <=1)
			{
				return;
			}
			proDownloadDate = typeConvert.GetDate(0);
			YesssCloud yc = new YesssCloud(m_activity);
			if(IsRunAtBackground) yc.IsBackground=true;
			yc.DownLoad(loginInfo.PrivateCode.trim(), new Handler() {
				@Override
				public void handleMessage(Message msg) {
					try {
						//下载成功
						processDownloadCallBack(msg);
					} catch (Exception ex) {
					}
					super.handleMessage(msg);
				}
			});
		} catch (Exception ex) {
			throw ex;
		}
	}
	
	/**
	 * Has no throttle but still resets proDownloadDate, so an Upload soon afterwards skips its own
	 * pre-download. The toast shows the success text followed by the counts returned from the
	 * merge.
	 */
	public void Download() throws Exception {
		try {
			if (loginInfo.PrivateCode.isEmpty())return;		
			proDownloadDate = typeConvert.GetDate(0);
			YesssCloud yc = new YesssCloud(m_activity);
			if(IsRunAtBackground) yc.IsBackground=true;
			yc.DownLoad(loginInfo.PrivateCode.trim(), new Handler() {
				@Override
				public void handleMessage(Message msg) {
					try {
						String result = processDownloadCallBack(msg);
						toastMsg("同步成功"+result);
					} catch (Exception ex) {
						toastMsg(ex.getMessage());
					}
					super.handleMessage(msg);
				}
			});
		} catch (Exception ex) {
			throw ex;
		}
	}	
	
	/**
	 * Expects "[S]" followed by CloudObject JSON; "[E]" turns the rest of the reply into the
	 * exception message, while a null, empty or unprefixed reply throws a fixed error. Returns a
	 * summary of how many records were written.
	 */
	private String processDownloadCallBack(Message msg) throws Exception{
		String res = typeConvert.ToString(commonFun.getServiceReturn(msg));
		if (res == null || res.isEmpty()) {
			throw new Exception("同步失败,请确保网络畅通并稍候重试");
		}			
		if (res.indexOf("[S]") == 0) {
			// Drops the three-character prefix before parsing.
			String strCloudObject = res.substring(3);
			CloudObject co = JsonUtil.jsonToObject(strCloudObject, CloudObject.class);
			if (co == null) throw new Exception( "解析对象失败");
			
			// 先处理事务分类
			List<AffairType> lstBackupAffairType = new ArrayList<AffairType>();
			DBAffairTypeManager pAffairTypeDb = new DBAffairTypeManager();
			// Types are merged first because the affair loop below looks up local types by name in
			// the database.
			for (AffairType pat : co.lstAffairType) {
				AffairType pNew = new AffairType();
				pNew.Guid = pat.Guid;
				pNew.Status = pat.Status;
				pNew.AffairName = pat.AffairName;
				pNew.Detail = pat.Detail;
				pNew.TypeName = pat.TypeName;
				pNew.Color = pat.Color;
				pNew.FontSize = pat.FontSize;
				pNew.IsBold = pat.IsBold;
				pNew.IsItalic = pat.IsItalic;
				pNew.IsUnderline = pat.IsUnderline;
				pNew.LastUpdateTime = pat.LastUpdateTime;
				pNew.TypeOrder = pat.TypeOrder;
				// Owner is forced to the current user so the CreateUser lookups below find the
				// record on this device.
				pNew.CreateUser = loginInfo.UserID;// 无论是什么，是自己同步别人的，或者是自己的。
				pNew.IsSync= pat.IsSync;
				// A type without a Guid is skipped after copying, because it cannot be matched by
				// Guid.
				if (typeConvert.ToString(pNew.Guid).isEmpty())continue;
				List<M_Condition> lstAffairTypeCondition = new ArrayList<M_Condition>();
				lstAffairTypeCondition.add(new M_Condition("Guid", pNew.Guid));
				lstAffairTypeCondition.add(new M_Condition("CreateUser", loginInfo.UserID));
				lstBackupAffairType = pAffairTypeDb.GetAffairTypeList(lstAffairTypeCondition,"");
				if (lstBackupAffairType.size() > 0) {
					// 检测同步状态,更新时使用本地ID
					if (commonFun.compareDate(pNew.LastUpdateTime, lstBackupAffairType.get(0).LastUpdateTime)) {
						pNew.ID = lstBackupAffairType.get(0).ID;
						pAffairTypeDb.Update(pNew);
					}
				} else {
					// 分类以名称来识别
					// 判断自己有没有同名的
					// 有的话,分类ID为自己本地ID。
					if (pNew.Status == 0 && pNew.IsSync) {
						List<M_Condition> lstNewAffairTypeCondition = new ArrayList<M_Condition>();
						lstNewAffairTypeCondition.add(new M_Condition("TypeName", pNew.TypeName));
						lstNewAffairTypeCondition.add(new M_Condition("Status", 0));
						lstNewAffairTypeCondition.add(new M_Condition("CreateUser", loginInfo.UserID));
						lstBackupAffairType = pAffairTypeDb.GetAffairTypeList(lstNewAffairTypeCondition,"");
						if (lstBackupAffairType.size() == 0) {
							pAffairTypeDb.Add(pNew);
						} else {
							pNew.ID = lstBackupAffairType.get(0).ID;
							pAffairTypeDb.UpdateGridId(pNew);
						}
					}
				}
			}
			DBAffairManager pAffairDb = new DBAffairManager();
			// updateCount numbers log lines across affairs, diaries and goals, while addCount
			// counts both updates and additions for the returned summary.
			int updateCount = 0;
			int addCount = 0;
			StringBuilder logBuilder = new StringBuilder();
			List<Affair> lstBackupAffair = new ArrayList<Affair>();
			for (Affair pa : co.lstAffair) {
				Affair paNew = new Affair();
				paNew.Guid = pa.Guid;
				paNew.Status = pa.Status;
				paNew.CreateUser = loginInfo.UserID;
				paNew.CreateDate = pa.CreateDate;
				paNew.AffairName = pa.AffairName;
				paNew.Detail = pa.Detail;
				paNew.BeginDate = pa.BeginDate;
				paNew.EndDate = pa.EndDate;
				paNew.BeginTime = pa.BeginTime;
				paNew.IsNeedDate = pa.IsNeedDate;
				paNew.IsNeedTime = pa.IsNeedTime;
				paNew.IsNeedBell = pa.IsNeedBell;
				paNew.CycleType = pa.CycleType;
				paNew.CycleCount = pa.CycleCount;
				paNew.IsNongLi = pa.IsNongLi;
				paNew.WeekList = pa.WeekList;
				paNew.DayList = pa.DayList;
				paNew.TypeID = pa.TypeID;
				paNew.IsPrivate = pa.IsPrivate;
				paNew.IsDone = pa.IsDone;
				paNew.FaceIndex = pa.FaceIndex;
				paNew.LastUpdateTime = pa.LastUpdateTime;

				// Affairs with TypeID -1 keep it. Others get the ID of the active local type with
				// the same name; a missing type is logged and skipped, and a type with IsSync
				// false is skipped silently.
				if (pa.TypeID != -1) {
					List<M_Condition> lstNewAffairTypeCondition = new ArrayList<M_Condition>();
					lstNewAffairTypeCondition.add(new M_Condition("TypeName", pa.TypeName));
					lstNewAffairTypeCondition.add(new M_Condition("Status", 0));
					lstNewAffairTypeCondition.add(new M_Condition("CreateUser", loginInfo.UserID));
					lstBackupAffairType = pAffairTypeDb.GetAffairTypeList(lstNewAffairTypeCondition,"");
					if (lstBackupAffairType.size() == 0) {
						logBuilder.append(MessageFormat.format("异常:事务类型:{0} 不存在\n", pa.TypeName));
						continue;
					} else {
						//如果不同步的分类，就直接跳过,也不添加
						if(!lstBackupAffairType.get(0).IsSync){
							continue;
						}
						paNew.TypeID = lstBackupAffairType.get(0).ID;
					}
				}
				List<M_Condition> lstAffairCondition = new ArrayList<M_Condition>();
				lstAffairCondition.add(new M_Condition("a.Guid", pa.Guid));
				lstAffairCondition.add(new M_Condition("a.CreateUser", loginInfo.UserID));
				lstBackupAffair = pAffairDb.GetAffairList(lstAffairCondition, "");
				if (lstBackupAffair.size() > 0) {
					// 检测同步状态,如果云端的数据更新
					if (commonFun.compareDate(paNew.LastUpdateTime, lstBackupAffair.get(0).LastUpdateTime)) {
						updateCount++;
						logBuilder.append(MessageFormat.format(updateCount + ": 事务日期:{1} 名称:{0}\n",
								pa.AffairName, typeConvert.getDateFormat_short(pa.BeginDate)));
						// paNew starts empty, so the local Id and AlertId are copied onto it
						// before Update.
						paNew.Id = lstBackupAffair.get(0).Id;
						paNew.AlertId = lstBackupAffair.get(0).AlertId;
						addCount++;
						pAffairDb.Update(paNew);
						logBuilder.append(",已从云覆盖\n");
					}
				} else {
					// 如果没有,且是新玩意儿
					if (paNew.Status == 0) {
						pAffairDb.Add(paNew);
						addCount++;
					}
				}
			}

			int addDiaryCount = 0;
			DBDiaryManager pDiaryDb = new DBDiaryManager();
			if(loginInfo.IsSyncDiary){
				//同步日记
				for(Diary pd:co.lstDiary){
					Diary pdNew = new Diary();
					pdNew.Guid = pd.Guid;
					pdNew.Status = pd.Status;
					pdNew.Content = pd.Content;
					pdNew.CreateDate = pd.CreateDate;
					pdNew.CreateTime = pd.CreateTime;
					pdNew.CreateUser = loginInfo.UserID;
					pdNew.Humor = pd.Humor;
					pdNew.Summary = pd.Summary;
					pdNew.Title = pd.Title;
					pdNew.Weather = pd.Weather;
					pdNew.LastUpdateTime = pd.LastUpdateTime;
					List<M_Condition> lstDiaryCondition = new ArrayList<M_Condition>();
					lstDiaryCondition.add(new M_Condition("Guid", pd.Guid));
					lstDiaryCondition.add(new M_Condition("CreateUser", loginInfo.UserID));
					List<Diary> lstBackupDiary = pDiaryDb.GetDiaryList(lstDiaryCondition, "");
					
					//判断本地该日是否已经有了数据
					List<M_Condition> lstDiaryCondition2 = new ArrayList<M_Condition>();
					// A second lookup finds an active local diary on the same CreateDate day; it
					// is used only when no Guid matches.
					lstDiaryCondition2.add(new M_Condition("CreateDate", typeConvert.getDateFormat_short(pd.CreateDate)+" 00:00:00"));
					lstDiaryCondition2.add(new M_Condition("CreateUser", loginInfo.UserID));
					lstDiaryCondition2.add(new M_Condition("Status", 0));
					List<Diary> lstBackupDiary2 = pDiaryDb.GetDiaryList(lstDiaryCondition2, "");					
					
					if (lstBackupDiary.size() > 0) {
						//检测同步状态
						if(commonFun.compareDate(pdNew.LastUpdateTime, lstBackupDiary.get(0).LastUpdateTime)){
							updateCount++;
							logBuilder.append( MessageFormat.format(updateCount + ": 日记日期:{0} ",
									typeConvert.getDateFormat_short(pd.CreateDate)));
							pdNew.Id=lstBackupDiary.get(0).Id;
							addDiaryCount++;
							pDiaryDb.Update(pdNew);
							logBuilder.append(",已从云覆盖\n");
						}
					} else {
						
						// With no Guid match, an existing diary for that day is overwritten when
						// compareDate allows, and no second diary is added for the day.
						if(lstBackupDiary2.size()>0){
							if(commonFun.compareDate(pdNew.LastUpdateTime, lstBackupDiary2.get(0).LastUpdateTime)){								
								updateCount++;
								logBuilder.append( MessageFormat.format(updateCount + ": 日记日期:{0} ",
										typeConvert.getDateFormat_short(pd.CreateDate)));
								pdNew.Id=lstBackupDiary2.get(0).Id;
								pDiaryDb.Update(pdNew);
								addDiaryCount++;
								logBuilder.append(",已从云覆盖\n");
							}
						}else if (pdNew.Status == 0){
							addDiaryCount++;
							pDiaryDb.Add(pdNew);
						}
					}
				}				
			}
			
			
			int addGoalCount=0;			
			DBGoalManager pGoalDb = new DBGoalManager();
			// Goals merge like affairs: a Guid match is updated when compareDate allows, otherwise
			// the goal is added if its Status is 0.
			if(loginInfo.IsSyncGoal){
				//同步清单
				for(Goal pg:co.lstGoal){					
					Goal pgNew = new Goal();
					pgNew.Guid = pg.Guid;
					pgNew.Status = pg.Status;
					pgNew.Name = pg.Name;
					pgNew.Detail = pg.Detail;
					pgNew.IsPrivate = pg.IsPrivate;
					pgNew.ResetType = pg.ResetType;
					pgNew.CreateDate = pg.CreateDate;
					pgNew.CreateUser = loginInfo.UserID;
					pgNew.LastResetTime = pg.LastResetTime;
					pgNew.LastUpdateTime = pg.LastUpdateTime;					
					List<M_Condition> lstGoalCondition = new ArrayList<M_Condition>();
					lstGoalCondition.add(new M_Condition("Guid", pg.Guid));
					lstGoalCondition.add(new M_Condition("CreateUser", loginInfo.UserID));
					List<Goal> lstBackupGoal = pGoalDb.GetGoalList(lstGoalCondition, "");
					if (lstBackupGoal.size() > 0) {
						//检测同步状态
						if(commonFun.compareDate(pgNew.LastUpdateTime, lstBackupGoal.get(0).LastUpdateTime)){
							updateCount++;
							logBuilder.append( MessageFormat.format(updateCount + ": 清单名称:{0} ",
									pg.Name));							
							pgNew.Id=lstBackupGoal.get(0).Id;
							addGoalCount++;
							pGoalDb.Update(pgNew);
							logBuilder.append(",已从云覆盖\n");
						}
					} else {
						//如果没有,且是新玩意儿
						if(pgNew.Status==0){
							addGoalCount++;
							pGoalDb.Add(pgNew);
						}
					}
				}
			}
			

			// Example: two affairs and one diary written gives "\n同步了 2条事务 1条日记 ", and nothing
			// written gives an empty string.
			String result = "";
			if (addCount > 0 || addDiaryCount > 0 || addGoalCount > 0) {
				result = "\n同步了 ";
			}
			if (addCount > 0) {
				result += addCount + "条事务 ";
			}
			if (addDiaryCount > 0) {
				result += addDiaryCount + "条日记 ";// 如果是新增事务，和，新增日记就提示
			}
			if (addGoalCount > 0) {
				result += addGoalCount + "条清单 ";
			}

			return result;			
		}else if (res.indexOf("[E]") == 0) {
			throw new Exception( res.substring(3));
		} else {
			throw new Exception("同步内容格式出错");
		}
		
	}

	/**
	 * Appends a comma-prefixed label for each field that differs by equals; for example, a
	 * different Content and Title give ",内容,标题". A null field on pdA throws NullPointerException.
	 */
	private static String GetDifferentFormDiary(Diary pdA, Diary pdB) {		
		StringBuilder sb = new StringBuilder();
		if (!pdA.Content.equals(pdB.Content))			sb.append(",内容");
		if (!pdA.CreateDate.equals(pdB.CreateDate))			sb.append(",日期");
		if (!pdA.Summary.equals(pdB.Summary))			sb.append(",概要");
		if (!pdA.Title.equals(pdB.Title))		sb.append(",标题");
		if(sb.length()>0){
			sb.substring(1);
		}
		return sb.toString();		
	}
	
	/**
	 * Same scheme for affairs: string fields are compared with equals, while TypeID and CycleType
	 * are compared with !=.
	 */
	private static String GetDifferentFormAffair(Affair paA, Affair paB) {
		StringBuilder sb = new StringBuilder();
		if (!paA.AffairName.equals(paB.AffairName))			sb.append(",事务名");
		if (!paA.Detail.equals(paB.Detail))			sb.append(",描述");
		if (!paA.BeginDate.equals(paB.BeginDate))			sb.append(",开始日期");
		if (!paA.EndDate.equals(paB.EndDate))			sb.append(",结束的日期");
		if (!paA.BeginTime.equals(paB.BeginTime))		sb.append(",开始时间");
		if(paA.TypeID!=paB.TypeID)			sb.append(",类型");
		if(paA.CycleType!=paB.CycleType)			sb.append(",事务周期类型");
		if(sb.length()>0){
			sb.substring(1);
		}
		return sb.toString();	
	}

	
	/**
	 * Shows a short toast on m_activity only in the foreground; background runs drop the message.
	 */
	protected void toastMsg(String msg){
		if(!IsRunAtBackground){
			Toast.makeText(m_activity, msg, Toast.LENGTH_SHORT).show();
		}		
	}
	
	
}
