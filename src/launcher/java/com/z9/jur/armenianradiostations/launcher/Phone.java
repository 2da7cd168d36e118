package com.z9.jur.armenianradiostations.launcher;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaFormat;

import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The part of a phone's work that Robolectric leaves undone: services that the app starts or
 * stops are created, given their commands and destroyed, ActivityManager lists the running ones,
 * an MP3 decoder exists, background tasks run, and time passes on the fake clock and the real one together.
 */
public class Phone {
    private final Application application = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> running = new LinkedHashMap<>();
    private int startId;
    // On a phone a started service is listed at once; here it is listed when settle() hands the
    // start on, so background tasks begin only after that, one at a time as AsyncTask's own.
    private final List<Runnable> pendingTasks = new ArrayList<>();
    private final Executor taskExecutor = Executors.newSingleThreadExecutor();

    public Phone() {
        // A decoder that turns each MP3 frame into PCM silence, as a device's decoder would give sound.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("mp3.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_MPEG, 44100, 2))
                        .build())
                .build());
        ShadowMediaCodec.addDecoder("mp3.decoder", new ShadowMediaCodec.CodecConfig(8192, 8192,
                (in, out) -> {
                    in.position(in.limit());
                    out.put(new byte[Math.min(out.remaining(), 4608)]);
                }));
        MediaCodecUtil.clearDecoderInfoCache();
        ShadowPausedAsyncTask.overrideExecutor(pendingTasks::add);
    }

    /** Runs what is due now and hands on every service start and stop until none is left. */
    public void settle() {
        ShadowApplication shadowApplication = shadowOf(application);
        boolean changed = true;
        while (changed) {
            changed = false;
            shadowOf(getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowApplication.getNextStoppedService()) != null) {
                stop(intent.getComponent().getClassName());
                changed = true;
            }
            while ((intent = shadowApplication.getNextStartedService()) != null) {
                start(intent);
                changed = true;
            }
            for (String name : new ArrayList<>(running.keySet())) {
                if (shadowOf(running.get(name).get()).isStoppedBySelf()) {
                    stop(name);
                    changed = true;
                }
            }
        }
        for (Runnable task : pendingTasks) {
            taskExecutor.execute(task);
        }
        pendingTasks.clear();
    }

    /** Lets the given time pass on the fake clock and the real one together. */
    public void pass(long millis) throws InterruptedException {
        long start = System.currentTimeMillis();
        long passed = 0;
        while (passed < millis) {
            settle();
            Thread.sleep(10);
            long now = Math.min(System.currentTimeMillis() - start, millis);
            shadowOf(getMainLooper()).idleFor(now - passed, TimeUnit.MILLISECONDS);
            passed = now;
        }
        settle();
    }

    /** Stops every running service, as the system does when the app's process ends. */
    public void stopAll() {
        for (String name : runningServices()) {
            stop(name);
        }
    }

    public List<String> runningServices() {
        return new ArrayList<>(running.keySet());
    }

    public Service service(Class<? extends Service> serviceClass) {
        ServiceController<? extends Service> controller = running.get(serviceClass.getName());
        return controller == null ? null : controller.get();
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = running.get(name);
        if (controller == null) {
            try {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            running.put(name, controller);
            publish();
            controller.create();
        }
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    private void stop(String name) {
        ServiceController<? extends Service> controller = running.remove(name);
        if (controller != null) {
            publish();
            controller.destroy();
        }
    }

    private void publish() {
        List<ActivityManager.RunningServiceInfo> infos = new ArrayList<>();
        for (String name : running.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(application, name);
            info.started = true;
            infos.add(info);
        }
        shadowOf((ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE)).setServices(infos);
    }
}
