/*
 * A Robolectric test that asserts nothing and only reports. It launches the app's launcher
 * activity and advances the main looper. It then walks the activity's decor view, and the decor
 * view of any dialog still showing, through printTexts, and draws both into one bitmap that it
 * saves as a PNG.
 */
package kr.norrario.acm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's part of starting the app (README: mvn test -Dtest=Start): launches the activity the
 * manifest marks MAIN/LAUNCHER, lets the main looper settle, prints the activity reached and every
 * text on screen (an open dialog included), and writes the screen to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The class comes from the launch intent's component, so the test follows whatever
		// activity the manifest marks. If the manifest declares no launcher, the intent is null
		// and this line throws a NullPointerException.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		// Runs main-looper tasks posted with delays of up to two seconds of simulated time, so
		// delayed work such as forwarding to another screen has already happened before the
		// report.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

		// Reports an activity the launcher asked to start, which Robolectric does not create, so
		// it is printed as "Launcher -> Next" instead of being drawn.
		Intent next = shadowOf(activity).getNextStartedActivity();
		System.out.println("Activity: " + activity.getClass().getName() + (next == null ? "" : " -> " + next.getComponent().getClassName()));
		View screen = activity.getWindow().getDecorView();
		printTexts(screen);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only the most recent dialog counts, and only while it is still showing; a dismissed one
		// is neither printed nor drawn.
		View dialogView = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
		if (dialogView != null) {
			System.out.println("Dialog:");
			printTexts(dialogView);
		}

		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		screen.draw(canvas);
		if (dialogView != null) {
			// Centres the dialog over the screen. For example, a 1080x1920 screen and a 900x600
			// dialog shift the canvas by (90, 660) before the dialog draws on top.
			canvas.translate((screen.getWidth() - dialogView.getWidth()) / 2f, (screen.getHeight() - dialogView.getHeight()) / 2f);
			dialogView.draw(canvas);
		}
		// The path is relative to the working directory, and FileOutputStream throws if the target
		// folder does not exist there.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			// PNG is lossless, so the quality argument of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to target/start.png");
	}

	private static void printTexts(View view) {
		// A view that is invisible or gone is skipped together with its whole subtree, so hidden
		// texts never print.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// An EditText is a TextView, so typed input prints too; empty texts are left out.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
