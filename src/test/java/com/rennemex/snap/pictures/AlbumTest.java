/*
 * Tests the album screens over picture files that the setup writes into the camera folders. The
 * first level lists cameras, the second kinds (Capture, Notify, cameraPicture), the third dates
 * and the fourth the files. The helpers find grid cells by their visible text, click or long-press
 * them through the grid's item listeners, then pump the host. Tapping a picture opens the viewer
 * with every picture of the folder, while a video goes out as a view intent. A long press deletes
 * a folder after confirmation or enters select mode for files, and an empty level shows a dialog
 * that closes it.
 */
package com.rennemex.snap.pictures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;

import com.rennemex.notifyimageload.util.FileHelper;
import com.rennemex.one.R;
import com.rennemex.simpletouchimageview.TouchImageActivity;
import com.rennemex.test.Host;
import com.rennemex.test.Steps;
import com.rennemex.utility.Sysconfig;
import com.rennemex.utils.UserPreference;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The album: the camera folders the other jobs write, walked from SnapPicOnedirActivity down to the files. */
@RunWith(RobolectricTestRunner.class)
public class AlbumTest {

	private Context ctx;
	/**
	 * The capture folder of the Front door camera. It ends with a separator, since file names are
	 * appended to it directly.
	 */
	private String capture;

	@Before
	public void pictures() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ctx = RuntimeEnvironment.getApplication();
		// The album is read for this userName. anEmptyLevelSaysSoAndCloses sets bob to get a user
		// with no folders.
		new UserPreference(ctx).putString("userName", "alice");
		// where the camera list, the alarm pictures and the in-call snapshot / recording put their files
		write(Sysconfig.getCameraBgPath(ctx, "C10001", "Front door") + "C10001.jpg", "C10001.jpg");
		write(Sysconfig.getCameraBgPath(ctx, "C10002", "Garage") + "C10002.jpg", "C10002.jpg");
		// Alarm pictures land in a date folder under Notify, which the first test lists as
		// 2026-12-15.
		write(Sysconfig.camImageLoadPath(ctx, "C10001", "Front door", "2026-12-15 08:00:00") + "a1.jpg", "alarm1.jpg");
		capture = Sysconfig.getSnapPicture(ctx, "C10001", "Front door");
		write(capture + "s1.jpg", "alarm2.jpg");
		write(capture + "s2.jpg", "alarm3.jpg");
		// a recording listed before the pictures
		for (int i = 1; !new File(capture).listFiles()[0].getName().endsWith(".mp4"); i++) {
			FileHelper.writeFile(Sysconfig.getCamVideoPath(ctx, "C10001", "Front door") + "v" + i + ".mp4", new byte[16]);
		}
	}

	private static void write(String path, String picture) throws Exception {
		// The sample pictures come from the test resources. A missing resource leaves in null, and
		// readAllBytes then fails.
		try (InputStream in = AlbumTest.class.getResourceAsStream("/standin/pictures/" + picture)) {
			assertTrue(FileHelper.writeFile(path, in.readAllBytes()));
		}
	}

	private static GridView grid(Activity a) {
		GridView g = a.findViewById(R.id.gv_snapPicture_main);
		// A level whose layout has no gv_snapPicture_main falls back to picture_grid.
		return g != null ? g : (GridView) a.findViewById(R.id.picture_grid);
	}

	private static List<String> names(Activity a) {
		GridView g = grid(a);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < g.getChildCount(); i++) {
			names.addAll(Host.visibleTexts(g.getChildAt(i)));
		}
		return names;
	}

	private static View cell(Activity a, String name) {
		GridView g = grid(a);
		// Only the children currently laid out are searched, so a name scrolled off the grid
		// counts as missing.
		for (int i = 0; i < g.getChildCount(); i++) {
			if (Host.visibleTexts(g.getChildAt(i)).contains(name)) {
				return g.getChildAt(i);
			}
		}
		throw new AssertionError(name + " not in " + names(a));
	}

	private static void tap(Host host, Activity a, String name) {
		GridView g = grid(a);
		View v = cell(a, name);
		// The position also serves as the item id passed to the listener.
		int p = g.getPositionForView(v);
		g.performItemClick(v, p, p);
		host.pump();
	}

	private static void press(Host host, Activity a, String name) {
		GridView g = grid(a);
		View v = cell(a, name);
		int p = g.getPositionForView(v);
		// Calls the long-click listener directly and asserts that it consumed the press.
		assertTrue(g.getOnItemLongClickListener().onItemLongClick(g, v, p, p));
		host.pump();
	}

	private static void answer(Host host, String message, int button) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(message, shadowOf(d).getMessage().toString());
		d.getButton(button).performClick();
		host.pump();
	}

	/**
	 * Walks Front door, then Capture, then the first third-level entry. It waits until the file
	 * grid holds every entry of the capture folder, then lets 100 ms more pass for loading to
	 * settle.
	 */
	private Activity pictures(Host host) {
		Activity one = host.top(SnapPicOnedirActivity.class);
		tap(host, one, "Front door");
		tap(host, host.top(SnapPicTwodirActivity.class), "Capture");
		Activity three = host.top(SnapPicThreedirActivity.class);
		tap(host, three, names(three).get(0));
		Activity four = host.top(SnapPicFourdirActivity.class);
		// Counted from the folder itself, so the videos added in setup are included.
		int files = new File(capture).list().length;
		host.waitFor("the pictures", () -> grid(four).getCount() == files);
		host.run(100);
		return four;
	}

	private static String pathOf(Activity four, String name) {
		// The cell's adapter item is a LoadImage, whose file name is the full path the viewer
		// receives.
		return ((SnapPicFourdirActivity.LoadImage) grid(four).getItemAtPosition(grid(four).getPositionForView(cell(four, name)))).getFileName();
	}

	@Test
	public void walksCameraKindDateToPicturesThatOpenInTheViewerOrPlayer() {
		Host host = Host.launch(SnapPicOnedirActivity.class);
		assertEquals(Arrays.asList("Front door", "Garage"), names(host.top()));
		tap(host, host.top(), "Front door");
		assertEquals(Arrays.asList("Capture", "Notify", "cameraPicture"), names(host.top(SnapPicTwodirActivity.class)));
		tap(host, host.top(), "Notify");
		assertEquals(Arrays.asList("2026-12-15"), names(host.top(SnapPicThreedirActivity.class)));
		// Backs out of the date and kind levels to the camera list before walking to the files.
		host.top().finish();
		host.pump();
		host.top(SnapPicTwodirActivity.class).finish();
		host.pump();
		Activity four = pictures(host);
		for (String pic : new String[] { "s1.jpg", "s2.jpg" }) {
			String path = pathOf(four, pic);
			tap(host, four, pic);
			TouchImageActivity viewer = host.top(TouchImageActivity.class);
			ArrayList<String> shown = viewer.getIntent().getStringArrayListExtra("imagePaths");
			// The viewer gets both pictures of the folder, in any order, and no video. The pager's
			// current item must be the tapped picture.
			assertEquals(Arrays.asList(capture + "s1.jpg", capture + "s2.jpg"), shown.stream().sorted().toList());
			assertEquals(path, shown.get(((ViewPager) viewer.findViewById(R.id.viewPager)).getCurrentItem()));
			viewer.finish();
			host.pump();
		}
		tap(host, four, "v1.mp4");
		Intent play = host.external.get(host.external.size() - 1);
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("video/*", play.getType());
		assertEquals(capture + "v1.mp4", play.getData().getPath());
		host.close();
	}

	@Test
	public void longPressDeletesAFolderOnlyWhenConfirmed() {
		Host host = Host.launch(SnapPicOnedirActivity.class);
		tap(host, host.top(), "Front door");
		Activity two = host.top(SnapPicTwodirActivity.class);
		String notify = Sysconfig.getCamPath(ctx) + "Front door/Notify";
		press(host, two, "Notify");
		// The negative button keeps the folder, and all three kinds stay listed.
		answer(host, ctx.getString(R.string.delete_dialog), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(new File(notify).isDirectory());
		assertEquals(3, grid(two).getCount());
		press(host, two, "Notify");
		answer(host, ctx.getString(R.string.delete_dialog), DialogInterface.BUTTON_POSITIVE);
		// 100 ms pass before the disk, the toast and the grid are checked after the delete.
		host.run(100);
		assertFalse(new File(notify).exists());
		assertEquals(ctx.getString(R.string.delete_success), ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("Capture", "cameraPicture"), names(two));
		host.close();
	}

	@Test
	public void selectModeDeletesTheSelectedFilesOnly() {
		Host host = Host.launch(SnapPicOnedirActivity.class);
		Activity four = pictures(host);
		View delete = four.findViewById(R.id.pic_delete);
		assertEquals(View.GONE, delete.getVisibility());
		press(host, four, "s1.jpg");
		assertEquals(View.VISIBLE, delete.getVisibility());
		assertEquals(View.VISIBLE, cell(four, "s1.jpg").findViewById(R.id.scan_select).getVisibility());
		// In select mode taps toggle the selection: s2 on, v1.mp4 on, s2 off again. So s1 and
		// v1.mp4 are deleted, and no viewer opens.
		tap(host, four, "s2.jpg");
		tap(host, four, "v1.mp4");
		tap(host, four, "s2.jpg");
		assertEquals(View.GONE, cell(four, "s2.jpg").findViewById(R.id.scan_select).getVisibility());
		assertTrue(host.top() == four);
		int before = grid(four).getCount();
		delete.performClick();
		host.run(100);
		assertFalse(new File(capture + "s1.jpg").exists());
		assertFalse(new File(capture + "v1.mp4").exists());
		assertTrue(new File(capture + "s2.jpg").exists());
		assertEquals(before - 2, grid(four).getCount());
		assertFalse(names(four).contains("s1.jpg"));
		// back leaves select mode only; then a tap opens the picture that is now in that cell
		Steps.click(four, R.id.title_btn_left);
		host.pump();
		assertEquals(View.GONE, delete.getVisibility());
		// The path is read before tapping, because the deletion shifted which file each cell
		// holds.
		String path = pathOf(four, "s2.jpg");
		tap(host, four, "s2.jpg");
		TouchImageActivity viewer = host.top(TouchImageActivity.class);
		assertEquals(path, viewer.getIntent().getStringArrayListExtra("imagePaths").get(((ViewPager) viewer.findViewById(R.id.viewPager)).getCurrentItem()));
		host.close();
	}

	@Test
	public void anEmptyLevelSaysSoAndCloses() {
		Host host = Host.launch(SnapPicOnedirActivity.class);
		tap(host, host.top(), "Garage");
		// the camera pictures have no date folders below them
		tap(host, host.top(SnapPicTwodirActivity.class), "cameraPicture");
		// The empty level opens, then shows its dialog, and OK returns to the kinds.
		host.top(SnapPicThreedirActivity.class);
		answer(host, ctx.getString(R.string.no_snap_a_photo), DialogInterface.BUTTON_POSITIVE);
		host.top(SnapPicTwodirActivity.class);
		host.close();
		// bob has no camera folders, so the dialog comes at the first level and OK ends the only
		// activity.
		new UserPreference(ctx).putString("userName", "bob");
		host = Host.launch(SnapPicOnedirActivity.class);
		answer(host, ctx.getString(R.string.no_snap_a_photo), DialogInterface.BUTTON_POSITIVE);
		assertTrue(host.activities().isEmpty());
		host.close();
	}
}
