/*
 * Runs the sign-in path end to end: it adds an account from the data file and starts the
 * dashboard. It then plays the account chooser that the dashboard asks for, feeds the chooser's
 * result back, and waits for client data or an error dialog. When data arrives, it moves through
 * each pager page, prints the texts of the page's grid or table and saves a picture of the window.
 */
package com.galnevel.asfedash;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

import adsense.AdsenseStandIn;

/**
 * Starts the app as a user would, in Robolectric as its host, against the AdSense stand-in:
 * mvn test -Dtest=Start [-Ddata=stubs/adsense/data.txt]. Prints what each page shows and writes
 * target/start-page-N.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w720dp-h1024dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Path data = Path.of(System.getProperty("data", Host.DATA.toString()));
        Properties file = new Properties();
        file.load(Files.newBufferedReader(data));
        AdsenseStandIn standIn = Host.standIn(data);
        Host.addAccount(file.getProperty("email"), file.getProperty("token"));

        Intent main = Intents.createMainIntent();
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        System.out.println("Starting " + launcher.activityInfo.name);
        ActivityController<Dashboard> controller = Robolectric.buildActivity(Dashboard.class, main).setup();
        Dashboard dashboard = controller.get();

        // The dashboard asked for the chooser with a start for a result; Robolectric only records
        // that call, so the chooser activity is built here from the recorded intent.
        ShadowActivity.IntentForResult chooser = shadowOf(dashboard).getNextStartedActivityForResult();
        final ChooseAccount choose = Robolectric.buildActivity(ChooseAccount.class, chooser.intent).setup().get();
        final ListView accounts = choose.getListView();
        // The list may fill only after queued UI-thread work runs, so the tap waits until at least
        // one row is shown.
        Host.waitFor(() -> accounts.getCount() > 0);
        System.out.println("ChooseAccount lists " + accounts.getCount() + " account(s); tapping the first");
        shadowOf(accounts).performItemClick(0);
        Host.waitFor(choose::isFinishing);
        // Passes the chooser's result code back to the dashboard with no data intent, as the
        // platform would on return.
        shadowOf(dashboard).receiveResult(chooser.intent, shadowOf(choose).getResultCode(), null);

        Host.waitFor(() -> dashboard.getClientData() != null || Host.alert() != null);
        AlertDialog dialog = Host.alert();
        if (dialog != null) {
            ShadowAlertDialog shown = shadowOf(dialog);
            System.out.println("Dialog: " + shown.getTitle() + ": " + shown.getMessage());
        }
        if (dashboard.getClientData() != null) {
            ViewPager pager = (ViewPager) dashboard.findViewById(R.id.dashboard_pager);
            for (int page = 0; page < pager.getAdapter().getCount(); page++) {
                pager.setCurrentItem(page, false);
                // With a condition already true, waitFor skips its loop and runs the UI thread's
                // pending work once, so the page switched to is laid out before it is read and
                // drawn.
                Host.waitFor(() -> true);
                System.out.println("== " + pager.getAdapter().getPageTitle(page));
                for (String line : Host.pageLines(dashboard, page)) {
                    System.out.println(line);
                }
                screenshot(dashboard, "target/start-page-" + page + ".png");
            }
        }
        standIn.stop();
    }

    private static void screenshot(Activity activity, String file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the laid-out decor view's size, which comes from the class's screen
        // qualifier.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot " + file);
    }
}
