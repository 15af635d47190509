/*
 * Runs the payments screen and the statement viewer against the backend test server. openPayments
 * logs in and waits for rows or the error view, pickDate sets the first-date filter through the
 * date dialog, and statement asks for the statement and builds the viewer the payments screen
 * starts. The tests check the default range and a wider one, and that the stored statement is
 * encrypted on disk while a plain copy exists only while the viewer is showing. They also check
 * downloading, and that a broken or failed answer is reported without leaving the payments screen.
 * statementAnswered briefly swaps the backend for a one-answer HTTP server on the same port.
 */
package com.soldara.ifapmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ifap.mobile.R;
import com.soldara.ifapmobile.activities.PDFViewerActivity;
import com.soldara.ifapmobile.activities.PaymentsActivity;
import com.soldara.ifapmobile.util.AppUtils;
import com.soldara.ifapmobile.util.FileCrypto;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

import backend.IfapBackend;

/** Payments of the backend stand-in: ana has a credit 26 days ago, a debit 11 days ago and a credit 169 days ago. */
@RunWith(RobolectricTestRunner.class)
public class PaymentsTest extends BackendTest {
    private static File stored() {
        // The statement is kept under this name in the app's files directory.
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "extrato.pdf");
    }

    private static PaymentsActivity openPayments() throws InterruptedException {
        loggedIn();
        PaymentsActivity payments = Robolectric.buildActivity(PaymentsActivity.class).setup().get();
        ListView list = payments.findViewById(R.id.paymentsListView);
        waitFor(() -> list.getChildCount() > 0 || payments.findViewById(R.id.error_view).getVisibility() == View.VISIBLE);
        return payments;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void pickDate(View button, LocalDate day) {
        button.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months start at 0, so the month value is lowered by one.
        picker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void theLastMonthsPaymentsAndOtherDates() throws Exception {
        PaymentsActivity payments = openPayments();
        ListView list = payments.findViewById(R.id.paymentsListView);
        // The default range holds the payments from 26 and 11 days ago; the one from 169 days ago
        // only shows after the start date moves back 200 days.
        assertEquals(2, list.getAdapter().getCount());
        View credit = list.getChildAt(0);
        View debit = list.getChildAt(1);
        // Amounts use a dot for thousands and a comma for decimals.
        assertEquals("1.250,50", text(credit, R.id.titleTextView));
        assertEquals("80,00", text(debit, R.id.titleTextView));
        assertEquals(LocalDate.now().minusDays(11).toString(), text(debit, R.id.dateTextView));
        // The icon is identified by the drawable resource it was created from.
        assertEquals(R.drawable.icon_credito, shadowOf(((ImageView) credit.findViewById(R.id.statusIconImage)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.icon_debito, shadowOf(((ImageView) debit.findViewById(R.id.statusIconImage)).getDrawable()).getCreatedFromResId());

        pickDate(payments.findViewById(R.id.fistDateButton), LocalDate.now().minusDays(200));
        waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(LocalDate.now().minusDays(200).toString(), ((TextView) payments.findViewById(R.id.fistDateButton)).getText().toString());
    }

    /** Asks for the statement and opens the viewer the payments screen starts. */
    private static ActivityController<PDFViewerActivity> statement() throws Exception {
        PaymentsActivity payments = openPayments();
        shadowOf(payments).clickMenuItem(R.id.action_reports);
        // Asking for the statement finishes the payments screen once the viewer is started.
        waitFor(payments::isFinishing);
        Intent viewer = shadowOf(payments).getNextStartedActivity();
        assertEquals(PDFViewerActivity.class.getName(), viewer.getComponent().getClassName());
        return Robolectric.buildActivity(PDFViewerActivity.class, viewer).setup();
    }

    @Test
    public void theStatementIsStoredEncryptedAndItsPageShown() throws Exception {
        // Names in the temporary directory before the test, so files it leaves behind can be told
        // apart from older ones.
        List<String> tempFiles = Arrays.asList(new File(System.getProperty("java.io.tmpdir")).list());
        ActivityController<PDFViewerActivity> viewer = statement();
        byte[] stored = Files.readAllBytes(stored().toPath());
        // The first five bytes on disk are not the "%PDF" header, so the stored file is not the
        // plain PDF.
        assertFalse(new String(stored, 0, 5, StandardCharsets.ISO_8859_1).startsWith("%PDF"));
        String key = AppUtils.Helper.getAppKeyPrefix();
        byte[] plain = FileCrypto.decryptFile(key, stored());
        assertTrue(new String(plain, 0, 5, StandardCharsets.ISO_8859_1).startsWith("%PDF"));
        // Encrypting the same bytes twice with the same key gives different output, so the result
        // is not a fixed function of key and data.
        assertFalse(Arrays.equals(FileCrypto.encryptData(key, plain), FileCrypto.encryptData(key, plain)));

        // The frame's first child holds the pages, and the first page's first child is an
        // ImageView showing its bitmap.
        ViewGroup pages = (ViewGroup) ((ViewGroup) viewer.get().findViewById(R.id.pdf_viewer_frame_layout)).getChildAt(0);
        waitFor(() -> ((ViewGroup) pages.getChildAt(0)).getChildCount() > 0);
        Bitmap page = ((BitmapDrawable) ((ImageView) ((ViewGroup) pages.getChildAt(0)).getChildAt(0)).getDrawable()).getBitmap();
        assertTrue(hasInk(page));

        File plainCopy = new File(new File(viewer.get().getFilesDir(), "Temporary"), "extrato.pdf");
        assertTrue(plainCopy.exists());
        // Pausing the viewer removes the plain copy but keeps the encrypted file.
        viewer.pause();
        assertFalse(plainCopy.exists());
        assertTrue(stored().exists());
        viewer.stop().destroy();
        for (String name : new File(System.getProperty("java.io.tmpdir")).list()) {
            // Any temporary file the test created must not start with "PDF".
            assertTrue(name, tempFiles.contains(name) || !name.startsWith("PDF"));
        }
    }

    @Test
    public void aRecreatedViewerShowsTheStatementAgain() throws Exception {
        ActivityController<PDFViewerActivity> viewer = statement();
        viewer.recreate();
        // After recreation the encrypted file is still there and the viewer has not closed itself.
        assertTrue(stored().exists());
        assertFalse(viewer.get().isFinishing());
    }

    private static boolean hasInk(Bitmap page) {
        // Samples every second pixel in both directions and stops at the first one whose red
        // channel is below 128; an all-white page returns false.
        for (int y = 0; y < page.getHeight(); y += 2) {
            for (int x = 0; x < page.getWidth(); x += 2) {
                if (Color.red(page.getPixel(x, y)) < 128) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void downloadSavesThePdfAndOffersItToOtherApps() throws Exception {
        PDFViewerActivity viewer = statement().get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(viewer).clickMenuItem(R.id.action_download);

        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "extrato.pdf");
        // The download is the plain PDF, written to the public Downloads folder.
        assertTrue(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.ISO_8859_1).startsWith("%PDF-"));
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The chooser wraps a view intent whose content URI comes from the app's file provider.
        assertEquals("content://com.ifap.mobile.provider/external/Download/extrato.pdf", view.getData().toString());

        // Back finishes the viewer and starts the payments screen again.
        viewer.onBackPressed();
        assertTrue(viewer.isFinishing());
        assertEquals(PaymentsActivity.class.getName(), shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aDownloadThatCannotBeSavedIsTold() throws Exception {
        PDFViewerActivity viewer = statement().get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File blocker = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "extrato.pdf");
        // With a folder in place of the file, writing the download fails.
        assertTrue(blocker.mkdirs() && new File(blocker, "other").createNewFile()); // a folder where the file should go
        shadowOf(viewer).clickMenuItem(R.id.action_download);
        idle();
        // The toast uses a custom view whose text sits in the view with id text.
        TextView message = ShadowToast.getLatestToast().getView().findViewById(R.id.text);
        assertEquals(viewer.getString(R.string.pdfViewer_error), message.getText().toString());
    }

    @Test
    public void aRangeWithoutPaymentsShowsTheEmptyText() throws Exception {
        PaymentsActivity payments = openPayments();
        // Starting five days ago leaves no payment in range, since the latest is from 11 days ago.
        pickDate(payments.findViewById(R.id.fistDateButton), LocalDate.now().minusDays(5));
        waitFor(() -> payments.findViewById(R.id.error_view).getVisibility() == View.VISIBLE);
        assertEquals("Sem pagamentos", ((TextView) payments.findViewById(R.id.textView)).getText().toString());
    }

    /** The statement asked for while the server answers with status and body; the toast's text. */
    private String statementAnswered(PaymentsActivity payments, int status, String body) throws Exception {
        // The backend must stop first because the one-answer server binds the same loopback port.
        backend.stop();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), IfapBackend.PORT), 0);
        // Every path gets the same status and body, so the statement request receives exactly this
        // answer.
        server.createContext("/", exchange -> {
            byte[] answer = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        try {
            shadowOf(payments).clickMenuItem(R.id.action_reports);
            waitFor(() -> ShadowToast.getLatestToast() != null);
        } finally {
            server.stop(0);
            // Restores the backend in finally so the next steps and tests find it again even if
            // the wait fails.
            backend = IfapBackend.start("stubs/backend-data.json", IfapBackend.PORT);
        }
        // A refused statement leaves the payments screen open with its date button enabled again.
        assertFalse(payments.isFinishing());
        assertTrue(payments.findViewById(R.id.fistDateButton).isEnabled());
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }

    @Test
    public void aBrokenStatementIsRefused() throws Exception {
        PaymentsActivity payments = openPayments();
        // A 200 answer carrying a quoted string body still ends in the viewer error toast and
        // stores no file.
        assertEquals(payments.getString(R.string.pdfViewer_error), statementAnswered(payments, 200, "\"bm90IGEgcGRm\""));
        assertFalse(stored().exists());
    }

    @Test
    public void aFailedStatementDownloadIsReported() throws Exception {
        PaymentsActivity payments = openPayments();
        // A 500 answer is reported with the service error text instead of the viewer error.
        assertEquals(payments.getString(R.string.label_error_service), statementAnswered(payments, 500, "{}"));
    }
}
