/*
 * Checks the recordings list as a user sees it. setUp writes three small files one minute apart,
 * gives only the first a duration, and opens the main screen, whose list loads them. The helpers
 * find cards by adapter position, open the long-press menu to pick an item, and press a dialog's
 * positive button. Each helper is followed by settle(), so that posted work and animations finish
 * before the assertions run.
 */
package com.albenia.soundrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.albenia.soundrecorder.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordingsListTest {

    /**
     * A fixed modification time in milliseconds; the files' times step up from it, so their order
     * is known.
     */
    private static final long MAY_2026 = 1780000000000L;

    private MainActivity activity;
    private RecyclerView list;
    private File first;
    private File second;
    private File third;

    @Before
    public void setUp() throws Exception {
        first = MainScreen.recording("a.mp4", MAY_2026);
        second = MainScreen.recording("b.mp4", MAY_2026 + 60000);
        third = MainScreen.recording("c.mp4", MAY_2026 + 120000);
        ShadowMediaMetadataRetriever.addMetadata(first.getAbsolutePath(),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "65432");
        activity = MainScreen.open().get();
        list = activity.findViewById(R.id.recycler_files);
    }

    /** Runs what the taps posted and lets the list's change animations finish. */
    private static void settle() {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private View card(int position) {
        // Positions are adapter positions, not screen order: position 2 is drawn on top.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String cardText(int position, int id) {
        return ((TextView) card(position).findViewById(id)).getText().toString();
    }

    private boolean expanded(int position) {
        // The play button shows only on an expanded card, so its visibility stands for the card's
        // state.
        return card(position).findViewById(R.id.play_btn).getVisibility() == View.VISIBLE;
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Item 0 of the long-press menu is rename, 1 is delete and 2 is share, as the tests below use
     * them.
     */
    private void choose(int position, int item) {
        card(position).findViewById(R.id.lr_card_root).performLongClick();
        dialog().getListView().performItemClick(null, item, item);
        settle();
    }

    private void confirm() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void listsTheFilesNewestOnTopAndExpandsOneCardAtATime() throws Exception {
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("a.mp4", cardText(0, R.id.file_name_text));
        assertEquals("01:05", cardText(0, R.id.file_length_text));
        assertTrue(cardText(0, R.id.file_date_added_text).contains("2026"));
        assertEquals("c.mp4", cardText(2, R.id.file_name_text));
        // The last adapter position is drawn above the first, so the newest file sits on top; that
        // card carries the primary colour, while card 0 has the card colour.
        assertTrue(card(2).getTop() < card(0).getTop());
        int primary = activity.getResources().getColor(R.color.colorPrimary);
        assertEquals(primary, ((ColorDrawable) card(2).getBackground()).getColor());
        assertEquals(activity.getResources().getColor(R.color.colorCard),
                ((ColorDrawable) card(0).getBackground()).getColor());

        card(0).performClick();
        settle();
        assertTrue(expanded(0));
        // Opening card 1 closes card 0, and a second tap on card 1 closes it.
        card(1).performClick();
        settle();
        assertFalse(expanded(0));
        assertTrue(expanded(1));
        card(1).performClick();
        settle();
        assertFalse(expanded(1));

        MainScreen.recording("d.mp4", MAY_2026 + 180000);
        activity.findViewById(R.id.refresh).performClick();
        settle();
        assertEquals(4, list.getAdapter().getItemCount());
        // The new newest file takes the last position, so it shows on top after the refresh.
        assertEquals("d.mp4", cardText(3, R.id.file_name_text));
    }

    @Test
    public void aCardTappedWhileTheListReloadsStillOpens() {
        assertTrue(third.delete());
        // The reload's result is still waiting on the looper when the card is tapped, so the tap
        // reaches the card of a file already deleted; after settling, the list must hold two.
        activity.findViewById(R.id.refresh).performClick();
        card(2).performClick();
        settle();
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void whileRecordingATapOnlyToasts() {
        // isRunning is static, so it is reset in finally to keep it from leaking into later tests.
        RecordingService.isRunning = true;
        try {
            card(0).performClick();
            settle();
            assertEquals(activity.getString(R.string.record_no_click), ShadowToast.getTextOfLatestToast());
            assertFalse(expanded(0));
        } finally {
            RecordingService.isRunning = false;
        }
    }

    @Test
    public void playOpensThePlayerWhichPausesResumesAndReleases() {
        // Without media info for its path, the shadow player cannot prepare the file; 65432 ms
        // again gives 01:05.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(first.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(65432, 0));
        ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        // The create listener captures the shadow of the player the dialog makes, since the
        // fragment keeps that player private.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = shadow);
        card(0).performClick();
        settle();
        card(0).findViewById(R.id.play_btn).performClick();
        settle();

        android.app.Dialog playback = ShadowDialog.getLatestDialog();
        assertEquals("a.mp4", ((TextView) playback.findViewById(R.id.playback_name)).getText().toString());
        assertEquals("01:05", ((TextView) playback.findViewById(R.id.playback_length)).getText().toString());
        assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
        View button = playback.findViewById(R.id.playback_button);
        button.performClick();
        assertEquals(ShadowMediaPlayer.State.PAUSED, player[0].getState());
        button.performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
        playback.dismiss();
        settle();
        // END is the state after release(), which the dialog's dismissal triggers.
        assertEquals(ShadowMediaPlayer.State.END, player[0].getState());
    }

    @Test
    public void renameGivesTheFileTheNewName() {
        choose(0, 0);
        EditText name = dialog().findViewById(R.id.new_name);
        // The field offers the name without its extension, and the extension is kept on rename.
        assertEquals("a", name.getText().toString());
        name.setText("interview");
        confirm();
        assertFalse(first.exists());
        assertTrue(new File(first.getParentFile(), "interview.mp4").exists());
        assertEquals("interview.mp4", cardText(0, R.id.file_name_text));
    }

    @Test
    public void renameRefusesAnEmptyOrTakenName() {
        // Blank input counts as empty; the second try picks the name of an existing file, and
        // neither file may change.
        choose(0, 0);
        ((EditText) dialog().findViewById(R.id.new_name)).setText("  ");
        confirm();
        assertEquals("File name can't be empty!", ShadowToast.getTextOfLatestToast());

        choose(0, 0);
        ((EditText) dialog().findViewById(R.id.new_name)).setText("b");
        confirm();
        assertEquals("b.mp4 already exists", ShadowToast.getTextOfLatestToast());
        assertTrue(first.exists());
        assertTrue(second.exists());
    }

    @Test
    public void deleteRemovesTheFileAndItsCard() {
        // Deleting position 1 shifts c.mp4 down to position 1.
        choose(1, 1);
        confirm();
        assertFalse(second.exists());
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("c.mp4", cardText(1, R.id.file_name_text));
        assertEquals(activity.getString(R.string.file_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deletingAFileThatIsGoneFromTheCardToastsAnError() {
        card(2).performClick();
        settle();
        // The file vanishes after its card is open, so the delete fails: an error toast appears
        // and all three cards stay.
        assertTrue(third.delete());
        card(2).findViewById(R.id.delete_btn).performClick();
        confirm();
        assertEquals("Could not delete " + third.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
        assertEquals(3, list.getAdapter().getItemCount());
    }

    @Test
    public void shareOffersTheFileAsAudio() {
        choose(2, 2);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent, which carries the file as a file Uri with an
        // audio type.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/mp4", send.getType());
        assertEquals(Uri.fromFile(third), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
