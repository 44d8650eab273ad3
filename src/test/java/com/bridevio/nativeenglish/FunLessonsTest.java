/*
 * Drives the Fun lessons screen from DashBoard as a person does, and checks what it lists, stores,
 * plays and deletes against the lesson server that AppTest starts. The helpers open the screen and
 * wait for its progress dialog to close, read rows after laying out the list, and start a download
 * and wait until the adapter reports it finished. Some tests call the business-layer classes and
 * FunVipLessonParser directly, to check the three lesson tables without the screen. Title order in
 * the list reflects what the database held before the feed was read.
 */
package com.bridevio.nativeenglish;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.bridevio.nativeenglish.businessLayer.FreePodcastBL;
import com.bridevio.nativeenglish.businessLayer.FunVipLessonBL;
import com.bridevio.nativeenglish.businessLayer.VipPodcastBL;
import com.bridevio.nativeenglish.common.Posturl;
import com.bridevio.nativeenglish.objects.FreePodcastDataObjects;
import com.bridevio.nativeenglish.parsers.FunVipLessonParser;
import com.bridevio.nativeenglish.utils.JSONfunctions;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.util.DataSource;

/** Fun English lessons: list, download, play and delete, against the stand-in lesson server. */
public class FunLessonsTest extends AppTest {

	/** DashBoard -> the Fun tile, once its list is filled. */
	static FunEnglishLessons open(DashBoard dash) throws Exception {
		dash.imgvwFunLessons.performClick();
		FunEnglishLessons fun = Ui.follow(dash, FunEnglishLessons.class);
		// The list is filled only when the progress dialog closes, so titles read before this
		// point could be missing.
		Ui.waitUntil(() -> !fun.prgrssDialogFun.isShowing());
		return fun;
	}

	static FunEnglishLessons.ViewHolder row(FunEnglishLessons fun, int position) {
		// Ui.row lays the list out first, because an unlaid ListView has no child rows. The cast
		// relies on the adapter keeping its ViewHolder as each row's tag.
		return (FunEnglishLessons.ViewHolder) Ui.row(fun.lvFreePodcast, position).getTag();
	}

	static String titles(FunEnglishLessons fun) {
		String titles = "";
		// Joins each title with a trailing ';'. For example, two rows give "001 | Greetings;002 |
		// Weather;", and an empty list gives "".
		for (int i = 0; i < fun.lvFreePodcast.getCount(); i++) titles += row(fun, i).tvTextTitle.getText() + ";";
		return titles;
	}

	/** Downloads the lesson at that row; the row shows its progress until the list is told that it is done. */
	static FunEnglishLessons.ViewHolder download(FunEnglishLessons fun, int position) throws Exception {
		// The observer is registered before the click, so a change reported during the download
		// can't be missed. It reads isDownloaded at every change, and done turns true once a
		// change leaves it at 1.
		BooleanSupplier done = Ui.told(fun.freePodAdapter, () -> fun.vecFreePod.get(position).isDownloaded);
		row(fun, position).imgbtnDownloadPodcastChild.performClick();
		// These are checked right after the click, before background work runs: the screen shows
		// progress and hides its own download button.
		assertEquals(View.VISIBLE, fun.pbDownloading.getVisibility());
		assertEquals(View.VISIBLE, fun.tvProgress.getVisibility());
		assertEquals(View.GONE, fun.imgbtnDownloadPodcast.getVisibility());
		Ui.waitUntil(done);
		return row(fun, position);
	}

	static File weather() {
		// This is where the app is expected to save the second free lesson.
		return new File(Environment.getExternalStorageDirectory(), "china232/Weather.mp3");
	}

	@Test
	public void signedOutTheFreeFeedIsStoredAndListed() throws Exception {
		FunEnglishLessons fun = open((DashBoard) StartTest.launch());
		assertEquals("001 | Greetings;002 | Weather;", titles(fun));
		assertEquals(2, new FreePodcastBL().selectFreePodcastData(RuntimeEnvironment.getApplication(), 0).size());
	}

	@Test
	public void aNewEpisodeIsStoredThoughTheCountsAreEqual() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		// Pre-stores two rows, one of them absent from the feed, so the stored count equals the
		// feed's count of two. The app must still add 002, and the list shows it after the stored
		// rows.
		new FreePodcastBL().insertInToFreePodcast(c, "001", "001 | Greetings", "stored", "stored", 0, 0);
		new FreePodcastBL().insertInToFreePodcast(c, "000", "000 | Old", "stored", "stored", 0, 0);
		assertEquals("001 | Greetings;000 | Old;002 | Weather;", titles(open((DashBoard) StartTest.launch())));
	}

	@Test
	public void withoutNetworkTheListComesFromTheDatabase() throws Exception {
		open((DashBoard) StartTest.launch());
		// The first open fills the database. With the network gone, the second open must list the
		// same titles from it.
		Ui.noNetwork();
		assertEquals("001 | Greetings;002 | Weather;", titles(open((DashBoard) StartTest.launch())));
	}

	@Test
	public void signedInTheFunVipFeedIsStoredAndListed() throws Exception {
		// Once signed in, the screen lists the Fun VIP feed instead of the free one, and stores it
		// in its own table.
		FunEnglishLessons fun = open(SignInTest.signedIn(false));
		assertEquals("101 | Idioms;102 | Phrasal Verbs;", titles(fun));
		assertEquals(2, new FunVipLessonBL().selectFunVipPodcastData(RuntimeEnvironment.getApplication()).size());
	}

	@Test
	public void downloadSavesTheFileAndMarksTheRow() throws Exception {
		FunEnglishLessons fun = open((DashBoard) StartTest.launch());
		FunEnglishLessons.ViewHolder done = download(fun, 1);
		// The saved file must match the server's file for that lesson byte for byte.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/media/free/weather.mp3")), Files.readAllBytes(weather().toPath()));
		assertEquals(View.VISIBLE, done.imgbtnPlayPodcastChild.getVisibility());
		assertEquals(View.VISIBLE, done.img_Delete.getVisibility());
		assertEquals(View.GONE, done.pbDownloadingChild.getVisibility());

		FunEnglishLessons again = open((DashBoard) StartTest.launch());
		// After a relaunch the downloaded lesson comes first and carries its file path, so its row
		// offers Play.
		assertEquals("002 | Weather;001 | Greetings;", titles(again));
		assertEquals(weather().getPath(), again.vecFreePod.get(0).strFileName);
		assertEquals(View.VISIBLE, row(again, 0).imgbtnPlayPodcastChild.getVisibility());
	}

	@Test
	public void failedDownloadIsNotMarkedDownloaded() throws Exception {
		FunEnglishLessons fun = open((DashBoard) StartTest.launch());
		// The unreachable server makes the download fail. Waiting for isDownloading to go false
		// lets the app finish its failure path before the checks run.
		Ui.serverDown(() -> {
			row(fun, 1).imgbtnDownloadPodcastChild.performClick();
			Ui.waitUntil(() -> !fun.vecFreePod.get(1).isDownloading);
		});
		assertEquals(0, fun.vecFreePod.get(1).isDownloaded);
		assertEquals(View.VISIBLE, row(fun, 1).imgbtnDownloadPodcastChild.getVisibility());
		// The row is checked twice: its in-memory object, and the row stored in the table.
		assertEquals(0, new FreePodcastBL().selectFreePodcastData(RuntimeEnvironment.getApplication(), 0).get(1).isDownloaded);
	}

	@Test
	public void playShowsTheTextAndPlaysTheFile() throws Exception {
		FunEnglishLessons fun = open((DashBoard) StartTest.launch());
		// The file must be downloaded first, since Play needs it. AppTest makes the player report
		// 5000 ms for any file, and that value sets the seek bar's maximum.
		download(fun, 1).imgbtnPlayPodcastChild.performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(shadowOf(fun.webviewAudioContent).getLastLoadDataWithBaseURL().data.contains("It is sunny and warm."));
		assertEquals(DataSource.toDataSource(weather().getPath()), shadowOf(fun.mediaPlayer).getDataSource());
		assertTrue(fun.mediaPlayer.isPlaying());
		assertEquals(5000, fun.sbPosition.getMax());

		// Advancing the main looper by 2.1 s lets the timer's posted updates run. The timer then
		// reads "0:2" at two seconds, with no zero padding.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		Ui.waitUntil(() -> "0:2".equals(fun.tvTimerAudio.getText().toString()) && fun.sbPosition.getProgress() >= 2000);

		fun.imgbtnpause.performClick();
		assertFalse(fun.mediaPlayer.isPlaying());
		fun.imgbtnplay.performClick();
		assertTrue(fun.mediaPlayer.isPlaying());
	}

	@Test
	public void deleteAsksThenRemovesTheFileAndResetsTheRow() throws Exception {
		FunEnglishLessons fun = open((DashBoard) StartTest.launch());
		download(fun, 1).img_Delete.performClick();
		// This first press must leave the file and the downloaded mark as they were. Only the
		// second press removes them.
		Ui.press(Ui.alert("Are You Sure?"), AlertDialog.BUTTON_POSITIVE); // No
		assertTrue(weather().exists());
		assertEquals(1, fun.vecFreePod.get(1).isDownloaded);

		row(fun, 1).img_Delete.performClick();
		Ui.press(Ui.alert("Are You Sure?"), AlertDialog.BUTTON_NEGATIVE); // Yes
		assertFalse(weather().exists());
		assertEquals(View.VISIBLE, row(fun, 1).imgbtnDownloadPodcastChild.getVisibility());
		// The stored row is reset as well: flag 0, an empty file path, and its lesson id kept.
		FreePodcastDataObjects stored = new FreePodcastBL().selectFreePodcastData(RuntimeEnvironment.getApplication(), 0).get(1);
		assertEquals("002", stored.strFreePodcastID);
		assertEquals(0, stored.isDownloaded);
		assertEquals("", stored.strFileName);
	}

	@Test
	public void funVipLessonParserAddsOnlyTheLessonsNotStoredYet() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		// Logs in through the same POST as the app to get a live session. The parser's request
		// then carries that session in its session field.
		String session = JSONfunctions.getJSONfromResponseWithoutName(Posturl.postData("http://www.languageapp.example/checkememberlogin.php",
				Arrays.<NameValuePair>asList(new BasicNameValuePair("uname", "anna"), new BasicNameValuePair("pass", "english1"))))
				.getJSONObject(0).getString("Session");
		FunVipLessonBL bl = new FunVipLessonBL();
		bl.insertInToFunVipPodcast(c, "101", "101 | Idioms", "stored", "stored", 0);
		// With two rows stored, the count matches the feed's. The parser must still add 102 and
		// leave the stored 101 as it was (its strUrl stays "stored"), which gives three rows.
		bl.insertInToFunVipPodcast(c, "100", "100 | Old", "stored", "stored", 0); // as many as the feed has
		// The constructor alone fetches the feed and stores it; no other call follows.
		new FunVipLessonParser(c, "http://www.lessons.example/vipfunenglishlessons.php", 1,
				Arrays.<NameValuePair>asList(new BasicNameValuePair("uname", "anna"), new BasicNameValuePair("session", session)));
		Vector<FreePodcastDataObjects> rows = bl.selectFunVipPodcastData(c);
		assertEquals(3, rows.size());
		assertEquals("stored", rows.get(0).strUrl);
		assertEquals("102 | Phrasal Verbs", rows.get(2).strTitle);
		// The stored text is compared after trim, so whitespace around it does not count.
		assertEquals("To give up is to stop trying.", rows.get(2).strContent.trim());
	}

	@Test
	public void deleteFromMethodsDeleteLessonRowsByRowIdOrLessonId() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		for (String id : new String[] { "001", "002", "003" }) {
			new FreePodcastBL().insertInToFreePodcast(c, id, id, "", "", 0, 0);
			new FunVipLessonBL().insertInToFunVipPodcast(c, id, id, "", "", 0);
			new VipPodcastBL().insertInToVipPodcast(c, id, id, "", "", "", 0, "");
		}
		// The second argument picks the key. 0 deletes by row _id and 1 by lesson id, so (1, 0)
		// removes the first row and (2, 1) removes lesson 002. That leaves only 003 in the free
		// table; likewise 002 in the Fun VIP table and 001 in the VIP table.
		new FreePodcastBL().deleteFromFreePodcast(c, 1, 0);
		new FreePodcastBL().deleteFromFreePodcast(c, 2, 1);
		new FunVipLessonBL().deleteFromFunVipPodcast(c, 3, 0);
		new FunVipLessonBL().deleteFromFunVipPodcast(c, 1, 1);
		new VipPodcastBL().deleteFromVipPodcast(c, 2, 0);
		new VipPodcastBL().deleteFromVipPodcast(c, 3, 1);
		new VipPodcastBL().deleteFromVipPodcast(c, 1, 2);
		assertEquals("003", new FreePodcastBL().selectFreePodcastData(c, 0).get(0).strFreePodcastID);
		assertEquals(1, new FreePodcastBL().selectFreePodcastData(c, 0).size());
		assertEquals("002", new FunVipLessonBL().selectFunVipPodcastData(c).get(0).strFreePodcastID);
		assertEquals(1, new FunVipLessonBL().selectFunVipPodcastData(c).size());
		assertEquals(1, new VipPodcastBL().selectVipPodcastData(c).size()); // type 2 deletes nothing
		assertEquals("001", new VipPodcastBL().selectVipPodcastData(c).get(0).strVipPodcastID);
	}
}
