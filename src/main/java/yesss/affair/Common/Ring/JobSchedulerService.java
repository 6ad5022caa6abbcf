/*
 * Job service that forwards each started job to a handler as message code 1 and reports the work
 * as still running; stopping the job drops that pending message and asks for no reschedule.
 */
package yesss.affair.Common.Ring;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;
import android.os.Message;

public class JobSchedulerService extends JobService {
    // 仅接收任务消息，不做其他处理
    private Handler mJobHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            return true;
        }
    });
    
    @Override
    public boolean onStartJob(JobParameters params) {
        mJobHandler.sendMessage(Message.obtain(mJobHandler, 1, params));
        return true;
    }
    
    @Override
    public boolean onStopJob(JobParameters params) {
        mJobHandler.removeMessages(1);
        return false;
    }
}
