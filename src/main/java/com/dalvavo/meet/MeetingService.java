/*
 * Runs a foreground service that records the microphone into WAV clips and keeps a JSON meeting
 * record saved through Store. onStartCommand builds the record, starts audio and posts pulse,
 * which calls checkpoint every 2 seconds on the main looper. A worker thread in capture reads PCM,
 * writes clip files and updates clip durations, while the main thread reads the same record
 * through snapshot, mark and checkpoint. Access to data is synchronized on the service, and
 * recording and level are volatile so both threads see changes. finish or onDestroy stops audio
 * and sets the final status.
 */
package com.dalvavo.meet;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class MeetingService extends Service {
    static volatile MeetingService instance;
    private final Handler handler=new Handler(Looper.getMainLooper());
    private JSONObject data; private AudioRecord recorder; private Thread worker; private PowerManager.WakeLock wake;
    private volatile boolean recording=false; private volatile int level=0; private long began;

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // The static instance makes a second start command a no-op while a service is running.
        if (instance != null) return START_NOT_STICKY;
        try {
            NotificationManager nm=getSystemService(NotificationManager.class);
            nm.createNotificationChannel(new NotificationChannel("meeting", "미팅 녹음 상태", NotificationManager.IMPORTANCE_LOW));
            PendingIntent pi=PendingIntent.getActivity(this,0,new Intent(this,MainActivity.class),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
            Notification n=new Notification.Builder(this,"meeting").setSmallIcon(R.drawable.meet_icon)
                    .setContentTitle("인터뷰 · 미팅 진행 중").setContentText("녹음 상태와 종료는 앱에서 확인하세요")
                    .setOngoing(true).setContentIntent(pi).build();
            // From API 29 the foreground start declares the microphone type.
            if (Build.VERSION.SDK_INT >= 29) startForeground(6001,n,ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE); else startForeground(6001,n);
            data=new JSONObject(); data.put("id",UUID.randomUUID().toString()); data.put("title",intent.getStringExtra("title"));
            data.put("titleAutomatic", intent.getBooleanExtra("autoTitle",false));
            data.put("kind",intent.getStringExtra("kind")); data.put("people",intent.getStringExtra("people"));
            data.put("created",System.currentTimeMillis()); data.put("active",true); data.put("recording",false); data.put("seconds",0);
            data.put("audioSeconds",0); data.put("clips",new JSONArray()); data.put("notes",new JSONArray()); data.put("markers",new JSONArray());
            data.put("transcript",""); data.put("status","active"); began=SystemClock.elapsedRealtime(); Store.save(this,data);
            // instance is set only after the first save; the wake lock times out on its own after
            // 8 hours.
            instance=this; wake=((PowerManager)getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"DalvavoMeet:recording");
            wake.acquire(8*60*60*1000L); startAudio(); handler.post(pulse);
        } catch(Exception e){
            // The record is marked interrupted with the error only if it was created before the
            // failure.
            if(data!=null){try{data.put("active",false);data.put("status","interrupted");data.put("error","시작 실패: "+e.getMessage());Store.save(this,data);}catch(Exception ignored){}}
            stopSelf();
        }
        return START_NOT_STICKY;
    }
    /**
     * pulse stops rescheduling itself once instance no longer points to this service.
     */
    private final Runnable pulse=new Runnable(){@Override public void run(){ if(instance!=MeetingService.this) return; checkpoint(); handler.postDelayed(this,2000);}};
    /**
     * Copies data through a JSON string round trip so callers cannot change the live record, then
     * adds live seconds, recording and level; returns an empty object on failure.
     */
    synchronized JSONObject snapshot(){ try{JSONObject out=new JSONObject(data.toString()); out.put("seconds",(SystemClock.elapsedRealtime()-began)/1000d); out.put("recording",recording); out.put("level",level); return out;}catch(Exception e){return new JSONObject();}}

    /**
     * A failed save does not throw; it leaves an error field in the record for the next save or
     * snapshot.
     */
    private synchronized void checkpoint(){ if(data==null)return; try{data.put("seconds",(SystemClock.elapsedRealtime()-began)/1000d); data.put("savedAt",System.currentTimeMillis()); data.put("recording",recording); Store.save(this,data);}catch(Exception e){try{data.put("error","자동 저장 실패 · 저장 공간을 확인하세요.");}catch(Exception ignored){}}}
    /**
     * Appends to markers when marker is true, else to notes, stamped with seconds since start.
     */
    synchronized void mark(String text, boolean marker) throws Exception { JSONArray a=data.getJSONArray(marker?"markers":"notes"); JSONObject j=new JSONObject(); j.put("at",(SystemClock.elapsedRealtime()-began)/1000d); j.put("text",text); a.put(j); checkpoint(); }

    void toggle() throws Exception { if(recording) stopAudio(); else startAudio(); checkpoint(); }
    private void startAudio() throws Exception {
        // A leftover worker from an earlier session is stopped and joined before a new recorder
        // opens.
        if(recording)return; if(worker!=null)stopAudio();
        if(Store.root(this).getUsableSpace()<30L*1024*1024) throw new IOException("저장 공간이 부족합니다. 30MB 이상 확보하세요.");
        int min=AudioRecord.getMinBufferSize(Wav.RATE,AudioFormat.CHANNEL_IN_MONO,AudioFormat.ENCODING_PCM_16BIT);
        // A negative minimum buffer size means the format is not supported; the buffer is twice
        // the minimum but at least 8192 bytes.
        if(min<0) throw new IOException("마이크 형식이 지원되지 않습니다."); recorder=new AudioRecord(MediaRecorder.AudioSource.MIC,Wav.RATE,AudioFormat.CHANNEL_IN_MONO,AudioFormat.ENCODING_PCM_16BIT,Math.max(min*2,8192));
        if(recorder.getState()!=AudioRecord.STATE_INITIALIZED){recorder.release();recorder=null;throw new IOException("마이크를 열 수 없습니다.");}
        // recording is set before the thread starts so the capture loop runs at least once.
        recorder.startRecording(); recording=true; worker=new Thread(this::capture,"meeting-audio"); worker.start();
    }
    // 16 kHz mono 16-bit PCM is 32000 bytes per second; a clip is closed after 300 seconds and a new one started.
    private void capture() {
        RandomAccessFile out=null; JSONObject clip=null; long pcm=0; long lastFlush=0;
        try { byte[] buf=new byte[4096];
          while(recording) {
            // The file name uses the current clip count, so the third clip is audio-2.wav; the
            // header is written with zero data length and fixed later.
            if(out==null){ synchronized(this){ String name="audio-"+data.getJSONArray("clips").length()+".wav"; clip=new JSONObject().put("file",name).put("at",(SystemClock.elapsedRealtime()-began)/1000d).put("duration",0);
                File audioDir=Store.dir(this,data.getString("id")); audioDir.mkdirs(); out=new RandomAccessFile(new File(audioDir,name),"rw"); Wav.header(out,0); pcm=0; data.getJSONArray("clips").put(clip); checkpoint(); } }
            // A negative read while still recording is an error; after stopAudio it just ends the
            // loop.
            int read=recorder.read(buf,0,buf.length); if(read<0){ if(recording)throw new IOException("마이크가 중단되었습니다. 다시 녹음을 켜세요."); break;} if(read==0)continue;
            // Samples are little-endian 16-bit; the peak is scaled to 0–100, e.g. a peak of 16384
            // gives 50, and -32768 is capped at 100.
            out.write(buf,0,read); pcm+=read; int peak=0; for(int i=0;i+1<read;i+=2){int v=(short)((buf[i]&0xff)|(buf[i+1]<<8)); peak=Math.max(peak,Math.abs(v));} level=Math.min(100,peak*100/32768);
            // audioSeconds is the sum of every clip's duration, so it excludes gaps while
            // recording was off.
            synchronized(this){ clip.put("duration",pcm/32000d); double total=0; JSONArray arr=data.getJSONArray("clips"); for(int i=0;i<arr.length();i++) total+=arr.getJSONObject(i).optDouble("duration"); data.put("audioSeconds",total); }
            long now=SystemClock.elapsedRealtime();
            // Every 2 seconds the header is rewritten with the current length and synced, so the
            // file stays playable after a crash; under 10 MB of free space recording stops.
            if(now-lastFlush>=2000){ Wav.header(out,pcm); out.getFD().sync(); lastFlush=now; if(Store.root(this).getUsableSpace()<10L*1024*1024) throw new IOException("저장 공간 부족으로 녹음을 멈췄습니다."); }
            // Setting out to null makes the next pass open a new clip.
            if(pcm>=9_600_000){ Wav.header(out,pcm); out.getFD().sync(); out.close(); out=null; }
          } }
        catch(Exception e){ synchronized(this){ try{data.put("error",e.getMessage());}catch(Exception ignored){}} }
        finally {
          // Cleared first so snapshot and checkpoint report that recording has stopped.
          recording=false; level=0;
          if(out!=null){try{Wav.header(out,pcm);out.getFD().sync();out.close();}catch(Exception ignored){}}
          synchronized(this){
            // Released under the lock, and recorder is set to null so a later stopAudio does not
            // touch a released recorder.
            if(recorder!=null){try{recorder.stop();}catch(Exception ignored){} recorder.release(); recorder=null;}
          }
          checkpoint();
        }
    }
    /**
     * Stopping the recorder unblocks a pending read; the join waits at most 3 seconds for the
     * capture thread to finish its file.
     */
    private void stopAudio(){ recording=false; AudioRecord currentRecorder=recorder; if(currentRecorder!=null){try{currentRecorder.stop();}catch(Exception ignored){}} Thread currentWorker=worker; if(currentWorker!=null){try{currentWorker.join(3000);}catch(InterruptedException e){Thread.currentThread().interrupt();}} worker=null; }
    /**
     * The record is marked complete before stopSelf, so onDestroy will not mark it interrupted.
     */
    void finish(){ stopAudio(); synchronized(this){ try{data.put("active",false);data.put("status","complete");checkpoint();}catch(Exception ignored){}} stopSelf(); }
    /**
     * A record still active here ended without finish, so it is saved as interrupted; the wake
     * lock is released and instance cleared so a new start can run.
     */
    @Override public void onDestroy(){ handler.removeCallbacks(pulse); stopAudio(); synchronized(this){ if(data!=null){try{if(data.optBoolean("active")){data.put("active",false);data.put("status","interrupted");} checkpoint();}catch(Exception ignored){}}} if(wake!=null&&wake.isHeld())wake.release(); instance=null; stopForeground(true); super.onDestroy(); }
    @Override public IBinder onBind(Intent intent){return null;}
}
