package com.sonyericsson.album.start;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.opengl.GLSurfaceView;
import android.util.StateSet;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import com.amazon.clouddrive.model.Node;
import com.amazon.clouddrive.model.UploadFileRequest;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.sonyericsson.album.adapter.Adapter;
import com.sonyericsson.album.amazon.client.AmazonCloudDriveClientHolder;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.fastview.FastViewManagerImpl;
import com.sonyericsson.album.fastview.FastViewService;
import com.sonyericsson.album.fastview.IFastViewService;
import com.sonyericsson.album.list.Album;
import com.sonyericsson.album.fullscreen.FullscreenViewer;
import com.sonyericsson.album.fullscreen.image.ImageProvider;
import com.sonyericsson.album.fullscreen.imagenode.ImageNode;
import com.sonyericsson.album.fullscreen.presentation.FullscreenPresentationMode;
import com.sonyericsson.album.fullscreen.presentation.FullscreenPresentationStateContext;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.online.playmemories.ShadowQuickHashGenerator;
import com.sonyericsson.album.places.overlay.MarkerItem;
import com.sonyericsson.album.scenic.component.scroll.ScrollUiBase;
import com.sonyericsson.album.scenic.component.scroll.UiItem;
import com.sonyericsson.album.view.MainView;
import com.sonyericsson.album.viewer.FullscreenActivity;
import com.sonyericsson.album.viewer.ui.FullscreenScenicView;
import com.sonyericsson.scenic.Camera;
import com.sonyericsson.scenic.SceneNode;
import com.sonyericsson.scenic.math.AABB;
import com.sonyericsson.scenic.ui.UiBase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The start: does the phone's part and no more. Robolectric creates the application from the manifest; this
 * sends an intent (launcher, activity, service, broadcast or a content URI query), brings the screen to resumed,
 * saves a PNG of its window, prints its visible texts and ids (and those of dialogs and popups over it), then
 * presses, types and goes back as asked. As a phone does, it creates the app's own services when they are bound,
 * gives the app a (self-made) signing certificate, has the phone's DLNA service installed, creates the screens'
 * GL and video surfaces and lets time pass before printing a screen.
 * Run through ./start.sh, which writes the arguments to driver.dir/args.txt.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {PhoneStorageManager.class, PhoneGles.class, PhoneMediaStore.Scanner.class,
        PhoneServices.class, PhoneServices.Accounts.class, PhoneServices.Receivers.class,
        PhoneLocation.Gps.class, PhoneLocation.Geocoding.class, ShadowQuickHashGenerator.class,
        PhoneMediaPlayer.class, PhoneMediaExtractor.class, PhoneSurfaceView.class, PhoneSurfaceView.Gl.class,
        PhoneMediaButtons.class})
public class StartDriver {

    private final File mDir = new File(System.getProperty("driver.dir", "target/start"));
    private int mScreen;
    private ActivityController<? extends Activity> mController;
    private final List<ActivityController<? extends Activity>> mBackStack = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> mLaunched = new ArrayList<>();
    private final Set<SurfaceView> mSurfaces = new HashSet<>();
    private final List<MediaPlayer> mPlayers = new ArrayList<>();
    private final List<GLSurfaceView.Renderer> mRenderers = new ArrayList<>();
    /** For each screen started for a result: the screen that asked and the intent it asked with. */
    private final Map<Activity, ActivityController<? extends Activity>> mResultTo = new HashMap<>();
    private final Map<Activity, Intent> mRequests = new HashMap<>();
    /** Results sent back to a stopped screen, delivered before it resumes. */
    private final Map<Activity, List<Runnable>> mResults = new HashMap<>();
    /** How many of the app's log lines were looked at; its warnings and errors are printed. */
    private int mLogged;
    /** The last permission request the user answered (--answer). */
    private ShadowActivity.PermissionsRequest mAnswered;

    /** Runs the arguments. */
    @Test
    public void start() throws Exception {
        List<String> args = new ArrayList<>();
        File argFile = new File(mDir, "args.txt");
        if (argFile.exists()) {
            for (String line : Files.readAllLines(argFile.toPath(), StandardCharsets.UTF_8)) {
                if (!line.isEmpty()) {
                    args.add(line);
                }
            }
        }
        Context context = RuntimeEnvironment.getApplication();
        System.out.println("== application: " + context.getClass().getName());
        loadGraphics();
        // A phone has its storage mounted (Robolectric reports it unmounted by default) and its media
        // store, and its user has granted the app the storage access it asks for at its first start.
        PhoneMediaStore.install();
        // An installed app carries a signing certificate: a self-made one here, so checks that compare it
        // with a maker's certificate answer "not signed by them".
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .signatures = new Signature[] {new Signature("3003020100")};
        PhoneProviders.installDlnaService(context);
        PhoneProviders.installPhotoAnalyzer(context);
        PhoneServices.installAuthenticators(context);
        PhoneServices.installReceivers(context);
        LocalServers.start(context, args);
        PhoneLocation.setUp(args);
        PhonePlugins.install(context);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(player));
        int i = send(args, 0);
        for (; i < args.size(); i++) {
            String a = args.get(i);
            if (a.equals("--press")) {
                press(args.get(++i));
            } else if (a.equals("--tap")) {
                tap(args.get(++i), 1);
            } else if (a.equals("--key")) {
                key(args.get(++i));
            } else if (a.equals("--type-into")) {
                String[] kv = args.get(++i).split("=", 2);
                View v = find(kv[0]);
                if (!(v instanceof EditText)) {
                    throw new IllegalArgumentException("no field " + kv[0]);
                }
                ((EditText) v).setText(kv[1]);
                System.out.println("== typed into " + kv[0]);
            } else if (a.equals("--then")) {
                settle();
                i = send(args, i + 1) - 1;
            } else if (a.equals("--query")) {
                settle();
                query(context.getContentResolver(), Uri.parse(args.get(++i)));
            } else if (a.equals("--back")) {
                key("BACK");
            } else if (a.equals("--answer")) {
                answer(args.get(++i));
            } else if (a.equals("--double-tap")) {
                tap(args.get(++i), 2);
            } else {
                throw new IllegalArgumentException("unknown argument " + a);
            }
        }
    }

    /**
     * Reads the phone and intent options from args[start] on and sends the intent (launcher, activity,
     * service, broadcast or a content URI query); returns the index of the first step after them.
     */
    private int send(List<String> args, int start) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        String mode = "launcher";
        String target = null;
        int i = start;
        for (; i < args.size(); i++) {
            String a = args.get(i);
            if (a.equals("--activity") || a.equals("--service") || a.equals("--uri") || a.equals("--fast-view")) {
                mode = a.substring(2);
                target = args.get(++i);
            } else if (a.equals("--broadcast")) {
                mode = "broadcast";
            } else if (a.equals("--action")) {
                intent.setAction(args.get(++i));
            } else if (a.equals("--data")) {
                intent.setDataAndType(Uri.parse(args.get(++i)), intent.getType());
            } else if (a.equals("--type")) {
                intent.setDataAndType(intent.getData(), args.get(++i));
            } else if (a.equals("--extra")) {
                putExtra(intent, args.get(++i));
            } else if (a.equals("--file")) {
                addFile(args.get(++i));
            } else if (a.equals("--drive-file")) {
                addDriveFile(args.get(++i));
            } else if (a.equals("--renderer")) {
                String name = args.get(++i);
                PhoneProviders.addRenderer(context, "uuid:" + name.replace(' ', '-'), name, -1);
            } else if (a.equals("--account")) {
                String[] typeName = args.get(++i).split(":", 2);
                shadowOf(AccountManager.get(context)).addAccount(new Account(typeName[1], typeName[0]));
            } else if (a.equals("--debuggable")) {
                // The app's debug build is installed: its debug settings take effect.
                context.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
            } else if (a.equals("--grant")) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(args.get(++i));
            } else if (a.equals("--deny")) {
                deny(args.get(++i));
            } else if (a.equals("--make-mp4")) {
                File clip = makeMp4(args.get(++i));
                if (intent.getData() == null) {
                    intent.setDataAndType(Uri.fromFile(clip), "video/mp4");
                }
            } else {
                break;
            }
        }
        switch (mode) {
            case "launcher":
                // Another action without --activity goes to the app's activity whose filters take it.
                boolean implicit = !Intent.ACTION_MAIN.equals(intent.getAction());
                intent.addCategory(implicit ? Intent.CATEGORY_DEFAULT : Intent.CATEGORY_LAUNCHER)
                        .setPackage(context.getPackageName());
                List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(intent, 0);
                if (found.isEmpty() && implicit) {
                    System.out.println("== no activity of the app answers " + intent);
                    break;
                } else if (found.isEmpty()) {
                    throw new IllegalStateException("no launcher activity in the manifest");
                }
                intent.setComponent(new ComponentName(context, found.get(0).activityInfo.name));
                launch(intent, null);
                break;
            case "activity":
                intent.setComponent(new ComponentName(context, target));
                launch(intent, null);
                break;
            case "service":
                intent.setComponent(new ComponentName(context, target));
                startService(intent);
                break;
            case "fast-view":
                fastView(intent, Uri.parse(target));
                break;
            case "broadcast":
                PhoneServices.reportReceivers(intent);
                context.sendBroadcast(intent);
                settle();
                System.out.println("== broadcast sent: " + intent);
                launchNext();
                break;
            default:
                query(context.getContentResolver(), Uri.parse(target));
                break;
        }
        return i;
    }

    private static void putExtra(Intent intent, String keyValue) {
        String[] kv = keyValue.split("=", 2);
        String v = kv.length > 1 ? kv[1] : "";
        if (v.startsWith("long:")) {
            intent.putExtra(kv[0], Long.parseLong(v.substring(5)));
        } else if (v.startsWith("uri:")) {
            intent.putExtra(kv[0], Uri.parse(v.substring(4)));
        } else if (v.startsWith("uris:")) {
            ArrayList<Uri> uris = new ArrayList<>();
            for (String uri : v.substring(5).split(",")) {
                uris.add(Uri.parse(uri));
            }
            intent.putParcelableArrayListExtra(kv[0], uris);
        } else if (v.startsWith("strings:")) {
            intent.putExtra(kv[0], v.substring(8).split(","));
        } else if (v.equals("true") || v.equals("false")) {
            intent.putExtra(kv[0], Boolean.parseBoolean(v));
        } else if (v.matches("-?\\d{1,9}")) {
            intent.putExtra(kv[0], Integer.parseInt(v));
        } else {
            intent.putExtra(kv[0], v);
        }
    }

    /**
     * Writes a 10 s MP4 clip (ftyp, moov with its movie header, mdat) at the path (relative to the external
     * storage) and tells the media framework its length, as a phone's decoder would read it from the file.
     */
    private static File makeMp4(String path) throws IOException {
        File file = new File(path).isAbsolute() ? new File(path)
                : new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        int durationMs = 10000;
        ByteBuffer mp4 = ByteBuffer.allocate(16 + 116 + 16);
        mp4.putInt(16).put("ftypisom".getBytes(StandardCharsets.US_ASCII)).putInt(0x200);
        mp4.putInt(116).put("moov".getBytes(StandardCharsets.US_ASCII));
        mp4.putInt(108).put("mvhd".getBytes(StandardCharsets.US_ASCII)).putInt(0).putInt(0).putInt(0)
                .putInt(1000).putInt(durationMs).putInt(0x10000).putShort((short) 0x100).put(new byte[10]);
        for (int m : new int[] {0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000}) {
            mp4.putInt(m);
        }
        mp4.put(new byte[24]).putInt(2);
        mp4.putInt(16).put("mdat".getBytes(StandardCharsets.US_ASCII)).put(new byte[8]);
        Files.write(file.toPath(), mp4.array());
        tellMediaFramework(file, durationMs, 0, 0);
        System.out.println("== made " + file + " (video/mp4, " + durationMs + " ms)");
        return file;
    }

    /**
     * Copies a file of this machine (SRC=DEST) to DEST under the phone's external storage, keeping
     * its dates, and adds its row to the media store, as the phone's scanner does for a new file (none in
     * a folder that holds a .nomedia file).
     */
    private static void addFile(String srcDest) throws IOException {
        String[] sd = srcDest.split("=", 2);
        if (sd.length < 2) {
            throw new IllegalArgumentException("--file SRC=DEST: " + srcDest);
        }
        File dest = new File(Environment.getExternalStorageDirectory(), sd[1]);
        dest.getParentFile().mkdirs();
        Files.copy(new File(sd[0]).toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.COPY_ATTRIBUTES);
        ContentValues row = PhoneMediaStore.rowFor(dest.getAbsolutePath());
        Uri uri = PhoneMediaStore.isHidden(dest) ? null : RuntimeEnvironment.getApplication()
                .getContentResolver().insert(MediaStore.Files.getContentUri("external"), row);
        Long duration = row.getAsLong(MediaStore.Video.VideoColumns.DURATION);
        if (duration != null) {
            Integer width = row.getAsInteger(MediaStore.MediaColumns.WIDTH);
            Integer height = row.getAsInteger(MediaStore.MediaColumns.HEIGHT);
            tellMediaFramework(dest, duration.intValue(), width != null ? width : 0, height != null ? height : 0);
        }
        System.out.println("== file " + dest + " " + uri + " (" + row.getAsString(MediaStore.MediaColumns.MIME_TYPE)
                + ", " + row.getAsLong(MediaStore.MediaColumns.SIZE) + " bytes, bucket "
                + row.getAsString(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME) + ")");
    }

    /**
     * Puts a file of this machine (SRC=NAME) on the cloud backup drive, in its root folder under NAME, as a
     * backup made earlier leaves it there.
     */
    private static void addDriveFile(String srcName) throws Exception {
        String[] sn = srcName.split("=", 2);
        if (sn.length < 2) {
            throw new IllegalArgumentException("--drive-file SRC=NAME: " + srcName);
        }
        File src = new File(sn[0]);
        try (InputStream in = new FileInputStream(src)) {
            Node node = AmazonCloudDriveClientHolder.get(RuntimeEnvironment.getApplication())
                    .uploadFile(new UploadFileRequest(sn[1], in, src.length()), null);
            System.out.println("== drive file " + sn[1] + " (" + node.getContentProperties().getContentType()
                    + ", " + src.length() + " bytes, node " + node.getId() + ")");
        }
    }

    /** Tells the media framework a clip's length and picture size, as a phone's decoder would read them from the file. */
    private static void tellMediaFramework(File file, int durationMs, int width, int height) {
        for (String source : new String[] {file.getAbsolutePath(), Uri.fromFile(file).toString()}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source),
                    new ShadowMediaPlayer.MediaInfo(durationMs, 0));
            PhoneMediaPlayer.addVideoSize(DataSource.toDataSource(source), width, height);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION,
                    String.valueOf(durationMs));
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_MIMETYPE,
                    "video/mp4");
        }
    }

    /**
     * Decodes a photo file once, on the main thread before anything runs: the native graphics set up their
     * class references on first use, which two threads at once (a download's two scans) must not do.
     */
    private void loadGraphics() throws IOException {
        File probe = new File(mDir, "probe.jpg");
        try (FileOutputStream out = new FileOutputStream(probe)) {
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        BitmapFactory.decodeFile(probe.getPath());
        probe.delete();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Starts a screen of the app; request is the intent as the app started it (null from the command line),
     * whose result goes back to the screen that asked when it was started for a result.
     */
    @SuppressWarnings("unchecked")
    private void launch(Intent intent, Intent request) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        System.out.println("== start " + intent);
        ActivityController<? extends Activity> caller = null;
        if (mController != null && !mController.get().isFinishing()) {
            mController.pause().stop();
            surfacesGone(mController.get().getWindow().peekDecorView());
            mBackStack.add(mController);
            caller = mController;
        } else if (mController != null) {
            destroyFinished(mController);
        }
        mController = Robolectric.buildActivity(cls, intent);
        if (caller != null && request != null && requestCode(request) >= 0) {
            mResultTo.put(mController.get(), caller);
            mRequests.put(mController.get(), request);
        }
        mController.create();
        mLaunched.add(mController);
        if (!mController.get().isFinishing()) {
            // An activity that finishes in onCreate is not started nor resumed, as on a phone.
            mController.start().postCreate(null).resume().visible().topActivityResumed(true);
            idle();
            show(mController.get());
        }
        if (mController.get().isFinishing()) {
            finished();
        }
    }

    /**
     * Prints the result of the finished screen and destroys it, as the system does; a screen started for a
     * result sends it to the screen that asked.
     */
    private void destroyFinished(ActivityController<? extends Activity> controller)
            throws ReflectiveOperationException {
        Activity activity = controller.get();
        if (activity.isDestroyed()) {
            return;
        }
        int code = shadowOf(activity).getResultCode();
        Intent data = shadowOf(activity).getResultIntent();
        System.out.println("== " + activity.getClass().getSimpleName() + " finished, result code "
                + code + (data != null ? " " + data + " " + data.getData() + " " + data.getExtras() : ""));
        ActivityController<? extends Activity> caller = mResultTo.remove(activity);
        Intent request = mRequests.remove(activity);
        if (caller != null) {
            mResults.computeIfAbsent(caller.get(), a -> new ArrayList<>()).add(() -> {
                shadowOf(caller.get()).receiveResult(request, code, data);
                System.out.println("== " + caller.get().getClass().getSimpleName() + " got the result of "
                        + activity.getClass().getSimpleName() + " (request " + requestCode(request) + ")");
            });
        }
        if (activity.isResumed()) {
            controller.pause().stop();
        }
        surfacesGone(activity.getWindow().peekDecorView());
        controller.close();
    }

    /** The request code the app started an intent with, -1 when it wants no result (as the system keeps it). */
    private static int requestCode(Intent request) {
        Map<Intent.FilterComparison, Object> started = ReflectionHelpers.getField(
                shadowOf(InstrumentationRegistry.getInstrumentation()), "intentRequestCodeMap");
        Object target = started.get(new Intent.FilterComparison(request));
        return target != null ? ReflectionHelpers.getField(target, "requestCode") : -1;
    }

    /** After the current screen finished: what it started comes up, else the screen below it again. */
    private void finished() throws Exception {
        settle();
        if (launchNext()) {
            return;
        }
        destroyFinished(mController);
        settle();
        if (!mBackStack.isEmpty()) {
            mController = mBackStack.remove(mBackStack.size() - 1);
            // restart() starts it too; the results sent to it come before it resumes.
            mController.restart();
            for (Runnable result : mResults.getOrDefault(mController.get(), new ArrayList<>())) {
                result.run();
            }
            mResults.remove(mController.get());
            mController.resume();
            idle();
            show(mController.get());
        }
    }

    /** Launches the activity that the current screen or application started, if any. */
    private boolean launchNext() throws Exception {
        Intent next = mController != null
                ? shadowOf(mController.get()).getNextStartedActivity()
                : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null && mController != null) {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        if (next == null) {
            return false;
        }
        Context context = RuntimeEnvironment.getApplication();
        ComponentName component = next.getComponent();
        if (component == null) {
            // As the system does: an implicit intent goes to the one screen that takes it (more ask the user).
            List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(next,
                    PackageManager.MATCH_DEFAULT_ONLY);
            if (found.size() == 1) {
                component = new ComponentName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
            }
        }
        if (component == null || !component.getPackageName().equals(context.getPackageName())) {
            System.out.println("== started outside the app: " + next);
            return false;
        }
        launch(new Intent(next).setComponent(component), next);
        return true;
    }

    private void startService(Intent intent) throws Exception {
        RuntimeEnvironment.getApplication().startService(intent);
        settle();
        launchNext();
    }

    /**
     * The camera's part of fast view: binds the app's FastViewService, has it prepare the photo, reads the photo
     * through FastViewManagerImpl.getBitmap (its size printed) and opens the viewer in fast-view mode on it.
     */
    private void fastView(Intent intent, Uri uri) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        IFastViewService[] service = new IFastViewService[1];
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service[0] = IFastViewService.Stub.asInterface(binder);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        context.bindService(new Intent(context, FastViewService.class), connection, Context.BIND_AUTO_CREATE);
        idle();
        service[0].prepare(uri);
        Bitmap bitmap = new FastViewManagerImpl().getBitmap(context, uri);
        System.out.println("== fast view: prepared " + uri + ", getBitmap "
                + (bitmap != null ? bitmap.getWidth() + "x" + bitmap.getHeight() : "null"));
        context.unbindService(connection);
        launch(intent.setAction("com.android.camera.action.REVIEW")
                .setDataAndType(uri, context.getContentResolver().getType(uri))
                .putExtra("com.sonyericsson.album.intent.extra.FAST_VIEW_MODE", true)
                .setComponent(new ComponentName(context, FullscreenActivity.class)), null);
        System.out.println("== viewer in fast-view mode: " + field(mController.get(), "mFastViewMode"));
    }

    private static void query(ContentResolver resolver, Uri uri) {
        System.out.println("== query " + uri);
        // The Bundle form, as a phone's resolver (and a DocumentsProvider) takes it.
        try (Cursor c = resolver.query(uri, null, (Bundle) null, null)) {
            if (c == null) {
                System.out.println("(null cursor)");
                return;
            }
            System.out.println(String.join(" | ", c.getColumnNames()));
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int col = 0; col < c.getColumnCount(); col++) {
                    row.append(col == 0 ? "" : " | ").append(c.getType(col) == Cursor.FIELD_TYPE_BLOB
                            ? "<blob>" : c.getString(col));
                }
                System.out.println(row);
            }
            System.out.println("(" + c.getCount() + " rows)");
        }
    }

    private void press(String what) throws Exception {
        Activity activity = mController.get();
        View v = find(what);
        if (v != null) {
            System.out.println("== press " + what + ": " + click(v));
        } else {
            // A menu item: the item of the screen's options menu, as a finger picks it (its own click
            // listener first, then the screen); else the screen is told of the id.
            int id = activity.getResources().getIdentifier(what, "id", activity.getPackageName());
            Menu menu = shadowOf(activity).getOptionsMenu();
            if (id != 0 && menu != null && menu.findItem(id) != null) {
                System.out.println("== menu item " + what + ": " + menu.performIdentifierAction(id, 0));
            } else if (id == 0 || !shadowOf(activity).clickMenuItem(id)) {
                throw new IllegalArgumentException("nothing to press: " + what);
            } else {
                System.out.println("== menu item " + what);
            }
        }
        next(activity);
    }

    /**
     * Touches a shown view (ID@X,Y, X and Y in the view's pixels) as a finger does: down and up at
     * that point of the window, the given number of times (a second tap within the double-tap time),
     * then the view's GL frames play.
     */
    private void tap(String where, int taps) throws Exception {
        Activity activity = mController.get();
        String[] at = where.split("[@,]");
        View v = find(at[0]);
        if (v == null || at.length != 3) {
            throw new IllegalArgumentException("nothing to tap: " + where);
        }
        int[] origin = new int[2];
        v.getLocationInWindow(origin);
        float x = origin[0] + Float.parseFloat(at[1]);
        float y = origin[1] + Float.parseFloat(at[2]);
        View root = v.getRootView();
        for (int tap = 0; tap < taps; tap++) {
            if (tap > 0) {
                // The next tap comes 100 ms after the last lift, well within the double-tap time.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
            }
            long down = SystemClock.uptimeMillis();
            for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                MotionEvent event = MotionEvent.obtain(down, down + (action == MotionEvent.ACTION_UP ? 50 : 0),
                        action, x, y, 0);
                event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
                root.dispatchTouchEvent(event);
                event.recycle();
            }
        }
        System.out.println("== " + (taps == 2 ? "double-tap " : "tap ") + where + " (" + x + "," + y + " in the window)");
        settle();
        next(activity);
    }

    /** Sends a key (a KeyEvent.KEYCODE_ name with or without its prefix, or a number) to the top focusable window. */
    private void key(String name) throws Exception {
        Activity activity = mController.get();
        int code = name.matches("\\d+") ? Integer.parseInt(name) : KeyEvent.class.getField(
                name.startsWith("KEYCODE_") ? name : "KEYCODE_" + name).getInt(null);
        View top = null;
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            KeyEvent event = new KeyEvent(action, code);
            // Each goes to the focusable window on top at that moment (a popup that the down closed gets no up;
            // one that takes no focus, as a field's error popup, gets no keys).
            for (View window : windows()) {
                top = window;
                if (window.getViewRootImpl() != null && (!(window.getLayoutParams() instanceof WindowManager.LayoutParams)
                        || (((WindowManager.LayoutParams) window.getLayoutParams()).flags
                                & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0)) {
                    break;
                }
            }
            // As the window's input stage does: a key leaves touch mode, the first focusable view takes the
            // focus, and a navigation key that did only that is consumed.
            if ((boolean) ReflectionHelpers.callInstanceMethod(top.getViewRootImpl(),
                    "checkForLeavingTouchModeAndConsume", ReflectionHelpers.ClassParameter.from(KeyEvent.class, event))) {
                // (a window that closes as touch mode ends keeps no focus)
                View focus = top.findFocus();
                System.out.println("== key " + name + " left touch mode, focus on "
                        + (focus != null ? focus.getClass().getSimpleName() : "nothing"));
                continue;
            }
            // The window's view hands it to its window's callback (the screen or dialog, through the
            // support library's wrapper), then to the window itself; a media key that it leaves goes on, as the
            // window's fallback hands it to the phone's media session service, to the media button receiver.
            if (!top.dispatchKeyEvent(event) && KeyEvent.isMediaSessionKey(code)) {
                String receiver = PhoneMediaButtons.send(event);
                System.out.println("== media key " + name + (action == KeyEvent.ACTION_DOWN ? " down" : " up") + " to "
                        + (receiver != null ? receiver : "no media button receiver (none registered)"));
            }
        }
        View focus = top.findFocus();
        System.out.println("== key " + name + " (" + code + ") to " + (focus != null ? focus.getClass().getSimpleName()
                : top == activity.getWindow().getDecorView() ? "the screen" : "the window over it")
                + " touchmode=" + top.isInTouchMode());
        settle();
        next(activity);
    }

    /**
     * The user has not granted the app this permission (yet). The phone's platform knows its permissions, which the
     * app looks up when it asks (Robolectric lists only a few of them).
     */
    private static void deny(String permission) throws IllegalAccessException {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(permission);
        for (java.lang.reflect.Field platform : android.Manifest.permission.class.getFields()) {
            if (platform.getType() != String.class) {
                continue;
            }
            PermissionInfo info = new PermissionInfo();
            info.name = (String) platform.get(null);
            info.packageName = "android";
            try {
                context.getPackageManager().getPermissionInfo(info.name, 0);
            } catch (PackageManager.NameNotFoundException e) {
                shadowOf(context.getPackageManager()).addPermissionInfo(info);
            }
        }
    }

    /**
     * Answers the screen's permission request as the user does in the system's dialog, which pauses the screen:
     * allow grants the permissions, deny leaves them denied (the system then lets the app show its rationale); the
     * answer goes to the screen through its activity result, as the system sends it, before the screen resumes.
     */
    private void answer(String answer) throws Exception {
        Activity activity = mController.get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        boolean allow = answer.equals("allow");
        if (request == null || request == mAnswered || !allow && !answer.equals("deny")) {
            throw new IllegalArgumentException("no permission request to answer " + answer);
        }
        mAnswered = request;
        mController.pause();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        for (String permission : request.requestedPermissions) {
            if (allow) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
            }
            shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, !allow);
        }
        Intent data = new Intent(PackageManager.ACTION_REQUEST_PERMISSIONS)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        System.out.println("== answered " + answer + ": " + String.join(", ", request.requestedPermissions));
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchActivityResult",
                ReflectionHelpers.ClassParameter.from(String.class, "@android:requestPermissions:"),
                ReflectionHelpers.ClassParameter.from(int.class, request.requestCode),
                ReflectionHelpers.ClassParameter.from(int.class, Activity.RESULT_OK),
                ReflectionHelpers.ClassParameter.from(Intent.class, data),
                ReflectionHelpers.ClassParameter.from(String.class, "permission answer"));
        mController.resume();
        next(activity);
    }

    /** After an input: the screen it started, else the same screen again. */
    private void next(Activity activity) throws Exception {
        idle();
        if (activity.isFinishing()) {
            finished();
        } else if (!launchNext()) {
            show(activity);
        }
    }

    /** Clicks as a finger does: a list row through its list, else the view or its nearest clickable parent. */
    private static boolean click(View v) {
        for (View c = v; c.getParent() instanceof View; c = (View) c.getParent()) {
            if (c.isClickable()) {
                // A disabled view takes the touch and does nothing with it.
                return c.isEnabled() && c.performClick();
            }
            if (c.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) c.getParent();
                int position = list.getPositionForView(c);
                return list.performItemClick(c, position, list.getItemIdAtPosition(position));
            }
        }
        return v.performClick();
    }

    /**
     * Finds a view shown in the windows, topmost first (popups and dialogs, then the screen): by its
     * text, its id, its content description, then a list row holding the text; "navigation" is the
     * toolbar's navigation button.
     */
    private View find(String what) throws ReflectiveOperationException {
        for (View root : windows()) {
            List<View> shown = new ArrayList<>();
            shown(root, shown);
            int id = root.getResources().getIdentifier(what, "id", mController.get().getPackageName());
            if (id == 0) {
                id = root.getResources().getIdentifier(what, "id", "android");
            }
            for (int how = 0; how <= 3; how++) {
                for (View v : shown) {
                    if (how == 0 && v instanceof TextView && what.contentEquals(((TextView) v).getText())
                            || how == 1 && id != 0 && v.getId() == id
                            || how == 2 && v.getContentDescription() != null
                                    && what.contentEquals(v.getContentDescription())
                            || how == 3 && isListRow(v) && texts(v).contains(what)) {
                        return v;
                    }
                }
            }
            if (what.equals("navigation")) {
                for (View v : shown) {
                    Object nav = navigationButton(v);
                    if (nav instanceof View && shown.contains(nav)) {
                        return (View) nav;
                    }
                }
            }
        }
        return null;
    }

    /** Collects the views a user sees: visible with their parents, of a size and on the window (not paged out). */
    private static void shown(View v, List<View> into) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v.getWidth() > 0 && v.getHeight() > 0 && v.getGlobalVisibleRect(new Rect())) {
            into.add(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                shown(((ViewGroup) v).getChildAt(i), into);
            }
        }
    }

    /** A toolbar's navigation button (platform or support toolbar), else null. */
    private static Object navigationButton(View v) throws IllegalAccessException {
        if (!(v instanceof android.widget.Toolbar || v instanceof android.support.v7.widget.Toolbar)) {
            return null;
        }
        return field(v, "mNavButtonView");
    }

    private static boolean isListRow(View v) {
        return v.getParent() instanceof AdapterView
                || v.getParent() instanceof android.support.v7.widget.RecyclerView;
    }

    /** The texts shown in a view and its children, joined by blanks. */
    private static String texts(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (v instanceof TextView) {
            return ((TextView) v).getText() + " ";
        }
        StringBuilder all = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                all.append(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return all.toString();
    }

    /** The windows a user sees now, topmost first: the screen's popups and dialogs, then the screen. */
    private List<View> windows() {
        List<View> others = new ArrayList<>();
        for (ActivityController<? extends Activity> c : mLaunched) {
            others.add(c.get().getWindow().peekDecorView());
        }
        List<View> roots = new ArrayList<>();
        WindowManagerGlobal wm = WindowManagerGlobal.getInstance();
        for (String name : wm.getViewRootNames()) {
            View root = wm.getRootView(name);
            if (root != null && !others.contains(root) && root.getVisibility() == View.VISIBLE) {
                roots.add(root);
            }
        }
        Collections.reverse(roots);
        if (mController != null && !mController.get().isDestroyed()) {
            roots.add(mController.get().getWindow().getDecorView());
        }
        return roots;
    }

    /**
     * Does what the window system and the GPU thread do for the screen's surfaces: a GL view's renderer is
     * told its surface and size (then draws a frame at each step of settle()); other surfaces are handed to
     * their holder's callbacks at their size.
     */
    private void handSurfaces(View v) throws ReflectiveOperationException {
        if (v instanceof GLSurfaceView && v.getVisibility() == View.VISIBLE && mSurfaces.add((SurfaceView) v)) {
            java.lang.reflect.Field field = GLSurfaceView.class.getDeclaredField("mRenderer");
            field.setAccessible(true);
            GLSurfaceView.Renderer renderer = (GLSurfaceView.Renderer) field.get(v);
            if (renderer != null) {
                renderer.onSurfaceCreated(null, null);
                renderer.onSurfaceChanged(null, v.getWidth(), v.getHeight());
                mRenderers.add(renderer);
                System.out.println("== GL surface created for " + v.getClass().getSimpleName() + " "
                        + v.getWidth() + "x" + v.getHeight());
            }
        } else if (v instanceof SurfaceView && v.getVisibility() == View.VISIBLE
                && mSurfaces.add((SurfaceView) v)) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) v).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, PixelFormat.RGBA_8888, v.getWidth(), v.getHeight());
            }
            System.out.println("== surface created for " + v.getClass().getSimpleName() + " " + v.getWidth()
                    + "x" + v.getHeight());
        } else if (v instanceof ViewGroup && v.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                handSurfaces(((ViewGroup) v).getChildAt(i));
            }
        }
    }

    /**
     * Does what the window system and the GPU thread do when a screen stops: its surfaces are destroyed (their
     * holder's callbacks told), its GL views draw no more frames; they are handed again when it shows.
     */
    private void surfacesGone(View v) throws ReflectiveOperationException {
        if (v instanceof GLSurfaceView && mSurfaces.remove(v)) {
            mRenderers.remove(field(v, "mRenderer"));
        } else if (v instanceof SurfaceView && mSurfaces.remove(v)) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) v).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceDestroyed(holder);
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                surfacesGone(((ViewGroup) v).getChildAt(i));
            }
        }
    }

    /**
     * Lets a second pass, as on a phone: the app's threads work while the main looper runs, and each
     * frame the windows are drawn (views that scroll or slide, e.g. a drawer, move as they draw).
     */
    private void settle() throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            for (GLSurfaceView.Renderer renderer : mRenderers) {
                renderer.onDrawFrame(null);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            for (View root : windows()) {
                draw(root, false);
            }
        }
        PhoneServices.report();
        PhoneProviders.reportRenderers();
        List<ShadowLog.LogItem> log = ShadowLog.getLogsForTag(Logger.TAG);
        for (; mLogged < log.size(); mLogged++) {
            if (log.get(mLogged).type >= android.util.Log.WARN) {
                System.out.println("== app warning: " + log.get(mLogged).msg);
            }
        }
    }

    /** Draws a window into a bitmap, null if it has no size or can't be drawn here (said if asked). */
    private static Bitmap draw(View root, boolean say) {
        if (root.getWidth() <= 0 || root.getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        try {
            root.draw(new Canvas(bitmap));
        } catch (IllegalStateException e) {
            // A view that draws through its own surface (a texture's) can't be drawn into a bitmap here.
            if (say) {
                System.out.println("== no PNG of this screen: " + e);
            }
            return null;
        }
        return bitmap;
    }

    private void show(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        handSurfaces(root);
        settle();
        // A view the screen added while settling (e.g. once its loader answered) gets its surface too.
        int handed = mSurfaces.size();
        handSurfaces(root);
        if (mSurfaces.size() > handed) {
            settle();
        }
        System.out.println("== screen " + (++mScreen) + ": " + activity.getClass().getName()
                + " title=\"" + activity.getTitle() + "\"");
        dump(root, "  ");
        dumpGrid(activity);
        List<View> shown = new ArrayList<>();
        shown(root, shown);
        for (View v : shown) {
            if (v instanceof FullscreenScenicView) {
                // The viewer's scene draws no views either: the item it shows.
                dumpViewer(((FullscreenScenicView) v).getFullscreenViewer());
            }
        }
        for (MediaPlayer player : mPlayers) {
            ShadowMediaPlayer shadow = shadowOf(player);
            if (shadow.getState() != ShadowMediaPlayer.State.END) {
                System.out.println("== media player " + shadow.getState() + " at "
                        + shadow.getCurrentPositionRaw() + " ms");
            }
        }
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null && request != mAnswered) {
            System.out.println("== asks the user for " + String.join(", ", request.requestedPermissions)
                    + " (request " + request.requestCode + "; --answer allow|deny)");
        }
        List<View> windows = windows();
        for (View window : windows.subList(0, windows.size() - 1)) {
            System.out.println("== window over it: " + window.getClass().getSimpleName());
            dump(window, "  ");
        }
        Bitmap bitmap = draw(root, true);
        for (View v : shown) {
            // What a surface shows: its last posted frame, laid over the window as the phone's compositor does.
            PhoneSurfaceView.Holder surface = v instanceof SurfaceView && !(v instanceof GLSurfaceView)
                    ? (PhoneSurfaceView.Holder) shadowOf((SurfaceView) v).getFakeSurfaceHolder() : null;
            if (surface != null && surface.getFrame() != null) {
                System.out.println("== surface " + v.getClass().getSimpleName() + " " + v.getWidth() + "x"
                        + v.getHeight() + " shows " + (surface.getTexts().isEmpty() ? "no text"
                        : "\"" + String.join("\" \"", surface.getTexts()) + "\""));
                int[] at = new int[2];
                v.getLocationInWindow(at);
                if (bitmap != null) {
                    new Canvas(bitmap).drawBitmap(surface.getFrame(), at[0], at[1], null);
                }
            }
        }
        if (bitmap != null) {
            mDir.mkdirs();
            File png = new File(mDir, "screen-" + mScreen + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== saved " + png.getAbsolutePath());
        }
        // A screen it started during these frames (e.g. once the drawer has closed) comes up now.
        launchNext();
    }

    /**
     * Prints the item the viewer shows (its scene draws no views either), how (browsing, zoomed) and what its image
     * node got from the engine's loaded textures: the frame its animation shows, or the tiler of the whole photo and
     * its tiles loaded.
     */
    private static void dumpViewer(FullscreenViewer viewer) throws IllegalAccessException {
        AlbumItem item = viewer != null ? viewer.getAlbumItem() : null;
        Object node = item != null ? imageNode((SceneNode) field(viewer, "mFullScreenSceneNode"), item) : null;
        Object animator = field(node, "mTextureAnimator");
        Object tiler = field(field(node, "mImageTile"), "mTiler");
        Object presentations = field(field(field(viewer, "mFullScreenSceneNode"), "mPresentationManager"),
                "mPresentations");
        Object shown = presentations instanceof List && !((List<?>) presentations).isEmpty()
                ? ((android.util.Pair<?, ?>) ((List<?>) presentations).get(((List<?>) presentations).size() - 1)).first
                : null;
        Object mode = field(shown, "mStateContext") instanceof FullscreenPresentationStateContext
                ? ((FullscreenPresentationStateContext) field(shown, "mStateContext")).getActive() : null;
        System.out.println("  viewer: item " + (viewer != null ? viewer.getCurrentItemIndex() : -1)
                + (item != null ? " " + new File(item.getFileUri()).getName() + " " + item.getMediaType() : "")
                + (mode != null ? " " + ((FullscreenPresentationMode) mode).getType() : "")
                + (animator != null ? ", frame " + field(animator, "mCurrentFrame") + " of "
                        + field(animator, "mFrameCount") : "")
                + (tiler instanceof ImageProvider.Tiler ? ", tiled by " + tiler.getClass().getSimpleName() + " "
                        + ((ImageProvider.Tiler) tiler).getImageWidth() + "x"
                        + ((ImageProvider.Tiler) tiler).getImageHeight() + tiles(field(field(node, "mImageTile"),
                        "mTileGenerator")) : ""));
    }

    /** The tiles of the photo's tile tree that got their texture, counted by level (0: the sharpest). */
    private static String tiles(Object tree) throws IllegalAccessException {
        Map<Integer, Integer> levels = new TreeMap<>();
        List<Object> todo = new ArrayList<>();
        Object roots = field(tree, "mRootTiles");
        if (roots instanceof Object[]) {
            todo.addAll(Arrays.asList((Object[]) roots));
        }
        while (!todo.isEmpty()) {
            Object tile = todo.remove(todo.size() - 1);
            for (Object child = field(tile, "mFirstChild"); child != null; child = field(child, "mNextSibling")) {
                todo.add(child);
            }
            if (field(tile, "mTexture") != null) {
                levels.merge((Integer) field(tile, "mLevel"), 1, Integer::sum);
            }
        }
        return ", tiles loaded by level " + levels;
    }

    /** The viewer's image node of an item, found in its scene. */
    private static ImageNode imageNode(SceneNode node, AlbumItem item) {
        if (node instanceof ImageNode && ((ImageNode) node).getItem() == item) {
            return (ImageNode) node;
        }
        for (int i = 0; node != null && i < node.getChildCount(); i++) {
            ImageNode found = imageNode(node.getChild(i), item);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Prints what the main view's 3D grid shows (its scene draws no views to print): the items of the
     * adapter it shows, media by file and type, albums by title and count, each laid-out item with the
     * point of the grid view at its centre (where --tap hits it).
     */
    private static void dumpGrid(Activity activity) throws IllegalAccessException {
        Object main = field(activity, "mMainView");
        Adapter adapter = main instanceof MainView ? ((MainView) main).getAdapter() : null;
        if (adapter == null) {
            return;
        }
        if (((MainView) main).isInFullscreen()) {
            dumpViewer(((MainView) main).getFullscreenViewer());
            return;
        }
        ScrollUiBase<?> grid = ((MainView) main).getCurrentState() != null
                ? ((MainView) main).getCurrentState().getScrollUiBase() : null;
        Object container = grid != null ? field(grid, "mScrollContainer") : null;
        Camera camera = grid != null ? grid.getRoot().findCamera() : null;
        View view = activity.findViewById(com.sonyericsson.album.R.id.content);
        String[] at = new String[adapter.getSize()];
        for (UiBase child : container instanceof UiBase ? ((UiBase) container).getChildren()
                : new ArrayList<UiBase>()) {
            if (child instanceof UiItem && camera != null && view != null && ((UiItem) child).getIndex() < at.length
                    && child.getRoot().getWorldBoundingVolume() instanceof AABB) {
                // The centre of the item's world bounds, projected through the grid's camera (eye at the origin).
                AABB box = (AABB) child.getRoot().getWorldBoundingVolume();
                float z = -box.getMax().z / camera.getProjectionNear();
                float l = camera.getProjectionLeft();
                float b = camera.getProjectionBottom();
                at[((UiItem) child).getIndex()] = String.format(" at %d,%d",
                        Math.round(((box.getMin().x + box.getMax().x) / 2 / z - l)
                                / (camera.getProjectionRight() - l) * view.getWidth()),
                        Math.round(view.getHeight() - ((box.getMin().y + box.getMax().y) / 2 / z - b)
                                / (camera.getProjectionTop() - b) * view.getHeight()));
            }
        }
        System.out.println("  grid: " + adapter.getSize() + " items");
        for (int i = 0; i < adapter.getSize(); i++) {
            Object item = adapter.getItem(i);
            String what = item instanceof AlbumItem ? new File(((AlbumItem) item).getFileUri()).getName()
                    + " " + ((AlbumItem) item).getMimeType()
                    : item instanceof Album ? "\"" + ((Album) item).getTitle() + "\" " + ((Album) item).getSize()
                    : String.valueOf(item);
            System.out.println("    " + i + " " + adapter.getItemType(i) + " " + what + (at[i] != null ? at[i] : ""));
        }
    }

    /** A field of an object or its super classes, null for none. */
    private static Object field(Object owner, String name) throws IllegalAccessException {
        for (Class<?> c = owner != null ? owner.getClass() : null; c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the super class
            }
        }
        return null;
    }

    private static void dump(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) {
            try {
                line.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
            } catch (RuntimeException e) {
                line.append(" #0x").append(Integer.toHexString(v.getId()));
            }
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            line.append(" \"").append(((TextView) v).getText()).append('"');
        }
        if (v.getContentDescription() != null) {
            line.append(" desc=\"").append(v.getContentDescription()).append('"');
        }
        if (v instanceof Checkable) {
            // A view drawn with its parent's state (a list row's check mark) shows the row's check.
            boolean checked = ((Checkable) v).isChecked() || v.isDuplicateParentStateEnabled()
                    && StateSet.stateSetMatches(new int[] {android.R.attr.state_checked}, v.getDrawableState());
            line.append(checked ? " [checked]" : " [unchecked]");
        }
        System.out.println(line);
        dumpVirtual(v, indent + "  ");
        dumpMarkers(v, indent + "  ");
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                dump(g.getChildAt(i), indent + "  ");
            }
        }
    }

    /**
     * Prints the markers a map's overlays draw (no views either): each one's first item, its place, the size
     * of its group (its badge) and the centre of its pin in the map view (where a tap hits it).
     */
    private static void dumpMarkers(View v, String indent) {
        for (Overlay overlay : v instanceof MapView ? ((MapView) v).getOverlays() : new ArrayList<Overlay>()) {
            try {
                Object items = field(overlay, "mItems");
                for (Object item : items instanceof List ? new ArrayList<Object>((List<?>) items) : new ArrayList<>()) {
                    MarkerItem marker = (MarkerItem) field(item, "mItem");
                    Point at = ((MapView) v).getProjection().toPixels(marker.getPoint(), null);
                    // The pin stands over its point: a tap hits the pin's box.
                    Object pin = field(overlay, "PIN_HEIGHT");
                    at.y -= pin instanceof Integer ? (Integer) pin / 2 : 0;
                    System.out.println(indent + "marker " + marker.getUri() + " at " + at.x + "," + at.y + " ("
                            + marker.getPoint().getLatitudeE6() / 1E6 + "," + marker.getPoint().getLongitudeE6() / 1E6
                            + ")" + (field(item, "mText") != null ? " badge " + field(item, "mText") : ""));
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Prints the parts a shown view draws without child views but tells accessibility about (a date picker's
     * days): each one's text and its centre in the view (where --tap ID@X,Y hits it).
     */
    private static void dumpVirtual(View v, String indent) {
        AccessibilityNodeProvider provider = v.getAccessibilityNodeProvider();
        if (provider == null || !v.getGlobalVisibleRect(new Rect())) {
            return;
        }
        AccessibilityNodeInfo host = provider.createAccessibilityNodeInfo(AccessibilityNodeProvider.HOST_VIEW_ID);
        for (int i = 0; host != null && i < host.getChildCount(); i++) {
            AccessibilityNodeInfo part = provider.createAccessibilityNodeInfo(
                    AccessibilityNodeInfo.getVirtualDescendantId(host.getChildId(i)));
            Rect r = new Rect();
            part.getBoundsInParent(r);
            System.out.println(indent + "\"" + (part.getText() != null ? part.getText() : part.getContentDescription())
                    + "\" at " + r.centerX() + "," + r.centerY());
        }
    }
}
