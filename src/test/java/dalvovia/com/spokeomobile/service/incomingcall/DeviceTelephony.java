package dalvovia.com.spokeomobile.service.incomingcall;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.telecom.TelecomManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowTelecomManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's side of a call, read back by the tests: Robolectric's job scheduler and telecom
 * service, which also note the work items handed to a job and the calls ended.
 */
final class DeviceTelephony {

  static final List<Intent> jobWork = new ArrayList<>();
  static int callsEnded;

  private DeviceTelephony() {
  }

  static void reset() {
    jobWork.clear();
    callsEnded = 0;
  }

  @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
  public static class JobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem work) {
      jobWork.add(work.getIntent());
      return super.enqueue(job, work);
    }
  }

  @Implements(TelecomManager.class)
  public static class Telecom extends ShadowTelecomManager {
    @Implementation
    @Override
    public boolean endCall() {
      callsEnded++;
      return true;
    }
  }
}
