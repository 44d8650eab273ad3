package com.bridevio.nativeenglish;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridevio.nativeenglish.businessLayer.VipPodcastBL;
import com.bridevio.nativeenglish.objects.VipPodcastDataObjects;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** VIP lessons: the bundled samples, and the member's list with download, play and delete. */
public class VipLessonsTest extends AppTest {

	/** DashBoard -> the VIP tile, once its list is filled. */
	static ActivityController<VipEnglishLesson> open(DashBoard dash) throws Exception {
		dash.imgvwVipLessons.performClick();
		ActivityController<VipEnglishLesson> vip = Ui.open(dash, VipEnglishLesson.class);
		Ui.waitUntil(() -> vip.get().prgrssDialogVip == null || !vip.get().prgrssDialogVip.isShowing());
		return vip;
	}

	static VipEnglishLesson.ViewHolder row(VipEnglishLesson vip, int position) {
		return (VipEnglishLesson.ViewHolder) Ui.row(vip.lvVipPodcast, position).getTag();
	}

	/** Downloads the lesson at that row, until the list is told that it is done. */
	static VipEnglishLesson.ViewHolder download(VipEnglishLesson vip, int position) throws Exception {
		BooleanSupplier done = Ui.told(vip.vipPodAdapter, () -> vip.vecVipPod.get(position).isVipDownloaded);
		row(vip, position).imgvwDownloadVipPodcast.performClick();
		assertEquals(View.VISIBLE, vip.pbDownloading.getVisibility());
		Ui.waitUntil(done);
		return row(vip, position);
	}

	static File file(String path) {
		return new File(Environment.getExternalStorageDirectory(), path);
	}

	static byte[] served(String name) throws Exception {
		return Files.readAllBytes(Paths.get("stubs/server/data/media/vip", name));
	}

	@Test
	public void signedOutTheSamplesPlayWithTheirEpubText() throws Exception {
		VipEnglishLesson vip = open((DashBoard) StartTest.launch()).get();
		assertEquals(View.VISIBLE, vip.llBuyMemberShip.getVisibility());
		assertTrue(file("china232/vipepub/VIP2-chiropractor_-_Unknown.epub").exists());
		View sample = Ui.row(vip.lvVipPodcast, 1);
		assertEquals("002 chiropractor", ((TextView) sample.findViewById(R.id.tvTitleVip)).getText().toString());
		assertEquals(R.drawable.chirop, shadowOf(((ImageView) sample.findViewById(R.id.ivVipPodcastThumb)).getDrawable()).getCreatedFromResId());
		assertEquals("001 alimony", ((TextView) Ui.row(vip.lvVipPodcast, 0).findViewById(R.id.tvTitleVip)).getText().toString());
		assertEquals(View.GONE, sample.findViewById(R.id.ivVipDelete).getVisibility());

		// the play button's id is its row's position
		((ViewGroup) sample.findViewById(R.id.imgvwDownloadVipPodcast).getParent()).findViewById(1).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(shadowOf(vip.webviewAudioContent).getLastLoadDataWithBaseURL().data.contains("A chiropractor treats pain"));
		assertTrue(vip.mediaPlayer.isPlaying());
	}

	@Test
	public void aSampleWhoseEpubIsMissingPlaysWithoutText() throws Exception {
		VipEnglishLesson vip = open((DashBoard) StartTest.launch()).get();
		assertTrue(file("china232/vipepub/VIP2-chiropractor_-_Unknown.epub").delete());
		View sample = Ui.row(vip.lvVipPodcast, 1);
		((ViewGroup) sample.findViewById(R.id.imgvwDownloadVipPodcast).getParent()).findViewById(1).performClick();
		assertEquals(null, shadowOf(vip.webviewAudioContent).getLastLoadDataWithBaseURL().data);
		assertTrue(vip.mediaPlayer.isPlaying());
	}

	@Test
	public void signedInTheVipFeedIsListedWithThumbnails() throws Exception {
		ActivityController<VipEnglishLesson> controller = open(SignInTest.signedIn(false));
		VipEnglishLesson vip = controller.get();
		assertEquals(View.GONE, vip.llBuyMemberShip.getVisibility());
		assertEquals("201 | Alimony", row(vip, 0).tvTitle.getText().toString());
		assertEquals("202 | Chiropractor", row(vip, 1).tvTitle.getText().toString());
		assertEquals(2, new VipPodcastBL().selectVipPodcastData(RuntimeEnvironment.getApplication()).size());
		Ui.waitUntil(() -> row(vip, 0).ivThumb.getDrawable() != null && row(vip, 1).ivThumb.getDrawable() != null);

		File cache = new File(vip.getCacheDir(), "images");
		assertEquals(2, cache.list().length);
		controller.pause().stop().destroy();
		assertEquals(0, cache.list().length);
	}

	@Test
	public void downloadSavesAudioAndEpubAndPlayShowsTheEpubText() throws Exception {
		VipEnglishLesson vip = open(SignInTest.signedIn(false)).get();
		VipEnglishLesson.ViewHolder done = download(vip, 0);
		File audio = file("china232/viplessons/Alimony.mp3"), epub = file("china232/vipepub/Alimony.epub");
		assertArrayEquals(served("alimony.mp3"), Files.readAllBytes(audio.toPath()));
		assertArrayEquals(served("alimony.epub"), Files.readAllBytes(epub.toPath()));
		assertEquals(View.VISIBLE, done.ivPlay.getVisibility());
		assertEquals(View.VISIBLE, done.imgvwVipDelete.getVisibility());
		VipPodcastDataObjects stored = new VipPodcastBL().selectVipPodcastData(RuntimeEnvironment.getApplication()).get(0);
		assertEquals(1, stored.isVipDownloaded);
		assertEquals(audio.getPath(), stored.strVipFileName);
		assertEquals(epub.getPath(), stored.strVipEpubFileName);

		done.ivPlay.performClick();
		assertTrue(shadowOf(vip.webviewAudioContent).getLastLoadDataWithBaseURL().data.contains("the court ordered him to pay alimony"));
		assertEquals(DataSource.toDataSource(audio.getPath()), shadowOf(vip.mediaPlayer).getDataSource());
		assertTrue(vip.mediaPlayer.isPlaying());
	}

	@Test
	public void failedDownloadIsNotMarkedDownloaded() throws Exception {
		VipEnglishLesson vip = open(SignInTest.signedIn(false)).get();
		Ui.serverDown(() -> {
			row(vip, 0).imgvwDownloadVipPodcast.performClick();
			Ui.waitUntil(() -> !vip.vecVipPod.get(0).isVipDownloading);
		});
		assertEquals(0, vip.vecVipPod.get(0).isVipDownloaded);
		assertEquals(View.VISIBLE, row(vip, 0).imgvwDownloadVipPodcast.getVisibility());
		assertEquals(0, new VipPodcastBL().selectVipPodcastData(RuntimeEnvironment.getApplication()).get(0).isVipDownloaded);
	}

	@Test
	public void playWhoseAudioIsGoneSaysSo() throws Exception {
		VipEnglishLesson vip = open(SignInTest.signedIn(false)).get();
		VipEnglishLesson.ViewHolder done = download(vip, 0);
		assertTrue(file("china232/viplessons/Alimony.mp3").delete());
		ShadowMediaPlayer.setMediaInfoProvider(ds -> null); // as on a device: no file, nothing to play
		done.ivPlay.performClick();
		Ui.alert("File not found");
		assertEquals(null, vip.mediaPlayer);
	}

	@Test
	public void deleteRemovesBothFilesAndResetsTheRow() throws Exception {
		VipEnglishLesson vip = open(SignInTest.signedIn(false)).get();
		download(vip, 1).imgvwVipDelete.performClick();
		Ui.press(Ui.alert("Are You Sure?"), AlertDialog.BUTTON_NEGATIVE); // Yes
		assertFalse(file("china232/viplessons/Chiropractor.mp3").exists());
		assertFalse(file("china232/vipepub/Chiropractor.epub").exists());
		assertEquals(View.VISIBLE, row(vip, 1).imgvwDownloadVipPodcast.getVisibility());
		VipPodcastDataObjects stored = new VipPodcastBL().selectVipPodcastData(RuntimeEnvironment.getApplication()).get(1);
		assertEquals("202", stored.strVipPodcastID);
		assertEquals(0, stored.isVipDownloaded);
		assertEquals("", stored.strVipFileName);
		assertNotNull(stored.strImageLink);
	}
}
