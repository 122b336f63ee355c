package com.sonyericsson.album.start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: does the phone's part and no more. Robolectric creates the application from the manifest; this
 * sends one intent (launcher, activity, service, broadcast or a content URI query), brings the screen to resumed,
 * saves a PNG of its window, prints its visible texts and ids, then presses, types and goes back as asked.
 * Run through ./start.sh, which writes the arguments to driver.dir/args.txt.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PhoneStorageManager.class)
public class StartDriver {

    private final File mDir = new File(System.getProperty("driver.dir", "target/start"));
    private int mScreen;
    private ActivityController<? extends Activity> mController;
    private final List<ActivityController<? extends Activity>> mBackStack = new ArrayList<>();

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
        // A phone has its storage mounted (Robolectric reports it unmounted by default), and its user
        // has granted the app the storage access it asks for at its first start.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent intent = new Intent(Intent.ACTION_MAIN);
        String mode = "launcher";
        String target = null;
        int i = 0;
        for (; i < args.size(); i++) {
            String a = args.get(i);
            if (a.equals("--activity") || a.equals("--service") || a.equals("--uri")) {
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
            } else {
                break;
            }
        }
        switch (mode) {
            case "launcher":
                intent.addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
                List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(intent, 0);
                if (found.isEmpty()) {
                    throw new IllegalStateException("no launcher activity in the manifest");
                }
                intent.setComponent(new ComponentName(context, found.get(0).activityInfo.name));
                launch(intent);
                break;
            case "activity":
                intent.setComponent(new ComponentName(context, target));
                launch(intent);
                break;
            case "service":
                intent.setComponent(new ComponentName(context, target));
                startService(intent);
                break;
            case "broadcast":
                context.sendBroadcast(intent);
                idle();
                System.out.println("== broadcast sent: " + intent);
                launchNext();
                break;
            default:
                query(context.getContentResolver(), Uri.parse(target));
                break;
        }
        for (; i < args.size(); i++) {
            String a = args.get(i);
            if (a.equals("--press")) {
                press(args.get(++i));
            } else if (a.equals("--type-into")) {
                String[] kv = args.get(++i).split("=", 2);
                View v = find(kv[0]);
                if (!(v instanceof EditText)) {
                    throw new IllegalArgumentException("no field " + kv[0]);
                }
                ((EditText) v).setText(kv[1]);
                System.out.println("== typed into " + kv[0]);
            } else if (a.equals("--back")) {
                Activity activity = mController.get();
                activity.onBackPressed();
                idle();
                System.out.println("== back; finishing=" + activity.isFinishing());
                if (!launchNext()) {
                    if (!activity.isFinishing()) {
                        show(activity);
                    } else if (!mBackStack.isEmpty()) {
                        mController.pause().stop().destroy();
                        mController = mBackStack.remove(mBackStack.size() - 1);
                        mController.restart().start().resume();
                        idle();
                        show(mController.get());
                    }
                }
            } else {
                throw new IllegalArgumentException("unknown argument " + a);
            }
        }
    }

    private static void putExtra(Intent intent, String keyValue) {
        String[] kv = keyValue.split("=", 2);
        String v = kv.length > 1 ? kv[1] : "";
        if (v.equals("true") || v.equals("false")) {
            intent.putExtra(kv[0], Boolean.parseBoolean(v));
        } else if (v.matches("-?\\d{1,9}")) {
            intent.putExtra(kv[0], Integer.parseInt(v));
        } else {
            intent.putExtra(kv[0], v);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private void launch(Intent intent) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        System.out.println("== start " + intent);
        if (mController != null && !mController.get().isFinishing()) {
            mController.pause().stop();
            mBackStack.add(mController);
        }
        mController = Robolectric.buildActivity(cls, intent).setup();
        idle();
        show(mController.get());
        if (mController.get().isFinishing()) {
            System.out.println("== " + cls.getSimpleName() + " finished");
            launchNext();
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
        if (next == null || next.getComponent() == null) {
            if (next != null) {
                System.out.println("== started outside the app: " + next);
            }
            return false;
        }
        launch(next);
        return true;
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) throws Exception {
        Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        Service service = Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
        idle();
        System.out.println("== service " + cls.getName() + " started: " + service);
        launchNext();
    }

    private static void query(ContentResolver resolver, Uri uri) {
        System.out.println("== query " + uri);
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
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
            System.out.println("== press " + what + ": " + v.performClick());
        } else {
            int id = activity.getResources().getIdentifier(what, "id", activity.getPackageName());
            if (id == 0 || !shadowOf(activity).clickMenuItem(id)) {
                throw new IllegalArgumentException("nothing to press: " + what);
            }
            System.out.println("== menu item " + what);
        }
        idle();
        if (!launchNext()) {
            if (activity.isFinishing()) {
                System.out.println("== " + activity.getClass().getSimpleName() + " finished");
            } else {
                show(activity);
            }
        }
    }

    private View find(String what) {
        View root = mController.get().getWindow().getDecorView();
        int id = root.getResources().getIdentifier(what, "id", mController.get().getPackageName());
        if (id == 0) {
            id = root.getResources().getIdentifier(what, "id", "android");
        }
        View v = id != 0 ? root.findViewById(id) : null;
        return v != null ? v : findByText(root, what);
    }

    private static View findByText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            View c = v;
            while (c != null && !c.isClickable() && c.getParent() instanceof View) {
                c = (View) c.getParent();
            }
            return c != null && c.isClickable() ? c : v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = findByText(g.getChildAt(i), text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    private void show(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== screen " + (++mScreen) + ": " + activity.getClass().getName()
                + " title=\"" + activity.getTitle() + "\"");
        dump(root, "  ");
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            mDir.mkdirs();
            File png = new File(mDir, "screen-" + mScreen + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== saved " + png.getAbsolutePath());
        }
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
        System.out.println(line);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                dump(g.getChildAt(i), indent + "  ");
            }
        }
    }
}
